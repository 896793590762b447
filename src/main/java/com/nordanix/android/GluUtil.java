/*
 * Static helpers for the game's Android shell. They convert strings and bytes, read and write
 * big-endian and little-endian values on file streams, and locate save directories and the
 * resource file in app storage or on one of two SD card paths. They also write checksummed save
 * files through GluJNI, draw gradients, buttons and wrapped text on a Canvas, open modal dialogs
 * and notifications, and reach multi-touch APIs by reflection. Most methods read GameLet.instance,
 * so it must be set before they run. createRandomizer must run before any random call.
 * determineVideoPlaybackSettings fills the video flags that the should/can getters return, and
 * they stay false until it runs.
 */
package com.nordanix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GluUtil
{
	/**
	 * Bit flags that can be combined with |. drawRoundEdge tests only ANCHOR_BOTTOM and
	 * ANCHOR_RIGHT, so a clear bit there means the top or left case.
	 */
	public static final int ANCHOR_TOP = 1;
	public static final int ANCHOR_LEFT = 2;
	public static final int ANCHOR_BOTTOM = 4;
	public static final int ANCHOR_RIGHT = 8;
	
	//Android OS level constants.
	public static final int ANDROID_OS_1_0 = 1;
	public static final int ANDROID_OS_1_1 = 2;
	public static final int ANDROID_OS_1_5 = 3;
	public static final int ANDROID_OS_1_6 = 4;
	public static final int ANDROID_OS_2_0 = 5;
	public static final int ANDROID_OS_2_0_1 = 6;
	/**
	 * determineVideoPlaybackSettings compares its platform argument against this value and against
	 * ANDROID_OS_2_2 and ANDROID_OS_2_3 by order only, so the caller must pass a level on this
	 * same 1-based scale.
	 */
	public static final int ANDROID_OS_2_1 = 7;
	public static final int ANDROID_OS_2_2 = 8;
	public static final int ANDROID_OS_2_3 = 9;
	public static final int ANDROID_OS_3_0 = 10;
	
	/**
	 * Blend weights run from 0 to 1 << 7 = 128, and products are shifted right by 7. A weight of
	 * 64 therefore halves a channel: 200 * 64 >> 7 = 100.
	 */
	public static final int BLEND_SHIFT = 7;
	
	/**
	 * 100 * 1024 = 102400 bytes. shouldSkipGeneralFile leaves any file longer than this out of SD
	 * card backup and restore, and isDataDirEmpty treats it as absent.
	 */
	public static final int FILE_BACKUP_SIZE_LIMIT = 100 * 1024;
	
	/**
	 * The video flags below start false. determineVideoPlaybackSettings overwrites them, so the
	 * matching getters return false until that method has run.
	 */
	private static boolean sm_shouldUseDMAActivity = false;
	private static boolean sm_shouldHideGameView = false;
	private static boolean sm_shouldShrinkGameView = false;
	
	private static boolean sm_canVideoViewHaveNegativeCoordinates = false;
	private static boolean sm_canVideoViewBeLargerThanScreen = false;
	private static boolean sm_canVideoViewSizeBeSlightlyInaccurate = false;
	
	/**
	 * This flag is public and is read through canPlayVideo(). It starts false and nothing in this
	 * class changes it.
	 */
	public static boolean sm_canPlayVideo = false;

	/**
	 * getSDVideoFile appends this name to the SD card game directory, and copyVideoToSDCard
	 * overwrites that file.
	 */
	public static final String SD_CARD_VIDEO_FILENAME = "tmp.3gp";
	
	public static final String LINE_BREAK = "\n";
	
	//Android notification ID#s.
	public static final int NOTIFICATION_DOWNLOAD_DONE = 1;
	
	//UTF-8 processing
	public static final char b0000011111000000 = 0x07c0;
	/**
	 * Bit masks named after their binary patterns. utf16ToUtf8 ORs b11000000 or b11100000 into
	 * lead bytes, ORs b10000000 into continuation bytes, and uses b00111111 to keep the low six
	 * payload bits.
	 */
	public static final char b00001111 = 0x000f;
	public static final char b0000111111000000 = 0x0fc0;
	public static final char b00111111 = 0x003f;
	public static final char b10000000 = '\u0080';
	public static final char b11000000 = '\u00c0';
	public static final char b11100000 = '\u00e0';
	
	/**
	 * Created lazily by drawGradientRoundRect and shared by every gradient draw. Its stroke width
	 * is fixed by the lineWidth of the first call, while its color and anti-alias setting are
	 * overwritten on each call.
	 */
	public static Paint m_gradientPaint = null;
	/**
	 * A quarter turn in radians. calcRoundRectLineReduction uses it to map a line's position
	 * within the corner radius onto the first quarter of a sine curve.
	 */
	public static final float RAD_90DEG = (float)Math.PI / 2.0f;
	
	/**
	 * Each filter multiplies every channel by the all-white mask, which leaves it unchanged, and
	 * then adds its own constant per channel. The result is a brightened tint. basePaintButton
	 * falls back to CF_BUTTON_DEFAULT when it is given null.
	 */
	public static final LightingColorFilter CF_BUTTON_SELECTED = new LightingColorFilter(0x00FFFFFF, 0x00D38100);
	public static final LightingColorFilter CF_BUTTON_DEFAULT = new LightingColorFilter(0x00FFFFFF, 0x00A0A0A0);
	
	public static final LightingColorFilter CF_BUTTON_DARK = new LightingColorFilter(0x00FFFFFF, 0x00464646);
	
	/**
	 * Stays null until createRandomizer runs. getRandomInt and getRandomBoolean dereference it
	 * directly.
	 */
	public static Random randomizer = null;
	
	/**
	 * Each auto-numbered sendNotification post-increments this counter, so those notifications get
	 * distinct ids starting at 100. The ids stay clear of NOTIFICATION_DOWNLOAD_DONE (1) and never
	 * replace one another.
	 */
	public static int sm_notID = 100;
	
	/**
	 * A signature with one primitive int parameter. The two-argument getMethod resolves dialog
	 * callbacks such as quitGameCallback(int) with it.
	 */
	public static final Class[] DIALOG_CALLBACK_PARAMS = {Integer.TYPE};
	
	/**
	 * Backup, restore and isDataDirEmpty match these names with endsWith on the absolute path. Any
	 * file whose path merely ends with one of them is skipped too, for example "myevents.dat"
	 * matches "events.dat".
	 */
	public static final String[] FILES_TO_SKIP_BACKUP = {"dlstatus.dat", "properties.dat", "backupnotify.dat",
		"events.dat", "events-test.dat", "android_push_data.dat", GameLet.RESOURCE_FILENAME, "messages.txt",
		"priority.dat", "servers.txt", "session.dat", "crashcheck.dat", "alertbin.dat", "alertstr.txt"};
	
	//** **************************************************************************************** **//
	//**                                 BEGIN CONVERSION METHODS                                 **//
	//** **************************************************************************************** **//

	public static final byte[] stringToNativeByteArray(String str)
	{
		// Each char is cut to its low 8 bits and a trailing 0 byte is added. "Hi" becomes {72,
		// 105, 0}.
		return charArrayToByteArray(str.toCharArray(), true);
	}
	
	public static final char[] stringToNativeCharArray(String str)
	{
		char[] src = str.toCharArray();
		// The array is one longer than the string, so the last slot holds the '\0' terminator.
		// "ab" becomes {'a', 'b', '\0'}.
		char[] ret = new char[src.length + 1];
		
		for (int i = 0; i < src.length; ++i)
		{
			ret[i] = src[i];
		}
		
		ret[src.length] = 0;
		return ret;
	}
	
	public static final byte[] charArrayToByteArray(char ca[])
	{
		return charArrayToByteArray(ca, false);
	}
	
	public static final byte[] charArrayToByteArray(char ca[], boolean nullTerminate)
	{
		byte[] ba = new byte[ca.length + (nullTerminate ? 1 : 0)];
		
		for (int i = 0; i < ca.length; ++i)
		{
			ba[i] = (byte)ca[i];
		}
		
		if (nullTerminate)
		{
			ba[ca.length] = 0;
		}
		
		return ba;
	}
	
	public static final boolean[] byteArrayToBooleanArray(byte ba[])
	{
		boolean[] boolA = new boolean[ba.length];
		
		for (int i = 0; i < boolA.length; ++i)
		{
			// Only strictly positive bytes become true. 0 maps to false, and so do the values 0x80
			// to 0xFF, which are negative as Java bytes.
			boolA[i] = ba[i] > 0;
		}
		
		return boolA;
	}
	
	public static String getIntHexNice(int i)
	{
		// Pads with leading zeros to eight hex digits. 255 becomes "0x000000ff". Negative values
		// use two's complement, so -1 becomes "0xffffffff".
		String res = Integer.toHexString(i);
	
		while (res.length() < 8)
		{
			res = "0" + res;
		}
		
		return "0x" + res;
	}
	
	public static String getMiniHexValue(int b)
	{
		char c;
		
		// Expects a nibble from 0 to 15. Values 10 to 15 map to 'A' to 'F', so 12 gives "C".
		if (b <= 9)
		{
			c = (char)('0' + b);
		}
		else
		{
			c = (char)('A' + (b - 10));
		}
		
		return "" + c;
	}
	
	public static String getHexValue(byte b)
	{
		int i = b;
		
		// A Java byte is signed, so adding 256 restores the unsigned value before the split into
		// two nibbles. (byte)0xC3 is -61, which becomes 195, then 12 and 3, giving "C3".
		if (i < 0)
		{
			i += 256;
		}
		
		return getMiniHexValue(i >> 4) + getMiniHexValue(i & 0x0F);
	}
	
	public static String getPrintableChar(byte b)
	{
		// Bytes 32 to 127 print as their character, including 127, and every other byte prints as
		// '.'. Negative bytes fail the first test.
		return (b >= 32 && b <= 127 ? "" + (char)b : ".");
	}
	
	//Parses with a delimiter -- multiple chars can be used, IE: Foo + BRR + This
	public static Vector<String> simpleTokenizer(String str, String delim)
	{
		return simpleTokenizer(str, delim, null);
	}
	
	/**
	 * Splits on the literal delimiter text, not on a regex or on any one of its characters. The
	 * tokens are appended to the given vector, which trueWrapText uses to gather the words of
	 * several lines into one list.
	 */
	public static Vector<String> simpleTokenizer(String str, String delim, Vector<String> tokens)
	{
		if (tokens == null)
		{
			tokens = new Vector<String>();
		}
		
		//Start one delimiter length before the string so the first search begins at 0.
		int index = -delim.length();
		int prevIndex = 0;
		
		// Each match closes a token, and the next search starts just after the delimiter. Tracing
		// "a,,b" with ",": a match at 1 adds "a", a match at 2 adds "", and then the remainder "b"
		// is added.
		while ((index = str.indexOf(delim, index + delim.length())) != -1)
		{
			tokens.addElement(str.substring(prevIndex, index));
			prevIndex = index + delim.length();
		}
		
		// The tail is always added, so the result has at least one token. An empty input gives
		// [""] and a trailing delimiter gives a trailing "".
		tokens.addElement(str.substring(prevIndex));
		
		return tokens;
	}
	
	//** **************************************************************************************** **//
	//**                                   BEGIN STRING CONVERSION                                **//
	//** **************************************************************************************** **//
	public static String getBytesStringNice(long number)
	{
		// The long is cast to int, so values above Integer.MAX_VALUE wrap before they are
		// formatted.
		return getBytesStringNice((int)number);
	}
	
	public static String getBytesStringNice(int number)
	{
		String str = number + "";
		
		// Inserts thousands commas by counting digits from the right. 1234567 becomes "1,234,567",
		// 12345 becomes "12,345", and 999 is returned unchanged.
		if (str.length() > 6)
		{
			str = str.substring(0, str.length() - 6) + "," + str.substring(str.length() - 6, str.length() - 3)
				+ "," + str.substring(str.length() - 3);
		}
		else if (str.length() > 3)
		{
			str = str.substring(0, str.length() - 3) + "," + str.substring(str.length() - 3);
		}
		
		return str;
	}
	
	public static String getKilobyteString(long bytes)
	{
		return getKilobyteString((int)bytes);
	}
	
	public static String getKilobyteString(int bytes)
	{
		// Shifting right by 10 divides by 1024 and rounds down. 1536 gives "1KB" and 2097152 gives
		// "2,048KB".
		return getBytesStringNice(bytes >> 10) + "KB";
	}
	
	public static String getMegabyteString(long bytes)
	{
		return getMegabyteString((int)bytes);
	}
	
	public static String getMegabyteString(int bytes)
	{
		// Shifting right by 20 divides by 1048576 and rounds down, with no comma formatting.
		// 3145727 gives "2MB".
		return (bytes >> 20) + "MB";
	}
	
	public static String replaceAllNotRegex(String str, String oldStr, String newStr)
	{
		int index = 0;
		
		// Each literal occurrence is replaced in turn. Example: "/sdcard/glu" with
		// "/sdcard/" → "/sdcard/sd/" gives "/sdcard/sd/glu". Resuming after the inserted text
		// keeps the new occurrence from matching again.
		while ((index = str.indexOf(oldStr, index)) != -1)
		{
			str = str.substring(0, index) + newStr + str.substring(index + oldStr.length());
			index += newStr.length();
		}
		
		return str;
	}
	
	public static String nativeBAToString(byte original[])
	{
		int idx = 0;
		
		// Scans to the first zero byte, or to the end if there is none, and converts only the
		// bytes before it.
		for (; idx < original.length && original[idx] != 0; ++idx);
		
		char[] ca = new char[idx];
		
		for (int i = 0; i < ca.length; ++i)
		{
			ca[i] = (char)original[i];
		}
		
		return new String(ca);
	}	
	
	/**
	 * Input is comma-separated key=value pairs. The result interleaves them, with keys at even
	 * indexes and values at odd ones, so "a=1,b=2" gives {"a","1","b","2"}.
	 */
	public static String[] parseURLParamsAsStringArray(String params)
	{
		String[] ret;
		
		try
		{
			Vector<String> list = simpleTokenizer(params, ",");
			
			ret = new String[list.size() << 1];
			
			for (int i = 0; i < list.size(); ++i)
			{
				// Splits at the first '=', so the value keeps any later '=': "k=x=y" gives the key
				// "k" and the value "x=y". A pair with no '=' makes substring(0, -1) throw, and
				// the catch below then discards every pair.
				String key = list.elementAt(i).substring(0, list.elementAt(i).indexOf('='));
				String value = list.elementAt(i).substring(list.elementAt(i).indexOf('=') + 1);
				
				ret[i << 1] = key;
				ret[i << 1 | 1] = value;
			}
		}
		catch (Exception ex)
		{
			Debug.log("Error parsing URL params: " + params, ex);
			ret = new String[0]; //empty
		}
		
		return ret;
	}
	
	public static Hashtable<String, String> parseURLParamsAsHashtable(String params)
	{
		String[] kvPairs = parseURLParamsAsStringArray(params);
		Hashtable<String, String> ret = new Hashtable<String, String>();
		
		// Reads the interleaved array two slots at a time. A repeated key keeps its last value,
		// because Hashtable.put replaces the earlier entry.
		for (int i = 0; i < kvPairs.length; i += 2)
		{
			ret.put(kvPairs[i], kvPairs[i + 1]);
		}
		
		return ret;
	}
	
	public static Bundle parseURLParamsAsBundle(String params)
	{
		String[] kvPairs = parseURLParamsAsStringArray(params);
		Bundle ret = new Bundle();
		
		// Fills a Bundle the same way, with every value stored as a String. A repeated key is
		// overwritten by its later occurrence.
		for (int i = 0; i < kvPairs.length; i += 2)
		{
			ret.putString(kvPairs[i], kvPairs[i + 1]);
		}
		
		return ret;
	}
	
	public static String safeString(String str)
	{
		// Turns null into the four-letter text "null". safeStringNullCheck treats that text as
		// null again.
		return (str == null ? "null" : str);
	}
	
	//Returns true if this string is null or equals "null".
	public static boolean safeStringNullCheck(String str)
	{
		return (str == null ? true : str.equals("null"));
	}
	
	public static String stripCurrency(String str)
	{
		String ret = "";
		char[] original = str.toCharArray();
		
		for (int i = 0; i < original.length; ++i)
		{
			// Keeps only digits and '.', so "$1,299.99" becomes "1299.99". Currency symbols,
			// letters and commas are all dropped.
			if ((original[i] == '.') || (original[i] >= '0' && original[i] <= '9'))
			{
				ret += original[i];
			}
		}
		
		return ret;
	}
	
	public static String stringVectorToPrintableList(Vector<String> v)
	{
		String ret = "";
		
		for (int i = 0; i < v.size(); ++i)
		{
			// The separator is added before every element except the first: ["a","b"] gives "a, b"
			// and an empty vector gives "".
			ret += (i > 0 ? ", " : "") + v.elementAt(i);
		}
		
		return ret;
	}
	
	public static String grabVersionString() throws Exception
	{
		// A flags value of -1 sets every flag bit. Only versionName is used.
		String version = GameLet.instance.getPackageManager().getPackageInfo(GameLet.instance.getPackageName(),
			-1).versionName;
		//Keep only the leading digits and dots of the version name.
		
		Debug.log("Base version string: " + version);
		
		if (version.length() == 0)
		{
			return "";
		}
		else
		{
			char[] ca = version.toCharArray();
			int pos;
			
			// Stops at the first character that is not a digit or a dot. "1.2.3b" gives "1.2.3",
			// and a name such as "beta" gives pos 0 and the empty string.
			for (pos = 0; pos < ca.length && (ca[pos] == '.' || (ca[pos] >= '0' && ca[pos] <= '9')); ++pos);
			
			if (pos == 0)
			{
				return "";
			}
			else
			{
				return version.substring(0, pos);
			}
		}
	}
	
	//Safe truncate that prevents exceptions by checking for string length and returns unmodified string if less.
	//Params: String to truncate,
	//        The desired final length.
	public static String safeStringTruncate(String str, int maxLen)
	{
		// A string already within the limit is returned as the same object. A longer one is cut to
		// exactly maxLen chars, so "abcdef" with 3 gives "abc".
		if (str.length() <= maxLen)
		{
			return str;
		}
		else
		{
			return str.substring(0, maxLen);
		}
	}
	
	//Method to convert from UTF-16 strings to UTF-8 byte arrays.
	public static byte[] utf16ToUtf8(String utf16Str, boolean nullTerminate)
	{	
		// Works in two passes, first measuring the encoded length and then writing each byte value
		// into a char array, which charArrayToByteArray narrows to bytes. U+00E9 encodes to C3 A9
		// and U+20AC to E2 82 AC. Each UTF-16 unit is encoded on its own.
		char[] src = utf16Str.toCharArray();
		
		//Measure.
		int i;
		int len = 0;
		
		for (i = 0; i < src.length; ++i)
		{
			char tmp = src[i];
			
			// char is unsigned, so tmp >= 0 always holds. After the first test fails, the next
			// branch takes only chars below 0x80. Everything from 0x800 up counts as three bytes.
			if (tmp >= '\u0080' && tmp <= '\u07ff') //2 byte
			{
				len += 2;
			}
			else if (tmp < '\u0800' && tmp >= 0) //1 byte
			{
				len++;
			}
			else //3 byte
			{
				len += 3;
			}
		}
		
		// dst is sized exactly from the measuring pass, so the copy loop below ends when i reaches
		// len.
		char[] dst = new char[len];
		
		//Copy.
		int wcharIdx = 0;
		
		// i indexes output bytes and advances by one to three per source char, while wcharIdx
		// indexes the source and moves one step at the end of each pass.
		for (i = 0; i < len; ++i)
		{
			char tmp = src[wcharIdx];
			
			if (tmp >= '\u0080' && tmp <= '\u07ff') //2 byte
			{
				// For U+00E9 the lead byte is (0xE9 >> 6) | 0xC0 = 0xC3 and the continuation is
				// (0xE9 & 0x3F) | 0x80 = 0xA9.
				dst[i] = (char)((tmp >> 6) | b11000000);
				++i;
				
				if (i >= len)
				{
					break;
				}
				
				dst[i] = (char)((tmp & b00111111) | b10000000);
			}
			else if (tmp < '\u0800' && tmp >= 0) //1 byte
			{
				dst[i] = tmp;
				
				// A '\0' ends the copy. The slots after it keep Java's default zero, so "a\0b"
				// gives {0x61, 0, 0} and the array length still matches the measured length.
				if (tmp == '\0') //Nulls count.
				{
					break;
				}
			}
			else //3 byte
			{
				// For U+20AC this gives 0x2 | 0xE0 = 0xE2, then the middle six bits 0x02 | 0x80 =
				// 0x82, then the low six bits 0x2C | 0x80 = 0xAC.
				dst[i] = (char)((tmp >> 12) | b11100000);
				++i;
				
				if (i >= len)
				{
					break;
				}
				
				dst[i] = (char)((tmp >> 6) & b00111111 | b10000000);
				++i;
				
				if (i >= len)
				{
					break;
				}
				
				dst[i] = (char)((tmp & b00111111) | b10000000);
			}
			
			++wcharIdx;
		}
		
		// When nullTerminate is set, one more 0 byte follows the measured length.
		return charArrayToByteArray(dst, nullTerminate);
	}
	
	//Returns the part after the last dot.
	public static String stripPackagePrefix(String packageName)
	{
		// null gives "", a name with no dot is returned whole, and "com.x.Foo" gives "Foo".
		return (packageName == null ? "" :
			(packageName.lastIndexOf(".") == -1 ? packageName : packageName.substring(packageName.lastIndexOf(".") + 1)));
	}
	
	//Returns 0 -> 255
	public static int unsignedByteToInt(byte b)
	{
		return (b < 0 ? b + 256 : b);
	}
	
	//** **************************************************************************************** **//
	//**                                 BEGIN MATH/CONVERSION                                    **//
	//** **************************************************************************************** **//
	
	public static float sumFloatArray(float[] arr)
	{
		float res = 0;
		
		for (int i = 0; i < arr.length; ++i)
		{
			res += arr[i];
		}
		
		return res;
	}
	
	public static int sumIntArray(int[] arr)
	{
		int res = 0;
		
		for (int i = 0; i < arr.length; ++i)
		{
			res += arr[i];
		}
		
		return res;
	}
	
	//16.16 fixed point conversions.
	public static int floatToFixed(float f)
	{
		// 16.16 fixed point. 1.5f gives 98304 (1.5 * 65536), and the cast drops any fraction below
		// 1/65536 toward zero.
		return (int)(f * 65536.0f);
	}
	
	public static float fixedToFloat(int i)
	{
		return (i / 65536.0f);
	}
	
	public static int intToFixed(int i)
	{
		return i << 16;
	}
	
	public static int fixedToInt(int fixed)
	{
		// An arithmetic shift rounds toward negative infinity. The fixed value of -1.5 (-98304)
		// gives -2, while 98304 gives 1.
		return fixed >> 16;
	}
	
	public static int intToLowFixed(int i)
	{
		// A variant with 8 fractional bits: 3 becomes 768 and lowFixedToInt(768) gives back 3.
		return i << 8;
	}
	
	public static int lowFixedToInt(int fixed)
	{
		return fixed >> 8;
	}
	
	public static void zero(byte[] arr)
	{
		for (int i = 0; i < arr.length; ++i)
		{
			arr[i] = 0;
		}
	}
	
	public static void zero(boolean[] arr)
	{
		for (int i = 0; i < arr.length; ++i)
		{
			arr[i] = false;
		}
	}
	
	public static int safeParseInt(String str)
	{
		int i = 0;
		
		try
		{
			// Any failure, whether null, non-numeric text or overflow, leaves the default 0. A
			// caller cannot tell that from a real "0".
			i = Integer.parseInt(str);
		}
		catch (Exception ex)
		{
		}
		
		return i;
	}
	
	//** **************************************************************************************** **//
	//**                                  BEGIN DIRECTORY/FILE MANIPULATION                       **//
	//** **************************************************************************************** **//
	
	public static final String filePathNoEnder(String str)
	{
		// null and "" both become ".". One trailing slash is removed, so "/a/b/" gives "/a/b",
		// "a//" gives "a/", and "/" empties to "" and then becomes ".".
		if (str == null || str.equals(""))
		{
			str = ".";
		}
		else
		{
			if (str.endsWith("/"))
			{
				str = str.substring(0, str.length() - 1);
			}
			
			if (str == null || str.equals(""))
			{
				str = ".";
			}
		}
		
		return str;
	}
	
	public static final String filePathWithEnder(String str)
	{
		// Always adds one slash after filePathNoEnder. null gives "./" and "/data/x/" gives
		// "/data/x/".
		return filePathNoEnder(str) + "/";
	}
	
	//Reads one line from a FileReader; returns null at end of file.
	public static String readLine(FileReader fr) throws Exception
	{
		StringBuffer sb = new StringBuffer("");
		char c;
		
		// Reads one char at a time up to '\n'. trim() removes a '\r' from CRLF text along with
		// surrounding spaces.
		while (true)
		{
			int ic = fr.read();
			
			if (ic == -1)
			{
				// null means end of file with nothing read for this line. A blank line in the
				// middle returns "", so callers looping until null keep reading, and a last line
				// without '\n' is still returned.
				return sb.toString().equals("") ? null : sb.toString().trim();
			}
			
			c = (char)ic;
			
			if (c == '\n')
			{
				break;
			}
			
			sb.append(c);
		}
		
		return sb.toString().trim();
	}
	
	public static String getRelativeFilename(String str)
	{
		// Works on the path with its trailing slash removed. "/data/save/a.dat" gives "a.dat" and
		// "dir/" gives "dir".
		String fixedFilename = filePathNoEnder(str);
		
		if (fixedFilename.lastIndexOf('/') == -1)
		{
			return fixedFilename;
		}
		else
		{
			return fixedFilename.substring(fixedFilename.lastIndexOf('/') + 1);
		}
	}
	
	public static String getFileDirectoryWithEnder(String str)
	{
		String fixedFilename = filePathNoEnder(str);
		
		// A path with no slash gives "/", so "a.dat" gives "/". "/x/a.dat" gives "/x/".
		if (fixedFilename.lastIndexOf('/') == -1)
		{
			return "/";
		}
		else
		{
			return fixedFilename.substring(0, fixedFilename.lastIndexOf('/') + 1);
		}
	}
	
	public static boolean copyFile(File oldFile, File newFile)
	{
		return copyFile(oldFile, newFile, 0);
	}
	
	public static boolean copyFile(File oldFile, File newFile, int offset) //offset only applies to OLD file, not new.
	{
		Debug.log("Copying " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
		
		// The destination is opened without append, so any existing file is replaced. Both streams
		// are closed by try-with-resources, which also covers the explicit close() calls.
		try (final FileInputStream fis = new FileInputStream(oldFile);
			final FileOutputStream fos = new FileOutputStream(newFile, false))
		{
			if (offset > 0)
			{
				// The offset skips bytes at the start of the source only. It is also taken off the
				// expected length in the final size check.
				fis.skip(offset);
			}
	
			byte[] buffer = new byte[32 * 1024];
			int len;
			
			while ((len = fis.read(buffer)) > 0)
			{
				fos.write(buffer, 0, len);
			}
			
			fis.close();
			fos.close();
			
			// Success needs the destination to exist with the source's length, less the skipped
			// offset, after both streams close.
			return (newFile.exists() && oldFile.length() - offset == newFile.length());
		}
		catch (Exception ex)
		{
			Debug.log("Warning: Cannot copy " + getRelativeFilename(oldFile.getAbsolutePath()) + ": " + ex, ex);
		}
		
		return false;
	}
	
	/**
	 * The stream is placed after the 4-byte checksum header that saveSecureFile writes. The caller
	 * reads the payload and must close the stream.
	 */
	public static FileInputStream getFISCrc32(File f) throws Exception
	{
		FileInputStream ret = new FileInputStream(f);
		ret.skip(4); //Skip the checksum.
		return ret;
	}
	
	public static File saveTextFileToNative(Vector<String> fileContents, String desiredName)
	{
		// Writes each element followed by "\n" and replaces any existing file. The File is
		// returned even when writing failed, because errors are only logged.
		File ret = getNativeFilePointer(desiredName);
	
		try
		{
			final FileWriter fw = new FileWriter(ret, false);
			
			for (int i = 0; i < fileContents.size(); ++i)
			{
				fw.write(fileContents.elementAt(i) + "\n");
			}
			
			fw.close();
		}
		catch (Exception ex)
		{
			Debug.log("Error: Could not save native file " + desiredName, ex);
		}
		
		return ret;
	}

	public static File getNativeFilePointer(String name)
	{
		// getLocalSaveDirectory already ends with "/", so name should be relative, as in
		// "properties.dat".
		return new File(getLocalSaveDirectory() + name);
	}
	
	public static void rmrf(File dir)
	{	
		// Removes everything inside dir, depth first, but leaves dir itself. A path that is not a
		// directory is left alone.
		if (dir.isDirectory())
		{
			File[] files = dir.listFiles();
			
			for (int i = 0; i < files.length; ++i)
			{
				final boolean isDir = files[i].isDirectory();
				
				if (isDir)
				{
					// A subdirectory is emptied before its delete() call, because File.delete only
					// removes empty directories.
					rmrf(files[i]);
				}
				
				if (files[i].delete())
				{
					Debug.log("Deleted " + (isDir ? "directory" : "file") + " successfully: " + files[i].getAbsolutePath());
				}
				else
				{
					Debug.log("!!!CANNOT DELETE " + (isDir ? "DIRECTORY" : "FILE") + "!!!: " + files[i].getAbsolutePath());
				}
			}
		}
	}
	
	public static String getFileExtension(String filename)
	{
		// Takes the text after the last dot of the whole string. "a.tar.gz" gives "gz", "noext"
		// gives null, and "dir.d/file" gives "d/file".
		return filename.lastIndexOf(".") == -1 ? null : filename.substring(filename.lastIndexOf(".") + 1);
	}
	
	public static void copyRawResourceToNative(final int id, final String filename)
	{
		Debug.log("Copying raw resource: " + getIntHexNice(id) + "   to " + filename);
		
		// Copies byte by byte from the raw resource into the local save directory, replacing any
		// existing file. Failures are only logged.
		try (final InputStream is = GameLet.instance.getResources().openRawResource(id);
			final FileOutputStream fos = new FileOutputStream(getNativeFilePointer(filename), false))
		{
			while (true)
			{
				int c = is.read();
				
				if (c == -1)
				{
					break;
				}
				
				fos.write((byte)c);
			}
			
			fos.close();
		}
		catch (Exception ex)
		{
			Debug.log("Error: Could not copy file: " + filename, ex);
		}	
	}
	
	//** **************************************************************************************** **//
	//**                                         BEGIN SERIALIZATION                              **//
	//** **************************************************************************************** **//
	
	public static void writeInt(final FileOutputStream fos, final int i) throws Exception
	{
		// Big-endian, most significant byte first. 0x01020304 is written as 01 02 03 04, the
		// layout that readInt and deserializeInt expect.
		fos.write((i >> 24) & 0xFF);
		fos.write((i >> 16) & 0xFF);
		fos.write((i >> 8) & 0xFF);
		fos.write(i & 0xFF);
	}
	
	public static long readLong(final FileInputStream fis) throws Exception
	{
		// Java evaluates the operands left to right, so the first byte read lands in the top 8
		// bits. read() returns 0 to 255, so no masking is needed before the shifts.
		return (((long)fis.read()) << 56) 
			| (((long)fis.read()) << 48)
			| (((long)fis.read()) << 40)
			| (((long)fis.read()) << 32)
			| (((long)fis.read()) << 24)
			| (((long)fis.read()) << 16)
			| (((long)fis.read()) << 8)
			| fis.read();
	}

	public static void writeLong(final FileOutputStream fos, final long i) throws Exception
	{
		// The mirror of readLong: eight bytes, most significant first.
		fos.write((int)((i >> 56) & 0xFF));
		fos.write((int)((i >> 48) & 0xFF));
		fos.write((int)((i >> 40) & 0xFF));
		fos.write((int)((i >> 32) & 0xFF));
		fos.write((int)((i >> 24) & 0xFF));
		fos.write((int)((i >> 16) & 0xFF));
		fos.write((int)((i >> 8) & 0xFF));
		fos.write((int)(i & 0xFF));
	}
	
	public static int readInt(final FileInputStream fis) throws Exception
	{
		// Big-endian. The first byte read becomes the top 8 bits because operands are evaluated
		// left to right.
		return (fis.read() << 24) | 
			(fis.read() << 16) |
			(fis.read() << 8) |
			fis.read();
	}
	
	public static void writeBoolean(final FileOutputStream fos, final boolean b) throws Exception
	{
		// Written as a single byte 1 or 0. readBoolean counts only the value 1 as true, so 2, 0xFF
		// or end of stream (-1) all read as false.
		fos.write(b ? 1 : 0);
	}
	
	public static boolean readBoolean(final FileInputStream fis) throws Exception
	{
		return (fis.read() == 1);
	}
	
	public static void writeByteArray(final FileOutputStream fos, final byte[] ba) throws Exception
	{
		fos.write(ba);
	}
	
	public static void readByteArray(final FileInputStream fis, byte[] ba) throws Exception
	{
		fis.read(ba);
	}
	
	public static void writeString(final FileOutputStream fos, final String s) throws Exception
	{
		// Each char is written as two bytes, low byte first, followed by a 00 00 terminator. "Hi"
		// becomes 48 00 69 00 00 00, and null writes only the terminator.
		if (s != null)
		{
			final char[] ca = s.toCharArray();
			final byte[] ba = new byte[ca.length << 1];
			
			for (int i = 0; i < ca.length; ++i)
			{
				ba[i << 1] = (byte)(ca[i] & 0xFF);
				ba[i << 1 | 1] = (byte)(ca[i] >> 8);
			}
			
			writeByteArray(fos, ba);
		}
		
		fos.write(0);
		fos.write(0);
	}

	public static String readString(final FileInputStream fis) throws Exception
	{
		String ret = "";
		// Chars collect in a 100-char buffer that is added to ret whenever it fills, so strings of
		// any length are read.
		char[] buffer = new char[100];
		int pos = 0;
		
		while (true)
		{
			final int b1 = fis.read();
			
			if (b1 == -1)
			{
				break;
			}
			
			final int b2 = fis.read();
			
			if (b2 == -1)
			{
				break;
			}
			
			// The reverse of writeString's byte order: the first byte is low and the second is
			// high. A zero char or end of stream ends the string.
			buffer[pos] = (char)((b2 << 8) | b1);
			
			if (buffer[pos] == 0)
			{
				break;
			}
			
			++pos;
	
			if (pos == buffer.length)
			{
				ret += new String(buffer);
				pos = 0;
			}
		}
		
		if (pos != 0)
		{
			ret += new String(buffer, 0, pos);
		}
		
		// An empty result becomes null, so null and "" written by writeString both read back as
		// null.
		return ret.equals("") ? null : ret;
	}
	
	public static void writeStringASCII(FileOutputStream fos, String s) throws Exception
	{
		// One byte per char, keeping the low 8 bits, then a 0 terminator that readStringASCII
		// stops at.
		final byte[] ba = charArrayToByteArray(s.toCharArray(), true);
		writeByteArray(fos, ba);
	}
	
	public static String readStringASCII(FileInputStream fis) throws Exception
	{
		String ret = "";
		// Reads bytes until a 0 or end of stream, flushing each full 256-byte chunk into ret. An
		// empty string comes back as "", not null as readString returns.
		byte[] buffer = new byte[256];
		int pos = 0;
		int ch;
		
		while (true)
		{
			ch = fis.read();
			
			if (ch == -1 || ch == 0)
			{
				break;
			}
			
			buffer[pos] = (byte)ch;
	
			// Once the buffer's last slot is filled, all 256 bytes are added to ret and pos
			// restarts at 0.
			if (pos == (buffer.length - 1))
			{
				ret += new String(buffer);
				pos = 0;
			}
			else
			{
				++pos;
			}
		}
		
		if (pos != 0)
		{
			ret += new String(buffer, 0, pos);
		}
		
		return ret;
	}
	
	public static void serialize(byte[] dest, int src, int offset)
	{
		// Writes the int big-endian at dest[offset..offset+3], which must lie within the array.
		dest[offset] = (byte)((src >> 24) & 0xff);
		dest[offset + 1] = (byte)((src >> 16) & 0xff);
		dest[offset + 2] = (byte)((src >> 8) & 0xff);
		dest[offset + 3] = (byte)(src & 0xff);
	}
	
	public static void serialize(byte[] dest, byte[] src, int offset)
	{
		// Copies all of src into dest starting at offset. dest needs at least offset + src.length
		// slots.
		for (int i = 0; i < src.length; ++i)
		{
			dest[offset + i] = src[i];
		}
	}
	
	public static void deserializeBA(byte[] src, byte[] dest, int offset)
	{
		// Fills all of dest from src, starting at offset. src needs offset + dest.length bytes.
		for (int i = 0; i < dest.length; ++i)
		{
			dest[i] = src[offset + i];
		}
	}
	
	public static int deserializeInt(byte[] src, int offset)
	{
		// unsignedByteToInt stops sign extension from spreading across the result. Bytes FF 00 00
		// 01 give 0xFF000001, which is a negative int.
		return (unsignedByteToInt(src[offset]) << 24)
			| (unsignedByteToInt(src[offset + 1]) << 16)
			| (unsignedByteToInt(src[offset + 2]) << 8)
			| unsignedByteToInt(src[offset + 3]);
	}
	
	//** **************************************************************************************** **//
	//**                                  BEGIN SPECIAL BUILD DEPENDENT CODE                      **//
	//** **************************************************************************************** **//
	
	public static void copyPropertiesFileToNative()
	{
		// Writes three raw resources into the local save directory, replacing any earlier copies.
		// getNativeProperties later parses properties.dat from there.
		copyRawResourceToNative(R.raw.properties, "properties.dat");
		copyRawResourceToNative(R.raw.events, "events.dat");
		copyRawResourceToNative(R.raw.events_test, "events-test.dat");
	}
	
	/**
	 * Parses key=value lines and skips lines starting with '#'. Each line is split at its first
	 * '=' and both sides are trimmed. Lines with no '=' are ignored and a repeated key keeps its
	 * last value.
	 */
	public static Hashtable<String, String> getNativeProperties()
	{
		Hashtable<String, String> props;
		FileReader fr = null;
		
		try
		{
			props = new Hashtable<String, String>();
			
			final String nativePath = getLocalSaveDirectory() + "properties.dat";
			fr = new FileReader(new File(nativePath));
			String line;
			
			while ((line = readLine(fr)) != null)
			{
				if (!line.startsWith("#"))
				{
					final int index = line.indexOf("=");
					
					if (index != -1)
					{
						final String key = line.substring(0, index).trim();
						final String value = line.substring(index + "=".length()).trim();
	
						props.put(key, value);
					}
				}
			}
			
			return props;
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing file, returns null rather than an empty table, so
			// callers must check for null.
			Debug.log("Failed to get properties file.");
		}
		finally
		{
			if (fr != null)
			{
				try { fr.close(); } catch (Exception ex) {}
			}
		}
		
		return null;
	}
	
	public static Vector<String> getFileContentsAsVector(File f) throws Exception
	{
		try (FileReader fr = new FileReader(f))
		{
			// Blank lines are kept as "" entries. Only the end of the file, as readLine reports
			// it, ends the loop, and I/O errors reach the caller.
			Vector<String> contents = new Vector<String>();
			String line;
		
			while ((line = readLine(fr)) != null)
			{
				contents.add(line);
			}
			
			fr.close();
			
			return contents;
		}
	}
	
	public static byte[] getFileContentsAsByteArray(File f) throws Exception
	{
		return getFileContentsAsByteArray(f, 0);
	}
	
	public static byte[] getFileContentsAsByteArray(File f, int start) throws Exception
	{
		// Large files only log a warning. The array still holds the whole file from start onward,
		// cast to int.
		if (f.length() - start > 8192)
		{
			Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
		}
		
		try (FileInputStream fis = new FileInputStream(f))
		{
			byte[] ret = new byte[(int)f.length() - start];
			
			if (start != 0)
			{
				fis.skip(start);
			}
			
			fis.read(ret);
			fis.close();
	
			return ret;
		}
	}
		
	public static String getOldLocalSaveDirectory()
	{
		// Returns the cache directory with a trailing slash, or null when getCacheDir() gives
		// null.
		return (GameLet.instance.getCacheDir() == null ? null : filePathWithEnder(GameLet.instance.getCacheDir().getAbsolutePath()));
	}

	public static String getLocalSaveDirectory()
	{
		// Context.getDir creates the private "save" directory if it is missing.
		// getSecureSaveDirectory does the same for "etc".
		return filePathWithEnder(GameLet.instance.getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	public static String getSecureSaveDirectory()
	{
		return filePathWithEnder(GameLet.instance.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath());
	}

	public static File getTmpSecureFile()
	{
		// A staging file. Data written here is moved into a checksummed file by saveSecureFile.
		return new File(getSecureSaveDirectory() + "tmp");
	}
	
	public static boolean saveSecureFile(File f)
	{
		// Reads the staged tmp file and gets a checksum of its bytes from native code. It then
		// writes f as a 4-byte big-endian checksum followed by the contents, the layout that
		// verifySecureFile and getFISCrc32 expect.
		File tmp = getTmpSecureFile();
			
		if (!tmp.exists())
		{
			Debug.log("No file to copy...");
		}
		else
		{
			try
			{
				final byte[] contents = GluUtil.getFileContentsAsByteArray(tmp);
				final int checksum = GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_CHECKSUM, contents.length, contents);
				
				try (FileOutputStream fos = new FileOutputStream(f, false))
				{
					GluUtil.writeInt(fos, checksum);
					GluUtil.writeByteArray(fos, contents);
					fos.close();
				}
				
				// tmp is deleted only after f has been written and closed. If writing fails, the
				// exception skips this step and the staged data stays.
				tmp.delete();
				
				return true;
			}
			catch (Exception ex)
			{
				Debug.log("Error saving file... ", ex);
			}
		}
		
		return false;
	}
	
	public static boolean verifySecureFile(File f)
	{
		if (!f.exists())
		{
			Debug.log("No file to check...");
		}
		else
		{
			try
			{
				// Starting at offset 4 skips the stored checksum, so the native checksum runs over
				// exactly the payload that saveSecureFile hashed.
				final byte[] contents = GluUtil.getFileContentsAsByteArray(f, 4);
				final int desiredChecksum = GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_CHECKSUM, contents.length, contents);
				
				FileInputStream fis = new FileInputStream(f);
				// The stored header is read back big-endian and compared. Any exception, such as a
				// file shorter than 4 bytes, gives false.
				int realChecksum = readInt(fis);
				fis.close();
				
				return (desiredChecksum == realChecksum);
			}
			catch (Exception ex)
			{
				Debug.log("Error with something...", ex);
			}
		}
		
		return false;
	}
	
	//Checks the file size and the native checksum of the resource file.
	//Returns null on success, otherwise a message describing the failure.
	public static String performChecksum(File f)
	{
		//File should always exist and never be a directory.
		if (!f.exists() || f.isDirectory())
		{
			Debug.log("performChecksum() to engineer: Stop passing me bad files!!");
			Debug.log(f.getAbsolutePath());
			// A missing file or a directory throws an unchecked exception instead of returning a
			// message, so the null-or-message result applies only to real files.
			throw new RuntimeException();
		}
		
		try
		{
			long filesize = f.length();
			
			// The size is checked first, so a file of the wrong size returns a message without
			// running the more costly native checksum.
			if (filesize != GameLet.RES_FILE_SIZE_TO_USE)
			{
				Debug.log("File size check failed. Is " + filesize +
					", expected " + GameLet.RES_FILE_SIZE_TO_USE);
				return String.format(
					GluUtil.getString(R.string.IDS_CHECKSUM_FAILED_SIZE), filesize, GameLet.RES_FILE_SIZE_TO_USE);
			}
			
			long checksum = GluJNI.nativeChecksumJ(f.getAbsolutePath(), (int)filesize,
				1024, 128 * 1024);
			Debug.log("Checksum result: " + checksum + "   expected: " + GameLet.RES_FILE_CHECKSUM_TO_USE);
			
			if (checksum != GameLet.RES_FILE_CHECKSUM_TO_USE)
			{
				return String.format(GluUtil.getString(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), checksum);
			}
		}
		catch (Exception ex)
		{
			Debug.log("Checksum failed: " + ex);
			// An exception becomes the generic download-failed text with the exception's
			// description appended.
			return GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + ex.toString();
		}
		
		Debug.log("Checksum passed.");
		return null;
	}
	
	//Reports success status.
	public static boolean prepareSDCard()
	{
		String state = Environment.getExternalStorageState();
		
		// A read-only card only logs a warning and goes on. The mkdir calls below then succeed
		// only if the directories already exist.
		if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			Debug.log("Warning: SD card is read only. If res file isn't found, sd card will be unusable.");
		}
		else if (!state.equals(Environment.MEDIA_MOUNTED))
		{
			return false;
		}
		
		final File gluDir = new File("/sdcard/glu/");
		final File gameDir = new File("/sdcard/glu/gunbroscn");
		
		// true only when both the parent and the game directory exist or could be created, in that
		// order.
		return ((gluDir.exists() || gluDir.mkdir()) && (gameDir.exists() || gameDir.mkdir()));
	}
	
	public static File getSDCardDir()
	{
		File gameDir = new File("/sdcard/glu/gunbroscn");
		
		if (!gameDir.exists())
		{
			// If the default path is missing, the same path under "/sdcard/sd/" is tried. null
			// means neither exists.
			gameDir = new File(replaceAllNotRegex(gameDir.getAbsolutePath(), "/sdcard/", "/sdcard/sd/"));
		}
		
		return (gameDir.exists() ? gameDir : null);
	}
	
	public static String getDiskFilename()
	{
		return getLocalSaveDirectory() + GameLet.RESOURCE_FILENAME;
	}
	
	public static String getSDCardFilename()
	{
		return filePathWithEnder("/sdcard/glu/gunbroscn") + GameLet.RESOURCE_FILENAME;
	}
	
	public static String getTempDiskFilename()
	{
		return getLocalSaveDirectory() + "gunbros_temp";
	}
	
	public static String getTempSDCardFilename()
	{
		return filePathWithEnder("/sdcard/glu/gunbroscn") + "gunbros_temp";
	}
	
	public static String getAltSDCardFilename()
	{
		// The same file name with "sdcard/" replaced by "sdcard/sd/", the second SD location
		// searched by findResourceFile.
		return replaceAllNotRegex(getSDCardFilename(), "sdcard/", "sdcard/sd/");
	}
	
	public static boolean resFileExists()
	{
		return (findResourceFile() != null);
	}
	
	public static File findResourceFile()
	{
		// Search order: local save directory, then the SD card path, then the alternate SD path.
		// The first file that exists wins, and null means none exists.
		File ret = new File(getDiskFilename());
	
		if (!ret.exists())
		{
			ret = new File(getSDCardFilename());
			
			if (!ret.exists())
			{
				File altFile = new File(getAltSDCardFilename());
				ret = altFile.exists() ? altFile : null;
			}
		}
		
		return ret;
	}
	
	public static File getTempFilenameRelativeToResFile()
	{
		final File f = findResourceFile();
		// Puts the temp file in the same directory as whichever resource file was found.
		// ".../save/<res>" gives ".../save/gunbros_temp".
		return (f == null ? null : 
			(f.exists() ? new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf("/") + 1) + "gunbros_temp") : null));
	}
	
	public static File findOptionalResourceFile(String filename)
	{
		// Searches for any file name in the same three places and order as findResourceFile.
		File ret = new File(getLocalSaveDirectory() + filename);
		
		if (!ret.exists())
		{
			String sdPath = "/sdcard/glu/gunbroscn";
			
			ret = new File(sdPath + "/" + filename);
			
			if (!ret.exists())
			{
				sdPath = replaceAllNotRegex(sdPath, "/sdcard/", "/sdcard/sd/");
				File altFile = new File(sdPath + "/" + filename);
				ret = altFile.exists() ? altFile : null;
			}
		}
		
		return ret;
	}
	
	public static boolean isResourceFile(String path)
	{
		// Only the file name is compared. A ".big" suffix or an exact match with a name in
		// SPECIAL_RES_FILENAME_ARRAY counts.
		String relativeFilename = getRelativeFilename(path);
		
		if (relativeFilename.endsWith(".big"))
		{
			return true;
		}
		
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null)
		{
			for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++i)
			{
				if (GameLet.SPECIAL_RES_FILENAME_ARRAY[i].equals(relativeFilename))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static HttpURLConnection createURLConnection(String url, int resumeAt) throws Exception
	{
		final HttpURLConnection huc = (HttpURLConnection)new URL(url).openConnection();
		
		if (resumeAt > 0)
		{
			// A resumed download asks only for the remaining bytes. resumeAt 5000 sends "Range:
			// bytes=5000-".
			huc.addRequestProperty("Range", "bytes=" + resumeAt + "-");
		}
		
		// Only the read timeout is set (60 s). No connection is made here: it opens on first use,
		// so the caller can still change the request.
		huc.setReadTimeout(60000);
		return huc;
	}
	
	public static String getString(int id)
	{
		if (GameLet.instance == null)
		{
			// Returns the literal text "null" before GameLet.instance exists, rather than failing.
			return "null";
		}
		else
		{
			final Resources res = GameLet.instance.getResources();
			return res.getString(id);
		}
	}
	
	//Cached in GameLet.instance.m_imageStore.
	public static Drawable getDrawable(int id)
	{
		final Integer key = new Integer(id);
		// Every caller gets the same cached Drawable for an id. setColorFilter and setBounds on it
		// affect all users, which is why drawing code sets both before each draw.
		Drawable ret = GameLet.instance.m_imageStore.get(key);
		
		if (ret == null)
		{
			final Resources res = GameLet.instance.getResources();
			ret = res.getDrawable(id);
			GameLet.instance.m_imageStore.put(key, ret);
		}
		
		return ret;
	}
	
	//** **************************************************************************************** **//
	//**                                     BEGIN DRAWING CODE                                   **//
	//** **************************************************************************************** **//
	
	//Necessary because Rect is int and RectF is Float.
	public static void copyRectToRectF(Rect r, RectF rf)
	{
		rf.top = r.top;
		rf.bottom = r.bottom;
		rf.left = r.left;
		rf.right = r.right;
	}
	
	//Anchors specify rounding.
	public static void drawRoundEdge(Canvas g, Paint p, int x, int y, int anchor)
	{
		// Draws the corner pixel, its diagonal neighbor, and three pixels along each edge away
		// from the corner. For TOP|LEFT at (10,10) that is (10,10), (11,11), x 11 to 13 at y 10,
		// and y 11 to 13 at x 10.
		g.drawPoint(x, y, p); //Center
		g.drawPoint(x + ((anchor & ANCHOR_RIGHT) != 0 ? -1 : 1), y + ((anchor & ANCHOR_BOTTOM) != 0 ? -1 : 1), p);
		
		final int startY = (anchor & ANCHOR_BOTTOM) != 0 ? y - 3 : y + 1;
		final int endY = (anchor & ANCHOR_BOTTOM) != 0 ? y - 1 : y + 3;
		final int startX = (anchor & ANCHOR_RIGHT) != 0 ? x - 3 : x + 1;
		final int endX = (anchor & ANCHOR_RIGHT) != 0 ? x - 1 : x + 3;
		
		for (int xx = startX; xx <= endX; ++xx)
		{
			g.drawPoint(xx, y, p);
		}
		
		for (int yy = startY; yy <= endY; ++yy)
		{
			g.drawPoint(x, yy, p);
		}
	}
	
	public static float getStringWidth(String text, Paint p)
	{
		return p.measureText(text);
	}
	
	public static void scalePaintToFitText(String text, Paint p, int width)
	{
		// Shrinks the paint itself, in steps of 2 while the size is above 12 and of 1 below that,
		// and stops at 6 or less. 16 goes to 14, then 12, then 11.
		while (p.getTextSize() > 6 && getStringWidth(text, p) > width)
		{
			if (p.getTextSize() > 12)
			{
				p.setTextSize(p.getTextSize() - 2);
			}
			else
			{
				p.setTextSize(p.getTextSize() - 1);
			}
		}
		
		if (p.getTextSize() <= 6)
		{
			Debug.log("Warning: Cannot scale down wrapped text (single line) -- already down to size 6 or below. Your text will not fit: " + text);
		}
	}
	
	public static Vector<String> wrapText(String text, int width, Paint p)
	{
		// 99999999 is so high that the height check never shrinks the text, so only width wrapping
		// happens.
		return wrapText(text, width, p, 99999999);
	}
	
	public static Vector<String> wrapText(String text, int width, Paint p, int heightToFit)
	{
		Vector<String> lines;
		
		while (true)
		{	
			// Re-wraps after every size change, because a smaller font fits more words per line.
			// Lines times text size is the height estimate. The paint is left at the final size.
			lines = trueWrapText(text, width, p);
			
			if (lines.size() * p.getTextSize() <= heightToFit)
			{
				break;
			}
			
			if (p.getTextSize() > 6)
			{
				if (p.getTextSize() > 12)
				{
					p.setTextSize(p.getTextSize() - 2);
				}
				else
				{
					p.setTextSize(p.getTextSize() - 1);
				}
			}
			else
			{
				Debug.log("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
				Debug.log(text);
				break;
			}
		}
		
		return lines;
	}
	
	private static Vector<String> trueWrapText(String text, final int width, Paint p)
	{
		// Splits into original lines and then into words, with a "\n" marker token between lines.
		// An empty line therefore becomes a marker followed by an empty word.
		Vector<String> lineTokens = simpleTokenizer(text, "\n");
		Vector<String> tokens = new Vector<String>();
		
		for (int i = 0; i < lineTokens.size(); ++i)
		{
			simpleTokenizer(lineTokens.elementAt(i), " ", tokens);
			
			if (i + 1 != lineTokens.size())
			{
				tokens.addElement("\n");
			}
		}
		
		float curWidth;
		Vector<String> lines = new Vector<String>();
		float widthF = width * 1.0f;
		int tokensProcessed = 0;
		
		while (tokensProcessed < tokens.size())
		{
			String line = "";
			float widthSoFar = 0.0f;
			int lineTokensProcessed = 0;
			
			while (tokensProcessed < tokens.size())
			{
				if (tokens.elementAt(tokensProcessed).equals("\n"))
				{
					++tokensProcessed;
					break;
				}
				
				// The measured width includes the joining space for every token after the first,
				// so the line width grows by exactly the text appended below.
				curWidth = getStringWidth(tokens.elementAt(tokensProcessed) +
					(lineTokensProcessed == 0 ? "" : " "), p);
				
				// A token that overflows ends the line only if the line already holds a token.
				// Each line gets at least one token, so the loop always moves forward.
				if (widthSoFar + curWidth > widthF && lineTokensProcessed > 0)
				{
					break;
				}
				
				//A single token wider than the line is split; the remainder becomes the next token.
				if (curWidth > widthF)
				{
					String curToken = tokens.elementAt(tokensProcessed);
					// Only the first token of a line can reach here, because later ones broke
					// above. A 20-char token 200 px wide at a 100 px limit first tries 10 chars,
					// then counts down until the prefix fits or only 1 char is left.
					int substringPos =(int)(curToken.length() * (widthF / curWidth));
					
					if (substringPos < 1)
					{
						substringPos = 1;
					}
					
					for (; substringPos != 1 &&
						getStringWidth(curToken.substring(0, substringPos), p) > widthF; --substringPos);
					
					// The prefix is inserted at the current index and the remainder takes the next
					// slot. widthSoFar then adds the full token's width, which makes the next
					// token start a new line.
					tokens.insertElementAt(curToken.substring(0, substringPos), tokensProcessed);
					tokens.setElementAt(curToken.substring(substringPos), tokensProcessed + 1);
				}
				
				widthSoFar += curWidth;
				line += (lineTokensProcessed == 0 ? "" : " ") + tokens.elementAt(tokensProcessed);
				++tokensProcessed;
				++lineTokensProcessed;
			}
			
			lines.addElement(line);
		}
		
		return lines;
	}
	
	public static String viewVisibilityToString(int visibility)
	{
		// Any value other than the three View constants gives "INVALID".
		return (visibility == View.VISIBLE ? "VISIBLE" : (visibility == View.INVISIBLE ? "INVISIBLE": (visibility == View.GONE ? "GONE" : "INVALID")));
	}

	public static int scaleRelativeToG1(int i)
	{
		final int SCREEN_WIDTH = GluUtil.getScreenWidth();
		final int SCREEN_HEIGHT = GluUtil.getScreenHeight();
		
		// Scales by the shorter screen side over 320, with integer division. On 480x800, i = 10
		// gives 4800 / 320 = 15.
		return Math.min(SCREEN_WIDTH, SCREEN_HEIGHT) * i /
			320;
	}

	public static int scaleRelativeToDroid(int i)
	{
		final int SCREEN_WIDTH = GluUtil.getScreenWidth();
		final int SCREEN_HEIGHT = GluUtil.getScreenHeight();
		
		// The same scaling over 480. On 480x800, i = 10 stays 10, and 7 on a 320-wide screen gives
		// 4.
		return Math.min(SCREEN_WIDTH, SCREEN_HEIGHT) * i /
			480;
	}
	
	public static boolean isQVGA()
	{
		// An exact match on the shorter side, so 480x800 counts as WVGA and not HVGA, and any
		// other size matches none of the three.
		return Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 240;
	}
	
	public static boolean isHVGA()
	{
		return Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 320;
	}
	
	public static boolean isWVGA()
	{
		return Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 480;
	}
	
	public static final boolean isPortraitMode()
	{
		return (getScreenWidth() < getScreenHeight());
	}
	
	public static final boolean isTablet()
	{
		// Based only on the build variant chosen at startup. Being a tablet here means being one
		// of the four DVGA variants, not a screen size test.
		return (GameLet.instance.m_buildVariant == GameLet.SPECIAL_RES_INDEX_DVGA
			|| GameLet.instance.m_buildVariant == GameLet.SPECIAL_RES_INDEX_DVGA_ATITC
			|| GameLet.instance.m_buildVariant == GameLet.SPECIAL_RES_INDEX_DVGA_DXTC
			|| GameLet.instance.m_buildVariant == GameLet.SPECIAL_RES_INDEX_DVGA_PVRTC);
	}
	
	public static final int getScreenWidth()
	{
		return GameLet.instance.m_screenWidth;
	}
	
	public static final int getScreenHeight()
	{
		return GameLet.instance.m_screenHeight;
	}
	
	public static void drawImageTiled(Canvas g, Drawable img, int xStart, int yStart, int xEnd, int yEnd)
	{
		final int imgW = img.getIntrinsicWidth();
		final int imgH = img.getIntrinsicHeight();
		
		// The clip cuts partial tiles at the right and bottom edges. Across 0 to 100 with a 30 px
		// image, tiles start at 0, 30, 60 and 90, and only 10 px of the last one shows.
		// save/restore removes the clip afterward.
		g.save();
		g.clipRect(xStart, yStart, xEnd, yEnd);
		
		for (int x = xStart; x < xEnd; x += imgW)
		{
			for (int y = yStart; y < yEnd; y += imgH)
			{
				img.setBounds(x, y, x + imgW, y + imgH);
				img.draw(g);
			}
		}
		
		g.restore();
	}
	
	//Scales each RGB channel of color by blend / (1 << BLEND_SHIFT).
	public static final int calcPartialBlendedColor(int color, int blend)
	{
		// Each channel is scaled separately and alpha is dropped. 0x00FF8000 with blend 64 gives
		// 127 (0x7F) red and 64 (0x40) green, which is 0x7F4000.
		return ((((0x00FF0000 & color) >> 16) * blend) >> BLEND_SHIFT) << 16 |
			((((0x0000FF00 & color) >> 8) * blend) >> BLEND_SHIFT) << 8 |
			(((0x000000FF & color) * blend) >> BLEND_SHIFT);
	}
	
	//Returns a blended color based on how far x is between x1 and x2, with the
	//color components combined and scaled proportionately.
	public static int findMedianColor(int x, int x1, int x2, int color1, int color2)
	{
		// At x = 5 between 0 and 10, blend2 = (5 << 7) / 10 = 64 and blend1 = 64. Red 0xFF0000 and
		// blue 0x0000FF give 0x7F0000 + 0x00007F, and 0xFF000000 makes the result opaque.
		final int blend2 = ((x - x1) << BLEND_SHIFT) / (x2 - x1); //0 -> (1 << BLEND_SHIFT)
		final int blend1 = (1 << BLEND_SHIFT) - blend2; //(1 << BLEND_SHIFT) -> 0
		
		return 0xFF000000 +
			calcPartialBlendedColor(color1, blend1) + calcPartialBlendedColor(color2, blend2);
	}
	
	//Returns the horizontal distance a given line should move inward from left or right.
	private static final float calcRoundRectLineReduction(int lineNum, int totalLines, int radius)
	{
		final float adjustedLineNum = Math.min(lineNum + 1, totalLines - lineNum);
		float ret;
		
		if (adjustedLineNum >= radius)
		{
			ret = 0f;
		}
		else
		{
			ret = (float)(1.0 - Math.sin((adjustedLineNum / radius) * RAD_90DEG)) * radius;
			
			if (ret > radius)
			{
				Debug.log("Math error with calcRoundRectLineReduction. ret=" + ret + "   radius=" + radius);
			}
		}
		
		return ret;
	}
	
	public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2)
	{
		// Radius 0 gives square corners, and calcRoundRectLineReduction is then never called.
		drawGradientRect(g, colors, vertical, x1, y1, x2, y2, 1);
	}
	
	public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2,
		int lineWidth)
	{
		drawGradientRoundRect(g, colors, vertical, x1, y1, x2, y2, 0, lineWidth);
	}
	
	public static void drawGradientRoundRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2,
		int radius)
	{
		// A step of 1 draws every line of the gradient.
		drawGradientRoundRect(g, colors, vertical, x1, y1, x2, y2, radius, 1);
	}
	
	//Like other drawGradient* methods, this works on evenly distributed boundaries on the gradient.
	//colors holds start/end pairs for each segment, so colors.length & 1 must be 0.
	//Params:
	//g = canvas.
	//vertical = keep colors the same but go vertically instead of horizontally.
	//x1, y1, x2, y2 = top-left, bottom-right points of rect.
	//lineWidth = step between drawn lines (stroke width is set when the shared paint is created).
	public static void drawGradientRoundRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2,
		int radius, int lineWidth)
	{
		if ((colors.length & 1) != 0)
		{
			Debug.log("Drawing a gradient rect with an odd number of colors. This could crash...");
		}
		
		if (m_gradientPaint == null)
		{
			m_gradientPaint = new Paint();
			m_gradientPaint.setStrokeWidth(lineWidth);
		}
		
		// Anti-aliasing is on only for rounded rects, where inset lines start at fractional
		// positions.
		if (radius == 0)
		{
			m_gradientPaint.setAntiAlias(false);
		}
		else
		{
			m_gradientPaint.setAntiAlias(true);
		}
		
		if (vertical)
		{
			// In vertical mode x and y are swapped so the loop always walks the "x" axis. The
			// drawLine calls swap them back.
			int tmp = y1;
			y1 = x1;
			x1 = tmp;
			
			tmp = y2;
			y2 = x2;
			x2 = tmp;
		}
		
		// Each pair of colors is one segment, and points holds the segment boundaries. From 0 to
		// 90 with six colors, points = {0, 30, 60, 90}.
		final int cycles = colors.length >> 1;
		final int totalLines = x2 - x1 + 1;
		final int[] points = new int[cycles + 1];
	
		points[0] = x1;
		points[points.length - 1] = x2;
	
		int xx1, xx2;
	
		for (int i = 1; i < points.length - 1; ++i) {
			points[i] = ((x2 - x1) * i) / cycles + x1;
		}

		for (int cy = 0; cy < cycles; ++cy)
		{
			xx1 = points[cy];
			xx2 = points[cy + 1];

			for (int x = xx1; x < xx2; x += lineWidth) //x is advanced at end of loop.
			{
				// Each line's color is blended from the segment's start color (colors[2cy]) to its
				// end color (colors[2cy+1]) by where x falls inside the segment.
				m_gradientPaint.setColor(findMedianColor(x, xx1, xx2, colors[cy << 1], colors[cy << 1 | 1]));
				
				//Edit the size of the gradient rect to adjust for "round" rect mangling.
				final float rectReduction =
					(radius == 0 ? 0f : calcRoundRectLineReduction(x - x1, totalLines, radius));
				
				if (vertical)
				{
					g.drawLine(y1 + rectReduction, x, y2 - rectReduction, x, m_gradientPaint);
				}
				else
				{
					g.drawLine(x, y1 + rectReduction, x, y2 - rectReduction, m_gradientPaint);
				}
			}
		}
	}
	
	//Image is anchored at its top left corner.
	public static void drawImage(Canvas g, Drawable d, int x, int y)
	{
		drawImage(g, d, x, y, false);
	}
	
	public static void drawImage(Canvas g, Drawable d, int x, int y, boolean right)
	{
		// The right and bottom bounds are x + width - 1 and y + height - 1. A 32 px image at x =
		// 10 is bounded 10 to 41.
		drawImage(g, d, x, y, d.getIntrinsicWidth() + x - 1, d.getIntrinsicHeight() + y - 1, right);
	}
	
	public static void drawImage(Canvas g, Drawable d, int x, int y, int dx, int dy)
	{
		drawImage(g, d, x, y, dx, dy, false);
	}
	
	public static void drawImage(Canvas g, Drawable d, int x, int y, int dx, int dy, boolean right)
	{
		// dx and dy are absolute edge coordinates, not sizes. right only moves the left edge back
		// by the intrinsic width minus one.
		d.setBounds(right ? (x - (d.getIntrinsicWidth() - 1)) : x, y, dx, dy);
		d.draw(g);
	}
	
	private static void basePaintButton(Canvas g, Rect rect, ColorFilter cf)
	{
		final Drawable buttonImgL = GluUtil.getDrawable(R.drawable.buttonl);
		final Drawable buttonImgC = GluUtil.getDrawable(R.drawable.buttonc);
		final Drawable buttonImgR = GluUtil.getDrawable(R.drawable.buttonr);
		
		if (cf == null)
		{
			cf = CF_BUTTON_DEFAULT;
		}
		
		// The filter is set on cached Drawables shared with other callers, so it has to be set
		// again on every paint.
		buttonImgL.setColorFilter(cf);
		buttonImgC.setColorFilter(cf);
		buttonImgR.setColorFilter(cf);
		
		// Scales all segments to the rect's height. With height 60 and a 40x30 left image the
		// scale is 2.0, the segment width 80, the overlap 20 and the advance 60.
		float scaleFactor = (float)(rect.bottom - rect.top) / buttonImgL.getIntrinsicHeight();
		
		int segmentWidth = (int)(scaleFactor * buttonImgL.getIntrinsicWidth());
		
		final int overlap = segmentWidth >> 2;
		final int advance = segmentWidth - overlap;
		final int diff = segmentWidth - advance;
		
		//Left cap, repeated middle segments, then the right cap.
		drawImage(g, buttonImgL, rect.left, rect.top, rect.left + segmentWidth, rect.bottom);
		
		// Middle segments overlap by a quarter of a segment. On a 0 to 300 rect, middles are drawn
		// at 80 and 140, 200 fails the test, and the right cap covers 220 to 300.
		for (int x = rect.left + segmentWidth; x + segmentWidth + diff < rect.right; x += advance)
		{
			drawImage(g, buttonImgC, x, rect.top, x + segmentWidth, rect.bottom);
		}
		
		drawImage(g, buttonImgR, rect.right - segmentWidth, rect.top, rect.right, rect.bottom);
	}
	
	public static void paintButton(Canvas g, Rect rect, ColorFilter cf, String str, Paint p)
	{
		basePaintButton(g, rect, cf);
		// x is the horizontal center, so the text is centered only if the paint aligns to center.
		// Adding half the text size to the middle puts the baseline near the vertical center.
		g.drawText(str, rect.left + ((rect.right - rect.left) >> 1),
			rect.top + ((rect.bottom - rect.top) >> 1) + p.getTextSize() / 2.0f, p);
	}
	
	public static void paintButton(Canvas g, Rect rect, ColorFilter cf, Vector<String> vStr, Paint p)
	{
		basePaintButton(g, rect, cf);
		final float height = p.getTextSize();
		final int numLines = vStr.size();
		final float startY = rect.top + ((rect.bottom - rect.top) / 2) ;
		
		for (int i = 0; i < numLines; ++i)
		{
			// Line i has its baseline at the rect's middle plus size * i plus half the size. Two
			// lines of size 20 around middle 100 sit at 110 and 130.
			g.drawText(vStr.elementAt(i), rect.left + ((rect.right - rect.left) / 2),
				startY + (height * i) + (height / 2.0f), p);
		}
	}
	
	public static void paintButton(Canvas g, Rect rect, ColorFilter cf, Drawable d)
	{
		basePaintButton(g, rect, cf);
		
		// Picks the smaller of the two 85% fit ratios, so the image keeps its aspect ratio, fits
		// both ways, and is centered on the rect.
		final float maxHeightScaleFactor = 0.85f * ((float)(rect.bottom - rect.top) / d.getIntrinsicHeight());
		final float maxWidthScaleFactor = 0.85f * ((float)(rect.right - rect.left) / d.getIntrinsicWidth());
		final float scaleFactor = Math.min(maxHeightScaleFactor, maxWidthScaleFactor);
		
		final int width = (int)(d.getIntrinsicWidth() * scaleFactor);
		final int height = (int)(d.getIntrinsicHeight() * scaleFactor);
		
		final int x1 = ((rect.right + rect.left) >> 1) - (width >> 1);
		final int y1 = ((rect.bottom + rect.top) >> 1) - (height >> 1);
		
		drawImage(g, d, x1, y1, x1 + width, y1 + height);
	}
	
	public static final boolean isInRect(Rect rect, float x, float y)
	{
		// Float coordinates are truncated toward zero before the test.
		return isInRect(rect, (int)x, (int)y);
	}
	
	public static final boolean isInRect(Rect rect, int x, int y)
	{
		// Inclusive on all four edges, so a point exactly on rect.right or rect.bottom counts as
		// inside, unlike Rect.contains.
		return (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom);
	}
	
	public static void openModalDialog(String title, String text, String label1)
	{
		openModalDialog(title, text, label1, null, null);
	}
	
	//The label values contain the text for the dialog buttons; label2 may be null.
	//callback is a static method taking an int (the button that was pressed), or null.
	public static void openModalDialog(String title, String text, String label1, String label2, Method callback)
	{
		// The dialog handler reads these GameLet fields, so they are set before it is called. null
		// title becomes the app name and null text becomes "null". GlobalNavActivity takes
		// priority when it exists.
		GameLet.instance.m_modalDialogTitle = (title == null ? GluUtil.getString(R.string.app_name) : title);
		GameLet.instance.m_modalDialogText = GluUtil.safeString(text);
		GameLet.instance.m_buttonOneText = label1;
		GameLet.instance.m_buttonTwoText = label2;
		GameLet.instance.m_dialogCallback = callback;
		
		if (GlobalNavActivity.instance != null)
		{
			GlobalNavActivity.instance.handlerOpenModalDialog();
		}
		else
		{
			GameLet.instance.handlerOpenModalDialog();
		}
	}
	
	public static void openAlertFromDialogCallback(String text)
	{
		openAlertFromDialogCallback(null, text, null);
	}
		
	public static void openAlertFromDialogCallback(String title, String text, String label1)
	{
		GameLet.instance.m_modalDialogTitle = (title == null ? GluUtil.getString(R.string.app_name) : title);
		GameLet.instance.m_modalDialogText = GluUtil.safeString(text);
		// A single-button alert. The label defaults to the OK string, and the second button and
		// callback are cleared.
		GameLet.instance.m_buttonOneText = (label1 == null ? GluUtil.getString(R.string.IDS_OK) : label1);
		GameLet.instance.m_buttonTwoText = null;
		GameLet.instance.m_dialogCallback = null;
		
		try
		{
			// The fields are set at once, but the dialog opens 1200 ms later on a new thread. Any
			// openModalDialog call in that window overwrites them first.
			new Thread()
			{
				@Override
				public void run()
				{
					GluUtil.sleep(1200L);
					
					if (GlobalNavActivity.instance != null)
					{
						GlobalNavActivity.instance.handlerOpenModalDialog();
					}
					else if (GameLet.instance != null)
					{
						GameLet.instance.handlerOpenModalDialog();
					}
				}
			}.start();
		}
		catch (Exception ex)
		{
			Debug.log("openAlertFromDialogCallback error launching thread.", ex);
		}
	}
	
	public static boolean isModalDialogOpen()
	{
		// true only when a dialog object exists and is currently showing.
		return (GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing());
	}
	
	public static void buttonTest(SurfaceView sv)
	{
		// Draws a sample button straight onto the surface. lockCanvas returns null if the surface
		// is not ready, in which case nothing is drawn.
		Canvas g = sv.getHolder().lockCanvas();
		
		if (g == null)
		{
			Debug.log("button test failed");
		}
		else
		{
			GluUtil.paintButton(g, new Rect(30, 30, 280, 180), CF_BUTTON_SELECTED, "blah blah", ResFileDownloadView.instance.m_buttonPaint);
			sv.getHolder().unlockCanvasAndPost(g);
		}
	}
	
	//** **************************************************************************************** **//
	//**                                         BEGIN RND                                        **//
	//** **************************************************************************************** **//
	
	public static void createRandomizer()
	{
		// Seeded from the wall clock. It must run before getRandomInt or getRandomBoolean, which
		// both dereference randomizer.
		randomizer = new Random(System.currentTimeMillis());
	}
	
	//Returns 0 -> endExclusive - 1.
	public static int getRandomInt(int endExclusive)
	{
		// getRandomInt(5) returns 0 to 4. An endExclusive of 0 or less gives Random.nextInt a
		// non-positive bound, which throws.
		return getRandomInt(0, endExclusive - 1);
	}
	
	//Inclusive on both sides.
	public static int getRandomInt(int begin, int endInclusive)
	{
		// With begin 3 and endInclusive 5 this is nextInt(3) + 3, which is 3, 4 or 5.
		return randomizer.nextInt((endInclusive - begin) + 1) + begin;
	}
	
	public static boolean getRandomBoolean()
	{
		return randomizer.nextBoolean();
	}
	
	public static void sleep(long ms)
	{
		try
		{
			// An interrupt is logged and swallowed, so the sleep can end early without the caller
			// knowing.
			Thread.sleep(ms);
		}
		catch (Exception ex)
		{
			Debug.log("Sleep for " + ms + "ms interrupted...somehow.", ex);
		}
	}
	
	public static final boolean isAppPaused()
	{
		// Counts as paused when there is no GameLet.instance yet.
		return (GameLet.instance == null ? true : (GameLet.instance != null && GameLet.instance.m_appPaused));
	}
	
	//** **************************************************************************************** **//
	//**                                         BEGIN NOTIFICATIONS                              **//
	//** **************************************************************************************** **//
	
	public static void sendNotification(String message)
	{
		// Uses the next auto id, so each call posts a new notification instead of replacing one.
		sendNotification(message, sm_notID++);
	}
	
	public static void sendNotification(String message, String ticker)
	{
		sendNotification(message, ticker, sm_notID++);
	}
	
	public static void sendNotification(String message, int id)
	{
		// The message text is also used as the ticker text.
		sendNotification(message, message, id);
	}
	
	public static void sendNotification(String message, String ticker, int id)
	{
		Debug.log("Sending user notification id#" + id + ": " + message);
		Debug.log("Ticker: " + ticker);
		
		if (GameLet.instance != null)
		{
			// Tapping the notification opens GameLet, and FLAG_AUTO_CANCEL removes it on tap.
			// Posting an id again replaces that notification, and nothing is posted without
			// GameLet.instance.
			Notification not = new Notification(R.drawable.icon, ticker, System.currentTimeMillis() + 500);
			Intent notificationIntent = new Intent(GameLet.instance, GameLet.class);
			PendingIntent contentIntent = PendingIntent.getActivity(GameLet.instance, 0, notificationIntent, 0);
			not.setLatestEventInfo(GameLet.instance, getString(R.string.app_name), message, contentIntent);
			not.flags = Notification.FLAG_AUTO_CANCEL;
			((NotificationManager)GameLet.instance.getSystemService(GameLet.NOTIFICATION_SERVICE)).notify(id, not);
		}
	}
	
	//** **************************************************************************************** **//
	//**                                         BEGIN REFLECTION                                 **//
	//** **************************************************************************************** **//
	
	@SuppressWarnings("unchecked")
	public static Method getMethod(String classname, String methodname)
	{
		// Looks the method up with the single-int signature used by dialog callbacks.
		return getMethod(classname, methodname, DIALOG_CALLBACK_PARAMS);
	}
	
	public static Method getMethod(String classname, String methodname, Class[] params)
	{
		Method method = null;
		
		try
		{
			// A name without a dot is looked up in com.nordanix.android. Returns null when the class or
			// method is missing, so invoking the result needs a null check or a catch.
			final Class c = Class.forName((classname.indexOf(".") == -1 ? "com.nordanix.android." : "") + classname);
			
			try
			{
				// Class.getMethod finds only public methods, inherited ones included. A null
				// params array counts as no parameters, which reflectedMotionEventGetPointerCount
				// relies on.
				method = c.getMethod(methodname, params);
			}
			catch (NoSuchMethodException nsmex)
			{
				Debug.log("Error getting method (method): " +
					classname + "." + methodname + "()", nsmex);
			}
		}
		catch (ClassNotFoundException cnfex)
		{
			Debug.log("Error getting method (class): " +
				classname + "." + methodname + "()", cnfex);
		}
		
		return method;
	}

	public static boolean determineMultiTouchPossible()
	{
		boolean ret;
		
		// Below ECLAIR the feature check is skipped. Otherwise hasSystemFeature is reached by
		// reflection, and a missing method makes getMethod return null so invoke throws, which
		// gives false.
		if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR)
		{
			Debug.log("API level too low for multi-touch.");
			ret = false;
		}
		else
		{
			final PackageManager pm = GameLet.instance.getPackageManager();
			
			try
			{
				final Class[] params = {Class.forName("java.lang.String")};
				final Method hasSystemFeature = getMethod("android.content.pm.PackageManager", "hasSystemFeature", params);
				ret = (Boolean)hasSystemFeature.invoke(pm, "android.hardware.touchscreen.multitouch");				
				Debug.log("Multi touch possible = " + ret);
			}
			catch (Exception ex)
			{
				Debug.log("Error with determineMultiTouchPossible", ex);
				ret = false;
			}
		}
		
		return ret;
	}
	
	//Reports whether distinct multi-touch events cannot be detected on this platform.
	public static boolean determineDistinctMultiTouchBroken()
	{
		boolean ret;
		
		if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.FROYO)
		{
			Debug.log("API level too low for distinct multi-touch.");
			ret = false;
		}
		else
		{
			final PackageManager pm = GameLet.instance.getPackageManager();
			
			try
			{
				Class[] params = {Class.forName("java.lang.String")};
				Method hasSystemFeature = getMethod("android.content.pm.PackageManager", "hasSystemFeature", params);
				ret = (Boolean)hasSystemFeature.invoke(pm, "android.hardware.touchscreen.multitouch.distinct");
				
				Debug.log("Distinct Multi touch possible = " + ret);
				
				// Negates the platform's answer, so true means the device does not report distinct
				// multi-touch. Below FROYO, or on error, the result is false.
				ret = !ret;
			}
			catch (Exception ex)
			{
				Debug.log("Error with determineDistinctMultiTouchPossible", ex);
				ret = false;
			}
		}
		
		return ret;
	}
	
	public static int reflectedMotionEventGetPointerCount(MotionEvent event)
	{
		int ret;
		
		// Below ECLAIR, and on any reflection failure, this returns 0, the same value as a real
		// count of zero.
		if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR)
		{
			Debug.log("API level too low for getPointerCount()");
			ret = 0;
		}
		else
		{
			try
			{
				Method getPointerCount = getMethod("android.view.MotionEvent", "getPointerCount", null);
				ret = (Integer)getPointerCount.invoke(event);
			}
			catch (Exception ex)
			{
				Debug.log("Error with reflectedMotionEventGetPointerCount", ex);
				ret = 0;
			}
		}
		
		return ret;
	}
	
	public static int reflectedMotionEventGetPointerId(MotionEvent event, int pointerIndex)
	{
		int ret;
		
		if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR)
		{
			Debug.log("API level too low for getPointerId()");
			ret = 0;
		}
		else
		{
			try
			{
				Class[] params = {Integer.TYPE};
				Method getPointerId = getMethod("android.view.MotionEvent", "getPointerId", params);
				// Passes the index through reflection. Both the API-level fallback and any error
				// give 0, which is also a valid pointer id.
				ret = (Integer)getPointerId.invoke(event, new Integer(pointerIndex));
			}
			catch (Exception ex)
			{
				Debug.log("Error with reflectedMotionEventGetPointerId", ex);
				ret = 0;
			}
		}
		
		return ret;
	}
	
	public static int reflectedMotionEventGetX(MotionEvent event, int pointerId)
	{
		int ret;
		
		if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR)
		{
			Debug.log("API level too low for getX()");
			ret = 0;
		}
		else
		{
			try
			{
				Class[] params = {Integer.TYPE};
				Method getX = getMethod("android.view.MotionEvent", "getX", params);
				// MotionEvent.getX(int) takes a pointer index. Its float result is truncated to
				// int, and the fallback value is 0.
				ret = ((Float)getX.invoke(event, new Integer(pointerId))).intValue();
			}
			catch (Exception ex)
			{
				Debug.log("Error with reflectedMotionEventGetX", ex);
				ret = 0;
			}
		}
		
		return ret;
	}
	
	public static int reflectedMotionEventGetY(MotionEvent event, int pointerId)
	{
		int ret;
		
		if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR)
		{
			Debug.log("API level too low for getY()");
			ret = 0;
		}
		else
		{
			try
			{
				Class[] params = {Integer.TYPE};
				Method getY = getMethod("android.view.MotionEvent", "getY", params);
				// Like reflectedMotionEventGetX: getY(int) takes a pointer index, the float is
				// truncated, and 0 is returned on failure or an old API level.
				ret = ((Float)getY.invoke(event, new Integer(pointerId))).intValue();
			}
			catch (Exception ex)
			{
				Debug.log("Error with reflectedMotionEventGetY", ex);
				ret = 0;
			}
		}
		
		return ret;
	}
	
	//** **************************************************************************************** **//
	//**                                      MISCELLANEOUS CORNER                                **//
	//** **************************************************************************************** **//
	
	public static final boolean hasKeyboard()
	{
		return GameLet.instance.m_keyboardSupported;
	}
	
	public static void showKeyboard(boolean force)
	{
		if (GameLet.instance == null || GluView.instance == null)
		{
			return;
		}
		
		// A device with a hardware keyboard in landscape gets no soft keyboard unless force is
		// set. Portrait always shows it.
		if (hasKeyboard() && !isPortraitMode() && !force)
		{
			return;
		}
		
		final InputMethodManager mgr = (InputMethodManager)GameLet.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(GluView.instance, InputMethodManager.SHOW_FORCED);
	}
	
	public static void hideKeyboard()
	{
		if (GameLet.instance == null || GluView.instance == null)
		{
			return;
		}
		
		final InputMethodManager mgr = (InputMethodManager)GameLet.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides by the game view's window token.
		mgr.hideSoftInputFromWindow(GluView.instance.getWindowToken(), 0);
	}
	
	public static void promptUserQuit()
	{
		// The short name "GluUtil" has no dot, so getMethod resolves it to
		// com.nordanix.android.GluUtil.quitGameCallback(int).
		GluUtil.openModalDialog(GluUtil.getString(R.string.app_name), GluUtil.getString(R.string.IDS_QUIT_PROMPT),
			GluUtil.getString(R.string.IDS_YES), GluUtil.getString(R.string.IDS_NO),
			getMethod("GluUtil", "quitGameCallback"));
	}
	
	//Dialog callback for promptUserQuit().
	public static void quitGameCallback(int which)
	{
		Debug.log("quitGameCallback: " + which); //-1 is OK, -2 is NO
		GameLet.instance.handlerCloseModalDialog();
		
		// Every button closes the dialog, but only the first (positive) button queues the game to
		// shut down.
		if (which == DialogInterface.BUTTON1)
		{
			GameLet.instance.queueDestroy();
		}
	}
	
	public static int getTotalOptionalDownloadSize()
	{
		int ret;
		
		// Sums "Glu-Optional-Res-Size-0", "-1" and so on up to the first missing index, so a gap
		// stops the sum. Sizes "100" and "200" give 300. The total is cached on GluDownloadResMgr,
		// and a cached 0 is recomputed on every call.
		if (GluDownloadResMgr.instance == null || GluDownloadResMgr.instance.m_totalEstimatedSize == 0)
		{	
			final Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
			ret = 0;
			
			for (int i = 0; ; ++i)
			{
				String value = ht.get("Glu-Optional-Res-Size-" + i);
				
				if (value == null)
				{
					break;
				}
				
				ret += GluUtil.safeParseInt(value);
			}
			
			if (GluDownloadResMgr.instance != null)
			{
				GluDownloadResMgr.instance.m_totalEstimatedSize = ret;
			}
		}
		else
		{
			ret = (GluDownloadResMgr.instance != null ? GluDownloadResMgr.instance.m_totalEstimatedSize : 1);
		}
		
		return ret;
	}
	
	public static int getOptionalFileCount()
	{
		int count;
		
		if (GluDownloadResMgr.instance == null || GluDownloadResMgr.instance.m_totalOptionalCount == 0)
		{
			final Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
			count = 0;
			
			// Counts consecutive size keys from index 0 and stops at the first missing one, the
			// same stopping rule as getTotalOptionalDownloadSize.
			for (int i = 0; ht.get("Glu-Optional-Res-Size-" + i) != null; ++i)
			{
				++count;
			}
			
			if (GluDownloadResMgr.instance != null)
			{
				GluDownloadResMgr.instance.m_totalOptionalCount = count;
			}
		}
		else
		{
			count = (GluDownloadResMgr.instance != null ? GluDownloadResMgr.instance.m_totalOptionalCount : 0);
		}
		
		return count;
	}
	
	//Attempts to generate similar strings like: ".mv3, .wavs, .png"
	//Returned string will be empty, not null.
	public static String getOptionalFileFormats()
	{
		final Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
		String ret = "";
		int count = 0;
		final Object dummy = new Object();
		final Hashtable<String, Object> foundHT = new Hashtable<String, Object>();
			
		for (int i = 0; ; ++i)
		{
			String value = ht.get("Glu-Optional-Res-File-" + i);
			
			if (value == null)
			{
				break;
			}
			
			String extension = getFileExtension(value);
			
			// foundHT is used only as a set, so each extension appears once, in first-seen order.
			// "a.png", "b.wav", "c.png" give ".png, .wav". Files with no extension are skipped.
			if (extension != null && foundHT.get(extension) == null)
			{
				++count;
				ret += (count == 1 ? "." : ", .") + extension;
				foundHT.put(extension, dummy);
			}
		}
		
		return ret;
	}
	
	public static void backupSaveFilesToSDCard()
	{
		if (Settings.NO_SD_BACKUP)
		{
			return;
		}
		
		File dir = new File(getLocalSaveDirectory());
		File[] files = dir.listFiles();
		
		// listFiles returns null for a missing or unreadable directory, so both checks guard the
		// loop.
		if (!dir.isDirectory() || files == null)
		{
			Debug.log("No game files to back up.");
		}
		else
		{
			// The result of prepareSDCard is not checked. getSDCardDir decides whether a backup
			// directory is there.
			prepareSDCard();
			File sdDir = getSDCardDir();
			
			if (sdDir == null)
			{
				Debug.log("Error: Could not determine SD card dir.");
			}
			else
			{
				String sdDirPath = filePathWithEnder(sdDir.getAbsolutePath());
				
				for (int i = 0; i < files.length; ++i)
				{
					boolean skip = false;
					
					for (int j = 0; j < FILES_TO_SKIP_BACKUP.length; ++j)
					{
						if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j]))
						{
							Debug.log("Backup: Skipping file: " + FILES_TO_SKIP_BACKUP[j]);
							skip = true;
							break;
						}
					}
					
					if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null)
					{
						for (int j = 0; j < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++j)
						{
							if (files[i].getAbsolutePath().endsWith(GameLet.SPECIAL_RES_FILENAME_ARRAY[j]))
							{
								Debug.log("Backup: Skipping special res file: " + GameLet.SPECIAL_RES_FILENAME_ARRAY[j]);
								skip = true;
								break;
							}
						}
					}
					
					for (int j = 0; j < GluFBConnect.NGS_TEMP_FILES.length; ++j)
					{
						if (files[i].getAbsolutePath().endsWith(GluFBConnect.NGS_TEMP_FILES[j]))
						{
							Debug.log("Backup: Skipping NGS file: " + GluFBConnect.NGS_TEMP_FILES[j]);
							skip = true;
							break;
						}
					}
					
					// A file is backed up only if it misses every name list and passes the general
					// size, type and directory rules.
					if (skip || shouldSkipGeneralFile(files[i], true))
					{
						continue;
					}
					
					final String relativeFilename = getRelativeFilename(files[i].getAbsolutePath());
					// Copies flat into the SD directory, replacing earlier backups. A failed copy
					// is only logged by copyFile.
					copyFile(files[i], new File(sdDirPath + relativeFilename));
				}
			}
		}
	}
	
	//Restores files from the SD card backup, only if the local save dir is empty.
	//Directories are not restored.
	//Returns true if user should be notified of restore.
	public static boolean restoreFilesFromSDCard()
	{
		if (Settings.NO_SD_BACKUP)
		{
			return false;
		}
		
		Debug.log("~~restoreFilesFromSDCard");
		
		// Restore runs only when the local save directory holds nothing but skippable files, so it
		// never overwrites live save data.
		if (!isDataDirEmpty())
		{
			return false;
		}
		
		Debug.log("Data dir is empty. Restoring SD card backup. (if applicable)");
		
		File sdDir = getSDCardDir();
		
		if (sdDir == null)
		{
			Debug.log("Error: Could not determine SD card dir.");
			return false;
		}
		
		File[] files = sdDir.listFiles();
		
		if (files == null)
		{
			Debug.log("No files to back up.");
		}
		else
		{	
			String localSaveDirFN = filePathWithEnder(GluUtil.getLocalSaveDirectory());
			File localSaveDir = new File(localSaveDirFN);
			
			if (!localSaveDir.exists())
			{
				// Makes sure the target directory exists before copying files into it.
				localSaveDir.mkdir();
			}
			
			boolean somethingHappened = false;
			
			for (int i = 0; i < files.length; ++i)
			{
				boolean skip = false;
				
				for (int j = 0; j < FILES_TO_SKIP_BACKUP.length; ++j)
				{
					if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j]))
					{
						Debug.log("Restore: Skipping file: " + FILES_TO_SKIP_BACKUP[j] + " (us3r h4x0r phail?)");
						skip = true;
						break;
					}
				}
				
				if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null)
				{
					for (int j = 0; j < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++j)
					{
						if (files[i].getAbsolutePath().endsWith(GameLet.SPECIAL_RES_FILENAME_ARRAY[j]))
						{
							Debug.log("Restore: Skipping file: " + GameLet.SPECIAL_RES_FILENAME_ARRAY[j]);
							skip = true;
							break;						
						}
					}
				}
				
				for (int j = 0; j < GluFBConnect.NGS_TEMP_FILES.length; ++j)
				{
					if (files[i].getAbsolutePath().endsWith(GluFBConnect.NGS_TEMP_FILES[j]))
					{
						Debug.log("Restore: Skipping NGS file: " + GluFBConnect.NGS_TEMP_FILES[j]);
						skip = true;
						break;
					}
				}
				
				// The same filters as backupSaveFilesToSDCard, so files that were never backed up
				// are also ignored if found on the card.
				if (skip || shouldSkipGeneralFile(files[i], true))
				{
					continue;
				}
				
				final String relativeFilename = getRelativeFilename(files[i].getAbsolutePath());
				copyFile(files[i], new File(localSaveDirFN + relativeFilename));
				// Becomes true once any file passes the filters and a copy is tried, and the
				// caller then notifies the user.
				somethingHappened = true;			
			}
			
			return somethingHappened;
		}
		
		return false;
	}
	
	public static boolean isDataDirEmpty()
	{		
		File dir = new File(getLocalSaveDirectory());
		
		if (!dir.isDirectory())
		{
			Debug.log("Local save dir doesn't exist.");
			return true;
		}
		else
		{
			File[] files = dir.listFiles();
			
			if (files == null || files.length == 0)
			{
				Debug.log("Local save dir has no files.");
				return true;
			}
			else
			{
				int skipCount = 0;
				
				for (int i = 0; i < files.length; ++i)
				{
					// The directory counts as empty when every file is either skipped by the
					// general rules or named in FILES_TO_SKIP_BACKUP. A directory with only
					// properties.dat and a 200 KB file counts as empty. The special resource and
					// NGS name lists are not checked here.
					if (shouldSkipGeneralFile(files[i], false))
					{
						++skipCount;
					}
					else
					{
						for (int j = 0; j < FILES_TO_SKIP_BACKUP.length; ++j)
						{
							if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j]))
							{
								++skipCount;
								break;
							}
						}
					}
				}
				
				return (skipCount == files.length);
			}
		}
	}
 
	//Method for checking for files that shouldn't be automatically backed up or restored.
	private static boolean shouldSkipGeneralFile(File f, boolean debugPrint)
	{
		final String absp = f.getAbsolutePath();
		
		// Checked in order: size over FILE_BACKUP_SIZE_LIMIT, then a ".png" ending, then being a
		// directory. Any match returns true, and the order decides only which message is logged.
		if (f.length() > FILE_BACKUP_SIZE_LIMIT)
		{
			if (debugPrint)
			{
				Debug.log("Skipping large file(" + f.length() + " bytes): " + absp);
			}
		}
		else if (absp.endsWith(".png"))
		{
			if (debugPrint)
			{
				Debug.log("Skipping png file (only used by features like NetAlert): " + absp);
			}
		}
		else if (f.isDirectory())
		{
			if (debugPrint)
			{
				Debug.log("Skipping directory (we don't back up those): " + absp);
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	//Shows the backup disclosure once; backupnotify.dat records that it has been shown.
	public static void discloseDataBackupPolicy()
	{
		if (Settings.NO_SD_BACKUP)
		{
			return;
		}
		
		File f = new File(filePathWithEnder(GluUtil.getLocalSaveDirectory()) + "backupnotify.dat");
		
		// backupnotify.dat holding exactly one byte means the disclosure has been shown. If it is
		// missing or has any other size, the dialog shows again. The marker is written right after
		// the dialog opens, not when it is dismissed.
		if (!f.exists() || f.length() != 1)
		{
			GluUtil.openModalDialog(null,
				String.format(GluUtil.getString(R.string.IDS_BACKUP_DISCLOSURE), GluUtil.getString(R.string.app_name),
				GluUtil.getString(R.string.app_name), "/sdcard/glu/gunbroscn"), GluUtil.getString(R.string.IDS_OK));
			
			writeBackupNotifyFile();
		}
	}
	
	public static void notifyUserOfDataRestore()
	{
		if (Settings.NO_SD_BACKUP)
		{
			return;
		}
		
		GluUtil.openModalDialog(null,
			String.format(GluUtil.getString(R.string.IDS_RESTORE_OCCURED), GluUtil.getString(R.string.app_name)),
			GluUtil.getString(R.string.IDS_OK));
		
		// Also writes the marker, so after a restore the backup disclosure is not shown again.
		writeBackupNotifyFile();
	}
	
	private static void writeBackupNotifyFile()
	{
		File f = new File(filePathWithEnder(GluUtil.getLocalSaveDirectory()) + "backupnotify.dat");
		
		// Writes the one-byte marker only when it is missing or the wrong size, replacing anything
		// else that is there.
		if (!f.exists() || f.length() != 1)
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(f, false);
				fos.write(1);
				fos.close();
			}
			catch (Exception ex)
			{
				Debug.log("Cannot write the one byte file backupnotify.dat. That's not good.", ex);
			}
		}
	}
	
	public static boolean shouldUseDeviceMovieActivity()
	{
		return sm_shouldUseDMAActivity;
	}
	
	public static boolean shouldHideGameView()
	{
		return sm_shouldHideGameView;
	}
	
	public static boolean shouldShrinkGameView()
	{
		return sm_shouldShrinkGameView;
	}
	
	public static boolean canVideoViewHaveNegativeCoordinates()
	{
		return sm_canVideoViewHaveNegativeCoordinates;
	}
	
	public static boolean canVideoViewBeLargerThanScreen()
	{
		return sm_canVideoViewBeLargerThanScreen;
	}
	
	public static boolean canVideoViewSizeBeSlightlyInaccurate()
	{
		return sm_canVideoViewSizeBeSlightlyInaccurate;
	}
	
	public static boolean canPlayVideo()
	{
		return sm_canPlayVideo;
	}
	
	public static void determineVideoPlaybackSettings(int platform, String deviceModel)
	{
		// The device model is checked for three substrings with indexOf. Only the first match
		// changes a flag below.
		final boolean isVerizonSamsungFascinate = (deviceModel.indexOf("SCH-I500") != -1);
		final boolean isAtTMobileGalaxyS = (deviceModel.indexOf("SGH-I897") != -1);
		final boolean isSprintSamsungEpic4G = (deviceModel.indexOf("SCH-I800") != -1);
		
		// These two flags are set the same way on every platform and device.
		sm_canVideoViewHaveNegativeCoordinates = true;
		sm_canVideoViewBeLargerThanScreen = false;
		
		if (isVerizonSamsungFascinate)
		{
			sm_canVideoViewSizeBeSlightlyInaccurate = false;
		}
		else
		{
			sm_canVideoViewSizeBeSlightlyInaccurate = true;
		}
		
		// Example: ANDROID_OS_2_0_1 (6) sets the DMA flag, while ANDROID_OS_2_1 (7) and higher
		// clear it.
		if (platform < ANDROID_OS_2_1)
		{
			sm_shouldUseDMAActivity = true;
		}
		else
		{
			sm_shouldUseDMAActivity = false;
		}
		
		// The two branches cover every platform value, so both flags are always set. At 7 or below
		// the game view is shrunk and kept visible. At 8 and above it is hidden and not shrunk.
		if (platform <= ANDROID_OS_2_1)
		{
			sm_shouldHideGameView = false;
			sm_shouldShrinkGameView = true;
		}
		else if (platform >= ANDROID_OS_2_2)
		{
			if (platform >= ANDROID_OS_2_3)
			{
				Debug.log("*** WARNING: Video playback behavior not verified on Android 2.3 and above. Defaulting to Android 2.2 behavior. Please test thoroughly.");
			}
			
			sm_shouldHideGameView = true;
			sm_shouldShrinkGameView = false;
		}
	}
	
	//Copies the video file to the SD card video file, replacing any existing copy.
	//Returns true on success, false on fail.
	public static boolean copyVideoToSDCard(File originalFile)
	{
		Debug.log("Attempting to play local file video... " + originalFile);
		// The result of prepareSDCard is not checked. A missing SD directory, through
		// getSDVideoFile, or a missing source file returns false before anything is copied.
		prepareSDCard();
		File sdFile = getSDVideoFile();
		
		if (sdFile == null)
		{
			return false;
		}
				
		if (!originalFile.exists())
		{
			return false;
		}
		
		if (sdFile.exists())
		{
			// Any old copy is deleted first, and copyFile's size check decides the result.
			sdFile.delete();
		}
		
		return copyFile(originalFile, sdFile);
	}

	//Returns null if the SD card directory is not present.
	public static File getSDVideoFile()
	{
		File sdDir = getSDCardDir();
		
		if (sdDir == null)
		{
			return null;
		}
		
		// Builds the fixed video file name inside whichever SD directory getSDCardDir found.
		return new File(filePathWithEnder(sdDir.getAbsolutePath()) + SD_CARD_VIDEO_FILENAME);
	}
	
	public static MotionEvent createFakeMotionEvent(int action, int x, int y)
	{
		// Uses MotionEvent.obtain(downTime, eventTime, action, x, y, metaState). downTime is the
		// constant 20, eventTime is the current wall-clock time in milliseconds, and no meta keys
		// are set.
		return MotionEvent.obtain(20, System.currentTimeMillis(), action, x, y, 0);		
	}
}
