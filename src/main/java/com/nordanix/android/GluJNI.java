/*
 * Declares the native entry points the Java layer uses to drive the game's native library,
 * covering input, ticking, audio, system events, Facebook, IAP, checksum and setup. It also adds a
 * few Java wrappers that turn Strings into byte arrays with GluUtil, or fill in default arguments,
 * before calling the native method. The integer constants are codes passed as the code or event
 * argument of these calls.
 */
package com.nordanix.android;

import java.io.FileDescriptor;

public class GluJNI {

	public static final int NATIVE_SYSTEM_EVENT_NOTIFY_DESTROYED = 1;
	public static final int NATIVE_SYSTEM_EVENT_QUEUE_DESTROY = 2;
	public static final int NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK = 3;
	public static final int NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK = 4;
	public static final int NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME = 5;
	public static final int NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD = 6;
	public static final int NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD = 7;
	public static final int NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE = 8;
	public static final int NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT = 9;
	public static final int NATIVE_SYSTEM_EVENT_UPGRADE = 10;
	public static final int NATIVE_SYSTEM_EVENT_MORE_GAMES = 11;
	public static final int NATIVE_SYSTEM_EVENT_OPEN_URL = 12;
	public static final int NATIVE_SYSTEM_EVENT_GET_TIME_SECONDS = 13;
	public static final int NATIVE_SYSTEM_EVENT_SET_IN_GAME_STATUS = 14;
	public static final int NATIVE_SYSTEM_EVENT_FORCED_UPGRADE = 15;
	
	public static final int SYSTEM_EVENT_SUSPEND = 1;
	public static final int SYSTEM_EVENT_RESUME = 2;
	public static final int SYSTEM_EVENT_DESTROY = 3;
	public static final int SYSTEM_EVENT_GL_TEXTURES_LOST = 4;
	public static final int SYSTEM_EVENT_IAP_RESUME = 5;
	public static final int SYSTEM_EVENT_DIMENSIONS_CHANGED = 6;
	public static final int SYSTEM_EVENT_CHECKSUM = 7;
	public static final int SYSTEM_EVENT_INGAME_PAUSE = 8;
	public static final int SYSTEM_EVENT_SAVE_IMMEDIATELY = 9;
	
	/**
	 * Each value spells the per-channel bit counts of its color format, so 565 means 5, 6 and 5
	 * bits.
	 */
	public static final int COLOR_RGB444 = 444;
	public static final int COLOR_RGB565 = 565;
	public static final int COLOR_RGB888 = 888;

	public static native void tickAndDraw(int deltaMS, int glRender);
	public static native void requestAudioData();

	public static native void updateTime(int time);
	public static native int systemEvent(int code, int extraData, byte[] extraDataBuf);
	
	/**
	 * Passes 0 as the extra data and no buffer.
	 */
	public static int systemEvent(int code)
	{
		return systemEvent(code, 0, null);
	}
	
	public static native void setAdDimensions(int leftAdWidth, int rightAdWidth,
			int topAdHeight, int bottomAdHeight,
			int adWidth, int adHeight);    

	public static native void keyPressed(int code);
	public static native void keyReleased(int code);

	public static native void pointerPressed(int pointerID, int x, int y);
	public static native void pointerDragged(int pointerID, int x, int y);
	public static native void pointerReleased(int pointerID, int x, int y);
	
	public static native int initJNILink(byte[] libraryPath, int jidlen);
	public static native int initNativeLibrary(int screenWidthPixels, int screenHeightPixels, int audioNotificationPeriod,
			byte[] localeNativeBA,
			byte[] languageNativeBA,
			byte[] deviceIDNativeBA,
			byte[] versionMajorNativeBA,
			byte[] versionMinorNativeBA,
			byte[] versionMicroNativeBA,
			byte[] platformVersionNativeBA,
			byte[] timezoneNativeBA,
			byte[] deviceModelNativeBA,
			byte[] packageNameNativeBA,
			byte[] countryCodeNativeBA);
	public static native int initInternalResFile(FileDescriptor fd,
			byte[] path, int len,
			int fileOffsetFromFD);
	/**
	 * Sends no friend array; GluFBConnect calls the four-argument form directly when it reports a
	 * friend list.
	 */
	public static void javaToNativeFacebook(int event, int intData, byte[] stringData)
	{
		javaToNativeFacebook(event, intData, stringData, null);
	}
	/**
	 * friendsInfo holds uid and name pairs side by side, as GluFBConnect.loadFriends builds them.
	 */
	public static native void javaToNativeFacebook(int event, int intData, byte[] stringData, char[][] friendsInfo);
	
	public static native void initGLAttributes(int colorFormat, int glGreensize,
			int glBluesize, int depthSize, int stencilSize);
	public static native void initResPaths(byte[] gamePath, byte[] savePath);
	public static int initResFileJ()
	{
		// The game path is a fixed absolute path, while the save path comes from the local save
		// directory run through filePathNoEnder.
		String gamePath = "/sdcard/glu/gunbroscn";
		String savePath = GluUtil.filePathNoEnder(GluUtil.getLocalSaveDirectory());
		
		initResPaths(GluUtil.stringToNativeByteArray(gamePath),
				GluUtil.stringToNativeByteArray(savePath));
		
		// Always returns 0, whatever initResPaths does.
		return 0;
	}
	public static native long nativeChecksum(byte[] fileName, int fileNameLen, int fileSize, int start, int end);
	public static long nativeChecksumJ(String fileName, int fileSize, int start, int end)
	{
		// The byte array length is passed separately as fileNameLen, so the native side is given
		// the converted length, not the String length.
		byte[] fileNameBA = GluUtil.charArrayToByteArray(fileName.toCharArray());
		
		return nativeChecksum(fileNameBA, fileNameBA.length, fileSize, start, end);
	}
	
	public static native void gnsCallbackEvent(int code, int extraData, byte[] stringData);

	public static native int iapCallbackEvent(int code, int extraData, byte[] errorStringBuf);

	public static int iapCallbackEventS(int code, int extraData, String str)
	{
	     // Unlike nativeChecksumJ, this uses the two-argument charArrayToByteArray form with true;
	     // a null str throws before the native call.
	     return iapCallbackEvent(code, extraData, GluUtil.charArrayToByteArray(str.toCharArray(), true));
	}
	
	

	public static native void setJavaGeneratedConstants(int adsEnabled, int java2dAlphaSetClear,
			int lowEndBuild,
			int buildVariant,
			int keyboardSupported,
			int accelerometerSupported,
			int gyroscopeSupported,
			int multiTouchSupported,
			int multiTouchBroken,
			int noIAP,
			int lowHeapVGA,
			int onlinePlayDisabled);
}
