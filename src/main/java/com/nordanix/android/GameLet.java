/*
 * Runs a native game inside one Android activity, from start-up through resource download and play
 * to shutdown. onCreate gathers device data, reads the properties file and shows a throwaway GL
 * view. That view's onSurfaceCreated detects texture compression, picks the build variant and
 * posts a message. The handler then links the native library, passes build constants to it and
 * shows the resource download view; a later START_GAME message installs the game layout. View and
 * dialog work goes through m_viewManipulationHandler, while the static instance and the destroy
 * and suspend flags are shared with other classes and gate calls into native code.
 */
package com.nordanix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameLet extends Activity implements SensorEventListener,
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	public static final boolean USE_ACCELEROMETER = false;
	public static final boolean USE_GYROSCOPE = false;
	public static final boolean ONLY_PROCESS_MENU_AND_BACK_KEYS = false;
	public static final boolean AUTOROTATE_TO_MATCH_USER_ORIENTATION = false;
	public static final boolean VARIABLE_SECONDARY_RESOURCE_SIZES = false;

	public static final boolean NO_PRIMARY_RESOURCE = true;
	public static final boolean NO_SEPARATE_MUSIC_CONTROLS = true;
	public static final boolean OVERRIDE_OEM_VOLUME = false;
	
	// Properties read from the native properties file
	public Hashtable<String, String> m_nativeProperties = null;
	/**
	 * Both start at 1 rather than 0. onCreate overwrites them with the display size, and the dummy
	 * GL view's onSurfaceChanged overwrites them again with the surface size, but only when both
	 * sides are non-zero.
	 */
	public int m_screenWidth = 1;
	public int m_screenHeight = 1;
	
	public boolean m_gameIsFlipped = false;
	public boolean m_dmaVideoPending = false;
	public boolean m_isInGame = false;

	// Device information parameters grabbed at runtime
	public String m_locale = null;
	/**
	 * Filled by retrieveDeviceInformation. m_locale holds the lower-case ISO language code, except
	 * that Portuguese with country BR becomes "ptbr". m_language holds the language's display name
	 * and m_countryCode the raw country code.
	 */
	public String m_language = null;
	public String m_countryCode = null;
	public String m_deviceID = null;
	/**
	 * The three version parts default to 1, 0 and 0, and are replaced by the dot-separated tokens
	 * of GluUtil.grabVersionString when that string parses.
	 */
	public String m_versionMajor = null;
	public String m_versionMinor = null;
	public String m_versionMicro = null;
	public String m_platformVersion = null;
	public String m_platformVersionLongform = null;
	public String m_timezone = null;
	public String m_deviceModel = null;
	public String m_packageID = null;
	/**
	 * The SDK level as an int; m_platformVersion holds the same number as a decimal string.
	 */
	public int m_platformVersionI = 0;
	
	/**
	 * Minimum gap in milliseconds between closing one modal dialog and opening the next. The
	 * OPEN_MODAL_DIALOG branch of the handler sleeps off whatever part of the gap remains.
	 */
	public static final int DIALOG_LIMIT_TIMER = 1000;
	
	public static final int ORIENTATION_SWITCH_THRESHOLD = 3000;
	
	/**
	 * Expected size and checksum of the primary resource file. setBuildVariant may overwrite both,
	 * and setLibraryAndChecksum runs after it and overwrites them again when it chooses a variant
	 * library, so the last write is the one in force.
	 */
	public static long RES_FILE_SIZE_TO_USE = 59509L;
	public static long RES_FILE_CHECKSUM_TO_USE = 220303539L;
	public static final boolean QUIT_WHEN_TEXTURES_LOST = true;
	public static final boolean INTERNAL_WEB_VIEW_DRAW_ON_TOP = false; // Do NOT change value of this unless you REALLY know what you're doing!!!
	
	/**
	 * Replaced by setBuildVariant with the RESOURCE_FILENAME_ARRAY slot of the final variant, but
	 * only when GenSettings.SPECIAL_PRIMARY_CHECKSUMS is non-null.
	 */
	public static String RESOURCE_FILENAME = "gunbros.big"; 
	
	/**
	 * Starts as a bare file name. setLibraryAndChecksum may swap it for an entry of
	 * GenSettings.LIBRARY_ARRAY and then prefixes a directory path, so it is a full path only
	 * after that call; loadResourceMenu then hands it to initJNILink.
	 */
	public static String LIBRARY = "libgunbros.so";
	
	public static final String TEMP_FILENAME = "gunbros_temp";
	
	/**
	 * Property key that names the primary resource URL. setLibraryAndChecksum appends "-" and the
	 * library index to it, and setBuildVariant can replace it outright with a per-variant key.
	 */
	public static String RES_FILE_URL_KEY_TO_USE = "Glu-Res-File-URL"; 
	public static final boolean NO_SD_BACKUP = true;
	public static final String SDCARD_RESOURCE_FILE_LOCATION = "/sdcard/studio/gunbroscn";
	public static final String KEY_MORE_GAMES_URL = "Glu-Upsell-URL";
	public static final String KEY_NO_IAP = "Glu-No-IAP";
	public static final String KEY_IS_MARKET_BUILD = "Glu-Android-Market";
	public static final String KEY_UPSELL_ENABLED = "Glu-Upsell-Enabled";
	public static final String KEY_UPGRADE_URL = "Glu-Demo-URL";
	public static final String KEY_FORCED_UPGRADE_URL = "Glu-Forced-Upgrade-URL";
	public static final String KEY_RES_FILE_URL = "Glu-Res-File-URL";
	public static final String KEY_PREFIX_OPTIONAL_RES_FILE = "Glu-Optional-Res-File-";
	public static final String KEY_PREFIX_OPTIONAL_RES_SIZE = "Glu-Optional-Res-Size-";
	public static final String KEY_PREFIX_OPTIONAL_RES_URL = "Glu-Optional-Res-URL-";
	public static final int NUM_SPECIAL_RES_INDEX = 6;
	
	// lowend/multi build variant support
	public boolean m_supportsATITCCompression = false;
	/**
	 * Written on the GL thread by DummyGLView from the GL_EXTENSIONS string. They must be set
	 * before setBuildVariant and setLibraryAndChecksum read them.
	 */
	public boolean m_supportsDXTCCompression = false;
	public boolean m_supportsPVRTCCompression = false;
	public boolean m_lowEndBuild = false; // i.e. smaller screen side <= 320
	public int m_buildVariant = -1;
	/**
	 * Slots in GenSettings.LIBRARY_ARRAY, CHECKSUM_ARRAY and FILE_LENGTH_ARRAY. A slot is used
	 * only when LIBRARY_ARRAY is longer than its index.
	 */
	public static final int EXTENDED_LIBRARY_ATITC_INDEX = 0;
	public static final int EXTENDED_LIBRARY_LOWEND_INDEX = 1;
	
	/**
	 * Variant slots combine a screen-size base (0, 1 or 2) with a format offset: +3 for ATITC, +6
	 * for DXTC, +9 for PVRTC. That gives twelve slots, 0 to 11, which setBuildVariant uses to
	 * index GenSettings.NATIVE_BUILD_VARIANTS.
	 */
	public static final int SPECIAL_RES_INDEX_HVGA = 0;
	public static final int SPECIAL_RES_INDEX_WVGA = 1;
	public static final int SPECIAL_RES_INDEX_DVGA = 2;
	public static final int SPECIAL_RES_INDEX_HVGA_ATITC = 3;
	public static final int SPECIAL_RES_INDEX_WVGA_ATITC = 4;
	public static final int SPECIAL_RES_INDEX_DVGA_ATITC = 5;
	public static final int SPECIAL_RES_INDEX_HVGA_DXTC = 6;
	public static final int SPECIAL_RES_INDEX_WVGA_DXTC = 7;
	public static final int SPECIAL_RES_INDEX_DVGA_DXTC = 8;
	public static final int SPECIAL_RES_INDEX_HVGA_PVRTC = 9;
	public static final int SPECIAL_RES_INDEX_WVGA_PVRTC = 10;
	public static final int SPECIAL_RES_INDEX_DVGA_PVRTC = 11;
	
	public static String[] SPECIAL_RES_FILENAME_ARRAY = null; 
	/**
	 * One entry per variant slot above. setBuildVariant reads the entry named by the mapped native
	 * variant, not the raw slot.
	 */
	public static final String[] RESOURCE_FILENAME_ARRAY = new String[12];
	public static int[] SPECIAL_RES_FILESIZE_ARRAY = null;
	public static String KEY_SPECIAL_FILE_URL = null;

	public ResDownloadViewGroup initialMenuView = null;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	public static final int BOKU_ACTIVITY_REQUEST = 102;
	public static final int PAYPAL_ACTIVITY_REQUEST = 101;
	public static final int GLOBALNAV_ACTIVITY_REQUEST = 103;
	public static final boolean GLOBALNAV_USE_MARKET_LINK = true;
	public static final int DMA_ACTIVITY_REQUEST = 104;

	public static final String NATIVE_EVENTS_FILENAME = "events.dat";
	public static final String NATIVE_EVENTS_TEST_FILENAME = "events-test.dat";
	public static final String NATIVE_PROPERTIES_FILENAME = "properties.dat";
	public static final String BACKUP_NOTIFY_FILENAME = "backupnotify.dat";
	public static final String DOWNLOAD_STATUS_FILENAME = "dlstatus.dat";
	
	// defines for overlay handler
	public static final int HANDLER_MESSAGE_START_GAME = 1;
	/**
	 * Message codes for m_viewManipulationHandler. Each small public method below posts one as an
	 * empty message, so the view work runs on the handler's thread whichever thread calls the
	 * method.
	 */
	public static final int HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW = 2;
	public static final int HANDLER_MESSAGE_END_MOVIE_VIEW = 3;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGIN = 4;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGOUT = 5;
	public static final int HANDLER_MESSAGE_FACEBOOK_REQUEST_USER_INFO = 6;
	public static final int HANDLER_MESSAGE_FACEBOOK_SEND_FEED = 7;
	public static final int HANDLER_MESSAGE_FACEBOOK_SEND_INVITE = 8;
	public static final int HANDLER_MESSAGE_IAP_OPEN_DIALOG = 9;
	public static final int HANDLER_MESSAGE_IAP_DISMISS_DIALOG = 10;
	public static final int HANDLER_MESSAGE_GNS_OPEN_DIALOG = 11;
	public static final int HANDLER_MESSAGE_GNS_CLOSE_DIALOG = 12;
	public static final int HANDLER_MESSAGE_OPEN_RES_VIEW = 13;
	public static final int HANDLER_MESSAGE_OPEN_MODAL_DIALOG = 14;
	public static final int HANDLER_MESSAGE_CLOSE_MODAL_DIALOG = 15;
	public static final int HANDLER_MESSAGE_REQUEST_AIRMAIL = 16;
	public static final int HANDLER_MESSAGE_TAPJOY_INIT = 17;
	public static final int HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS = 18;
	public static final int HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS = 19;
	
	/**
	 * we need to set the library and checksum near the start of the app,
	 * but there is a lot of other setup required before we know
	 * which library we're going to be loading
	 */
	public static final void setLibraryAndChecksum(){
		// Needs instance non-null, m_lowEndBuild already set by determineLowEndBuild and the
		// compression flags set by DummyGLView; secondRoundCreate calls it. ATITC support outranks
		// a low-end screen. When neither applies, or LIBRARY_ARRAY is null, the library name is
		// kept and only the path prefix below is added.
		if(GenSettings.LIBRARY_ARRAY != null){
			int libraryChoiceIndex = -1;
			
			if(instance.m_supportsATITCCompression && GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_ATITC_INDEX){
				Debug.log("Loading library: ATITC supported.");
				libraryChoiceIndex = EXTENDED_LIBRARY_ATITC_INDEX;
			}
			else if(instance.m_lowEndBuild && GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_LOWEND_INDEX){
				Debug.log("Loading library: HVGA");
				libraryChoiceIndex = EXTENDED_LIBRARY_LOWEND_INDEX;
			}
			else{
				Debug.log("Loading default library.");
			}
			
			if(libraryChoiceIndex != -1){ // if using a differently-compiled native library... apply appropriate checksum from GenSettings
				LIBRARY = new String(GenSettings.LIBRARY_ARRAY[libraryChoiceIndex]);
				// Example: picking slot 0 turns the base key into the same key followed by "-0",
				// and takes checksum and length from slot 0 of the matching GenSettings arrays.
				RES_FILE_URL_KEY_TO_USE = RES_FILE_URL_KEY_TO_USE + "-" + libraryChoiceIndex;
				RES_FILE_CHECKSUM_TO_USE = GenSettings.CHECKSUM_ARRAY[libraryChoiceIndex];
				RES_FILE_SIZE_TO_USE = GenSettings.FILE_LENGTH_ARRAY[libraryChoiceIndex];
			}
		}
		
		// The directory is the cache directory path with "/cache" replaced by "/lib". A cache
		// directory ending in "/cache" therefore yields its sibling lib directory, and the library
		// file name is appended to it.
		LIBRARY = GluUtil.replaceAllNotRegex(GluUtil.filePathWithEnder(instance.getCacheDir().getAbsolutePath()), "/cache", "/lib") + LIBRARY;
	}
	
	// Load the JNI bridge library as soon as the class is initialized
	static{
		// A failure here surfaces as an UnsatisfiedLinkError during class initialization, so the
		// activity cannot be created at all.
		System.loadLibrary("glujni");
	}
	
// ************************************************************************************
// ************************************************************************************
// ************************************* GENERAL STUFF ********************************
// ************************************************************************************
	
	public void determineLowEndBuild(){
		
		// The result is true only when GenSettings provides a low-end library slot and the shorter
		// screen side is at most 320. For example, 320x480 gives true and 480x800 gives false.
		// onCreate calls this before setLibraryAndChecksum reads the flag.
		if(GenSettings.LIBRARY_ARRAY == null){
			m_lowEndBuild = false;
		}
		else if(GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_LOWEND_INDEX){
			int screenMinDimension = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
			m_lowEndBuild = (screenMinDimension <= 320);
		}
		else{
			m_lowEndBuild = false;
		}
	}

	/**
	 * strictly a function for setting the build variant index, which is used in JNI
	 * to tell the simulation which settings and resources to use.
	 * 
	 * support the eventuality of multiple compression formats.
	 */
	public void setBuildVariant(){

		// Base slot from the shorter screen side: above 480 gives DVGA (2), 321 to 480 gives WVGA
		// (1), and 320 or less gives HVGA (0). For example, 480x854 has a shorter side of 480 and
		// gets WVGA.
		int screenMinDimension = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
		
		if(screenMinDimension > 480){
			m_buildVariant = SPECIAL_RES_INDEX_DVGA;
		}
		else if(screenMinDimension > 320){
			m_buildVariant = SPECIAL_RES_INDEX_WVGA;
		}
		else{
			m_buildVariant = SPECIAL_RES_INDEX_HVGA;
		}
		
		boolean setCompressedResource = false;
		
		// priority is: ATITC -> DXTC -> PVRTC
    	if(m_supportsATITCCompression){
    		// At most one compressed format is kept, tried in the order ATITC, then DXTC, then
    		// PVRTC. Each try adds its offset and backs it out when the table entry at that slot
    		// is below the offset, meaning the entry points back to an uncompressed slot. Example:
    		// WVGA with ATITC tries slot 4; if table[4] is 1 it falls back to 1, and DXTC is tried
    		// at slot 7.
    		m_buildVariant += 3;
    		if(GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 3){ // fall back if we have no data entry
    			m_buildVariant -= 3;
    		}
    		else{
	    		setCompressedResource = true;
    		}
    	}
    	if(!setCompressedResource && m_supportsDXTCCompression){
    		m_buildVariant += 6;
    		if(GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 6){ // fall back if we have no data entry
    			m_buildVariant -= 6;
    		}
    		else{
	    		setCompressedResource = true;
    		}
    	}
    	if(!setCompressedResource && m_supportsPVRTCCompression){
    		m_buildVariant += 9;
    		if(GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 9){ // fall back if we have no data entry
    			m_buildVariant -= 9;
    		}
    	}
		//now get native build variant (which resource size to load)
    	m_buildVariant = GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant];
		
		// By now m_buildVariant holds the table's mapped value, not the slot. That mapped value
		// indexes the arrays below and is later sent to native by loadResourceMenu.
		if(GenSettings.SPECIAL_PRIMARY_CHECKSUMS != null){ // if using a different primary resource based on texture size... apply pointer to the right checksum, length, and url key
			RESOURCE_FILENAME = RESOURCE_FILENAME_ARRAY[m_buildVariant];
			RES_FILE_CHECKSUM_TO_USE = GenSettings.SPECIAL_PRIMARY_CHECKSUMS[m_buildVariant];
			RES_FILE_SIZE_TO_USE = GenSettings.SPECIAL_PRIMARY_LENGTHS[m_buildVariant];
			RES_FILE_URL_KEY_TO_USE = GenSettings.SPECIAL_PRIMARY_URL_KEYS[m_buildVariant];
		}
		// Secondary resource names, sizes and URL key follow the same mapped variant.
		// KEY_SPECIAL_FILE_URL stays null when GenSettings has no secondary arrays.
		if(GenSettings.SPECIAL_RES_FILENAME_ARRAY != null){ 
			KEY_SPECIAL_FILE_URL = GenSettings.SPECIAL_FILE_URL_KEYS[m_buildVariant];
			Debug.log("Special file URL for this device: " + KEY_SPECIAL_FILE_URL);
			SPECIAL_RES_FILENAME_ARRAY = GenSettings.SPECIAL_RES_FILENAME_ARRAY[m_buildVariant]; // if using a different secondary resource based on texture size... apply pointer to the right url key and checksum
			SPECIAL_RES_FILESIZE_ARRAY = GenSettings.SPECIAL_RES_FILESIZE_ARRAY[m_buildVariant];
		}
		
	}
	
	// Moves save files from the old save directory to the current one
	public void fixDirectoryPaths() {
		// The new directory is only checked here, not created, so nothing moves unless it already
		// exists. Subdirectories are skipped, and files ending in ".big" are deleted instead of
		// copied. Other files are copied under their relative name, and the original is deleted
		// only when the copy reports success, so a failed copy leaves it in the old place.
		File oldDir = new File(GluUtil.getOldLocalSaveDirectory());
		File newDir = new File(GluUtil.getLocalSaveDirectory());
		
		Debug.log("Save dir: " + GluUtil.getLocalSaveDirectory());
		if(!newDir.exists()){
			Debug.log("Serious error: Cannot create a local save directory!");
		}
		else{
			File[] saveFiles = oldDir.listFiles();
			if(saveFiles.length > 0){
				Debug.log("Old location for save files found. Moving...");
			}
			
			for(int i=0;i<saveFiles.length;i++){
				if(!saveFiles[i].isDirectory()){
					if(saveFiles[i].getAbsolutePath().endsWith(".big")){
						saveFiles[i].delete();
					}
					else{
						String relativeFilename = GluUtil.getRelativeFilename(saveFiles[i].getAbsolutePath());
						if(GluUtil.copyFile(saveFiles[i], new File(GluUtil.filePathWithEnder(GluUtil.getLocalSaveDirectory()) + relativeFilename))){
							saveFiles[i].delete();
						}
						else{
							Debug.log(relativeFilename + " copy failed somehow...");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called once from onCreate, before the fields it fills are read elsewhere.
	 */
	public void retrieveDeviceInformation() {
		String locale = Locale.getDefault().getLanguage().toLowerCase();
		// Portuguese with any other country stays "pt".
		if (locale.equals("pt") && Locale.getDefault().getCountry().toLowerCase().equals("br")) {
			locale = "ptbr";
		}
		Debug.log("Locale found: " + locale + "   country=" + Locale.getDefault().getCountry());
		m_locale = locale;
		m_language = Locale.getDefault().getDisplayLanguage();
		m_countryCode = Locale.getDefault().getCountry();

		// Device UID
		m_deviceID = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// ANDROID_ID can come back null; substituting "unknown" keeps m_deviceID non-null after
		// this method.
		if(m_deviceID == null)
				m_deviceID = "unknown";
		Debug.log("UDID: " + m_deviceID);

		m_versionMajor = "1";
		m_versionMinor = "0";
		m_versionMicro = "0";
		try{
			String version = GluUtil.grabVersionString();
			Debug.log("Filtered version string: " + version);
			// Example: "2.1.4" gives 2, 1 and 4. With fewer than three tokens, elementAt throws
			// after the earlier parts are assigned, so "2.1" ends up as 2.1.0 and the warning is
			// logged.
			Vector<String> versionTokens = GluUtil.simpleTokenizer(version,".");
			m_versionMajor = versionTokens.elementAt(0);
			m_versionMinor = versionTokens.elementAt(1);
			m_versionMicro = versionTokens.elementAt(2);
			Debug.log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
		}
		catch (Exception e) {
			Debug.log("Warning: Version string unexpected format. Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
		}

		Debug.log("Platform version codename: " + android.os.Build.VERSION.CODENAME);
		Debug.log("Platform version incremental: " + android.os.Build.VERSION.INCREMENTAL);
		Debug.log("Platform version release: " + android.os.Build.VERSION.RELEASE);
		Debug.log("Platform model: " + android.os.Build.MODEL);
		Debug.log("Platform version SDK: " + android.os.Build.VERSION.SDK);
		Debug.log("Platform version SDK (int): " + android.os.Build.VERSION.SDK_INT);
		m_platformVersion = Build.VERSION.SDK_INT + ""; // Yes, this variable is a string
		m_platformVersionI = Build.VERSION.SDK_INT; // Here it is an integer
		m_platformVersionLongform = android.os.Build.VERSION.RELEASE;
		
		// Device timezone
		TimeZone tz = TimeZone.getDefault();
		// The time zone ID and the model both pass through GluUtil.safeStringTruncate, with limits
		// of 99 and 49.
		m_timezone = GluUtil.safeStringTruncate(tz.getID(), 99);
		Debug.log("Time zone is: " + m_timezone);

		m_deviceModel = GluUtil.safeStringTruncate(Build.MODEL, 49);
		Debug.log("Passing as device model: " + m_deviceModel);
		// Device.setupDeviceSpec runs before determineVideoPlaybackSettings, which also takes the
		// truncated model.
		Device.setupDeviceSpec(m_deviceModel);

		// Bundle ID (package)
		m_packageID = this.getPackageName();
		
		// Video playback settings depend on platform version and device model
		GluUtil.determineVideoPlaybackSettings(m_platformVersionI,
				m_deviceModel);
		
		// Let's print out a dump of the system properties, just as debugger info
		Debug.log("Printing out system properties, k=v pairs...");
		// Property names are gathered into a vector first and then logged as key=value pairs; a
		// missing value prints as "null".
		Properties props = System.getProperties();
		Enumeration keyEnumeration = props.propertyNames();
		Vector<String> keys = new Vector<String>();
		while(keyEnumeration.hasMoreElements()){
			keys.addElement((String)keyEnumeration.nextElement());
		}
		
		for(int i=0;i<keys.size();i++){
			Debug.log(keys.elementAt(i) + "=" + props.getProperty(keys.elementAt(i), "null"));
		}
	}
	
	/**
	 * destroySingletons runs before instance is assigned because it ends by clearing instance;
	 * swapping the two lines would leave instance null. Setting m_lastDialogCloseAt to now means a
	 * dialog requested within DIALOG_LIMIT_TIMER of launch waits for the remainder.
	 */
	@Override	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Clear any singletons left over from a previous activity instance
		destroySingletons();
		instance = this;
		Debug.log("~~ onCreate");
		m_lastDialogCloseAt = System.currentTimeMillis();

		Display display = getWindow().getWindowManager()
				.getDefaultDisplay();
		m_screenWidth = display.getWidth();
		m_screenHeight = display.getHeight();
		
		// A GluPush object is built only when none exists, but init is called either way.
		if (GluPush.instance == null) {
			new GluPush();
		}
		GluPush.instance.init();

		fixDirectoryPaths();
		retrieveDeviceInformation();
		GluUtil.createRandomizer();
		
		// hide the title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Copy properties.dat to native directory here...
		GluUtil.copyPropertiesFileToNative();
		m_nativeProperties = GluUtil.getNativeProperties();

		Settings.determineSettingsFromPropertiesFile();
		IAP.createIAPInstance();
		new GluFBConnect();
		new GluWebIAP();
		
		// Must run before setLibraryAndChecksum, which reads m_lowEndBuild later in start-up.
		determineLowEndBuild();
		
		GluAds.initializeInstance();
		
		// Build the global nav events array
		GlobalNavActivity.createEventsArray();
		
		m_multiTouchSupported = GluUtil.determineMultiTouchPossible();
		
		// A missing properties file aborts creation here, before any content view is set.
		if (m_nativeProperties == null) {
			throw new RuntimeException("No properties file!");
		}
		
		// This is the first setContentView, so it must stay after requestWindowFeature above.
		// Start-up continues on the GL thread in DummyGLView's onSurfaceCreated.
		loadDummyView();
	}
	
	/**
	 * Called from loadResourceMenu once the build variant is known. setLibraryAndChecksum has to
	 * come before initJNILink there, because LIBRARY becomes a full path only in that call. The
	 * user is told either about restored data or about the backup policy, never both.
	 */
	public void secondRoundCreate(){
		Debug.log("~~ secondRoundCreate()");
		
		setLibraryAndChecksum();

		new GluDownloadResMgr();

		if (GluUtil.restoreFilesFromSDCard()) {
			GluUtil.notifyUserOfDataRestore();
		}
		else {
			GluUtil.discloseDataBackupPolicy();
		}

	}

	/**
	 * Both toggles reach GluCanvasOverlayGroup.instance, so they only work once loadGame has built
	 * the game layout.
	 */
	public void openWebView() {
		GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW, true);
	}

	public void closeWebView() {
		GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW, false);
	}

	/**
	 * startGame only queues a message; loadGame runs later on the handler's thread.
	 */
	public void startGame() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_START_GAME);
	}

	public void switchToMovieView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW);
	}

	public void endMovieView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_END_MOVIE_VIEW);
	}
	
	public void openIAPDialog(){
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_IAP_OPEN_DIALOG);
	}
	
	public void closeIAPDialog(){
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_IAP_DISMISS_DIALOG);
	}
	
	public void openGNSDialog(){
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_OPEN_DIALOG);
	}
	
	public void closeGNSDialog(){
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_CLOSE_DIALOG);
	}
	
	/**
	 * Called from the GL thread in onSurfaceCreated. Below API level 8 the dummy GL view is paused
	 * before the resource view replaces it.
	 */
	public void handlerSwitchToResView(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){ // pause the dummy GL view on older platforms
			dummyView.onPause();
		}
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_RES_VIEW);
	}
	
// PROGRESS BAR AND LIMIT MODAL DIALOG BOX  --------------------------------------------------------------

	// NOTE: You must use the Handler for all View manipulation (i.e. for Dialog boxing)
	public void handlerOpenModalDialog() {
		// Open requests are dropped once either destroy flag is set; close requests are always
		// posted.
		if(!destroyedFromNative && !destroyedFromAndroid){
			m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_MODAL_DIALOG);
		}
	}

	public void handlerCloseModalDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_CLOSE_MODAL_DIALOG);
	}
	
	public void handlerRequestAirmail() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_REQUEST_AIRMAIL);
	}

    public void handlerInitTapjoyUserData() {
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_TAPJOY_INIT);
    }

    public void handlerDisplayTapjoyInterface() {
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS);
    }

    public void handlerShowTapjoyIAPInterface() {
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS);
    }

	/**
	 * Stores the close time that the handler's open-dialog debouncer measures against.
	 */
	public void handleModalDialogClosed() {
		m_lastDialogCloseAt = System.currentTimeMillis();
	}

	/**
	 * Because the dialog is built cancelable with this activity as its cancel listener, a cancel
	 * counts as a close for the debouncer.
	 */
	public void onCancel(DialogInterface dialog) {
		handleModalDialogClosed();
	}

	/**
	 * m_dialogCallback is invoked with a null receiver and the pressed button constant, so only a
	 * static method taking an int can succeed. When no callback is set or invoke throws, this
	 * method records the close time and dismisses the dialog itself; on success it does neither.
	 */
	public void onClick(DialogInterface dialog, int which) {
		boolean fail = true;
		if (m_dialogCallback != null) {
			try {
				m_dialogCallback.invoke(null, which);
				fail = false;
			} catch (Exception ex) {
				Debug.log("Error: Exception with the modal dialog callback.", ex);
			}
		}
		if (fail) {
			Debug.log("No callback provided (or usable) for this dialog. This onClick action will close the dialog.");
			handleModalDialogClosed();
			m_modalDialog.dismiss();
		}
	}

// -------------------------------------------------------------------------------

	@Override
	public void onStart(){
		// IAP and GluAds get their start hooks after the platform's onStart.
		Debug.log("~~ onStart");
		super.onStart();
		IAP.onAppStart();
		GluAds.onAppStart();
	}

	/*
	 * This is a special case that can enable/disable the wakelock
	 * based on native code preferences.
	 */
	public void gameDisabledWakeLock(){
		// m_wakeLockDisabledByGame starts true, so no wake lock is held until native calls
		// gameEnabledWakeLock. After that call, onResume acquires the lock and onPause releases
		// it.
		m_wakeLockDisabledByGame = true;
		releaseWakeLock();
	}
	
	public void gameEnabledWakeLock(){
		m_wakeLockDisabledByGame = false;
		acquireWakeLock();
	}

	/**
	 * Nulling the field makes a second release a no-op and lets acquireWakeLock create a fresh
	 * lock.
	 */
	public void releaseWakeLock(){
		if (m_wakeLock != null) {
			m_wakeLock.release();
			m_wakeLock = null;
		}
	}
	
	public void acquireWakeLock(){
		if (m_wakeLock == null && !m_wakeLockDisabledByGame) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while the lock is
			// held.
			m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GameWakeLock");
			m_wakeLock.acquire();
		}
	}
	
	public void releaseSystemServices(){
		releaseWakeLock();
	}
	
	public void registerSystemServices(){
		acquireWakeLock();
	}
	
	/**
	 * The wake lock is released before anything else. The native work runs only when native is
	 * ready and not already suspended, so a repeated onPause does no more than release the lock.
	 */
	@Override
	public void onPause() {
		Debug.log("~~ onPause");
		super.onPause();

		releaseSystemServices();
		
		m_appPaused = true;

		if (!nativeNotReady() && !m_nativeSuspended) {
			// The check and the choice are made while holding the renderer's
			// SPECIAL_INTERRUPT_HANDLING_LOCK. If the draw thread is inside native code, the save
			// event is sent now; otherwise the renderer is flagged to save after its next tick.
			synchronized (GameRenderer.instance.SPECIAL_INTERRUPT_HANDLING_LOCK) {
				if (GameRenderer.instance.m_drawThreadInNative){
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SAVE_IMMEDIATELY);
				}
				else{
					GameRenderer.instance.m_immediateSaveAfterTick = true;
				}
			}

			DeviceSound.instance.pauseMP3();
			
			GluUtil.hideKeyboard();

			if (GluView.instance != null) {
				GluView.instance.onPause();
			}

			// The flag is set before SUSPEND is sent. onResume resumes native only when this flag
			// is set.
			m_nativeSuspended = true;
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SUSPEND);
		}
	}

	@Override
	public void onResume() {

		Debug.log("~~ onResume");
		super.onResume();
		registerSystemServices();

		m_appPaused = false;

		// Mirrors onPause. If onPause skipped suspension, for example before JNI was initialized,
		// nothing is resumed here.
		if (!nativeNotReady() && m_nativeSuspended) {
			DeviceSound.instance.resumeMP3();

			if (GluView.instance != null) {
				GluView.instance.onResume();
			}

			m_nativeSuspended = false;
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_RESUME);
		}
	}

	@Override
	public void onDestroy(){
		Debug.log("~~ onDestroy");
		Debug.log("Deleting cache files. (i.e. web history)");
		// The cache directory is removed first. LIBRARY was derived from its path but points into
		// the sibling lib directory, not into the cache.
		GluUtil.rmrf(this.getCacheDir());
		releaseSystemServices();
 
		// The download manager's state is saved before native shutdown begins.
		if(GluDownloadResMgr.instance != null){
			GluDownloadResMgr.instance.saveFile();
		}
		// destroyedFromAndroid is set first, so nativeNotReady turns true and sensor and dialog
		// requests stop reaching native. The loop waits in 10 ms steps until any save that onPause
		// deferred to the renderer has run; a suspended game's renderer is paused and ticks no more,
		// so then it does not wait. Only then are events 9 and 3 sent.
		if (instance.m_JNIinit && !destroyedFromNative && !destroyedFromAndroid) {
			destroyedFromAndroid = true;
			
			while(GameRenderer.instance.m_immediateSaveAfterTick == true && !m_nativeSuspended){ // wait until the pending save has run
				GluUtil.sleep(10);
			}
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SAVE_IMMEDIATELY);
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY);
		}
		// Backup and singleton teardown follow the native shutdown. destroySingletons also clears
		// the static instance, so instance cannot be used after that call.
		GluUtil.backupSaveFilesToSDCard();
		GluUtil.hideKeyboard();
		destroySingletons();
		super.onDestroy();
	}

	
	/**
	 * Clears the static singletons so that a new activity instance cannot reach objects left over
	 * from an old one. It runs at the start of onCreate and near the end of onDestroy.
	 */
	public void destroySingletons(){
		ResFileDownloadView.instance = null;
		ResDownloadViewGroup.instance = null;
		GameRenderer.instance = null;
		GluVideoView.instance = null;
		GluView.instance = null;
		GluWebView.instance = null;
		GluCanvasOverlayGroup.instance = null;
		GluAds.destroyInstance();
		
		DMAVideoView.instance = null;
		DeviceMovieActivity.instance = null;

		DeviceSound.instance = null;
	
		GluWebIAP.instance = null;
		GluFBConnect.instance = null;
		GNSWidgetCollection.instance = null;
		GlobalNav.instance = null;
		GluDownloadResMgr.instance = null;
		IAP.destroyIAPInstance();
		
		// our own instance is cleared last
		instance = null;
	}

	@Override
	public void onStop(){
		Debug.log("~~ onStop");
		super.onStop();
		// IAP and GluAds get their stop hooks after the platform's onStop.
		IAP.onAppStop();
		GluAds.onAppStop();
	}
	
	@Override
	public void onRestart() {
		Debug.log("~~ onRestart");
		super.onRestart();
	}

	/**
	 * Called when the accuracy of a sensor has changed.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes lead to no action in either branch.
		if(instance.nativeNotReady()){
			return;
		}
	}
	
	/**
	 * Called when sensor values have changed.
	 */
	public void onSensorChanged(SensorEvent event) {
		// Sensor data is dropped until JNI is initialized and after any destroy flag is set.
		if (instance.nativeNotReady()) {
			return;
		}

		int sensorType = event.sensor.getType();
		float[] values = event.values;
		
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// X and Z are scaled by the sensor's maximum range, falling back to standard gravity
			// (9.80665) when the range is zero or negative; Y is always scaled by gravity.
			// Example: readings (0, 9.80665, 0) give a Y of 1.0 before fixed-point conversion. X
			// and Z are negated.
			float maxRange = event.sensor.getMaximumRange();
			if(maxRange <= 0.0){
				maxRange = SensorManager.GRAVITY_EARTH;
			}
			
			int nativeX = GluUtil.floatToFixed(-values[0] / maxRange);
			int nativeY = GluUtil.floatToFixed(values[1]/ SensorManager.GRAVITY_EARTH);
			int nativeZ = GluUtil.floatToFixed(-values[2] / maxRange);

			if(GluView.instance != null){
				GluView.instance.translateAccelerometerToTouch(nativeX, nativeY, nativeZ);
			}
		}
	}

	/**
	 * PAYPAL_ACTIVITY_REQUEST resumes IAP in native, while BOKU and GLOBALNAV codes are ignored.
	 * Any other code, including DMA_ACTIVITY_REQUEST, is passed to the Facebook authorizeCallback.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		Debug.log("onActivityResult(" + request + ", " + result + ", data)");

		if (request == BOKU_ACTIVITY_REQUEST) {
			// nothing to do here
		}
		else if (request == PAYPAL_ACTIVITY_REQUEST) {
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_IAP_RESUME);
		}
		else if (request == GLOBALNAV_ACTIVITY_REQUEST) {
			// nothing to do here
		}
		else {
			GluFBConnect.instance.m_facebook.authorizeCallback(request, result, data);
		}
	}

// LIFECYCLE
	public static GameLet instance = null;
	/**
	 * The handler is created during field initialization, so it is bound to the looper of the main
	 * thread, where Android constructs activities. Each code maps to one action, and codes with no
	 * branch are only logged.
	 */
	public Handler m_viewManipulationHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Debug.log("~~ handleMessage(" + what + ")");

			if (what == HANDLER_MESSAGE_START_GAME) {
				loadGame();
			} else if (what == HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW) {
				// The movie plays either in DeviceMovieActivity or inline in GluVideoView. Ending
				// a movie only tears down the inline case.
				if(GluUtil.shouldUseDeviceMovieActivity()){ // play the movie in its own activity
					Intent movieIntent = new Intent(instance, DeviceMovieActivity.class);
					instance.startActivityForResult(movieIntent, DMA_ACTIVITY_REQUEST);
				}
				else{
					GluVideoView.instance.initVideo();
				}
			} else if (what == HANDLER_MESSAGE_END_MOVIE_VIEW) {
				if(!GluUtil.shouldUseDeviceMovieActivity()){
					GluVideoView.instance.destroyVideo();
				}
			}
			else if (what == HANDLER_MESSAGE_FACEBOOK_LOGIN) {
				GluFBConnect.instance.login();
			} else if (what == HANDLER_MESSAGE_FACEBOOK_LOGOUT) {
				GluFBConnect.instance.logout();
			} else if (what == HANDLER_MESSAGE_FACEBOOK_REQUEST_USER_INFO) {
				GluFBConnect.instance.getUserInfo();
			}else if (what == HANDLER_MESSAGE_FACEBOOK_SEND_FEED) {
				// m_facebookParam is read when the message is handled, so it must be set before
				// the feed or invite message is posted.
				GluFBConnect.instance.sendFeed(m_facebookParam);
			}else if (what == HANDLER_MESSAGE_FACEBOOK_SEND_INVITE) {
				GluFBConnect.instance.sendInvite(m_facebookParam);
			}
			else if (what == HANDLER_MESSAGE_IAP_OPEN_DIALOG){
				GluWebIAP.instance.showPaymentSelectionDialog();
			}
			else if(what == HANDLER_MESSAGE_IAP_DISMISS_DIALOG){
				GluWebIAP.instance.dismissDialog();
			}
			else if(what == HANDLER_MESSAGE_GNS_OPEN_DIALOG){
				GlobalNav.instance.showGlobalNavDialog();
			}
			else if(what == HANDLER_MESSAGE_GNS_CLOSE_DIALOG){
				GlobalNav.instance.dismissDialog();
			}
			else if(what == HANDLER_MESSAGE_OPEN_RES_VIEW){
				instance.loadResourceMenu();
			}
			else if(what == HANDLER_MESSAGE_OPEN_MODAL_DIALOG){
				// run a light debouncer of sorts on dialog box opens
				if(m_modalDialog == null || !m_modalDialog.isShowing()){
					// Example: if the last close was 300 ms ago, the handler thread sleeps 700 ms,
					// which blocks it, before building the dialog. A request that arrives while a
					// dialog is showing is dropped.
					int timeSinceLastClose = (int)(System.currentTimeMillis() - m_lastDialogCloseAt );
					if(timeSinceLastClose < DIALOG_LIMIT_TIMER)
						GluUtil.sleep(DIALOG_LIMIT_TIMER - timeSinceLastClose);
					
					AlertDialog.Builder adb = new AlertDialog.Builder(instance);
					adb.setCancelable(true);
					adb.setOnCancelListener(instance);
					
					m_modalDialog = adb.create();
					m_modalDialog.setTitle(m_modalDialogTitle);
					m_modalDialog.setMessage(m_modalDialogText);
					
					// With no second text, the single button uses BUTTON3 (neutral); otherwise the
					// buttons go to BUTTON1 and BUTTON2. All clicks go to onClick.
					if (m_buttonTwoText == null){
						m_modalDialog.setButton(DialogInterface.BUTTON3, m_buttonOneText, instance);						
					}
					else {
						m_modalDialog.setButton(DialogInterface.BUTTON1, m_buttonOneText, instance);
						m_modalDialog.setButton(DialogInterface.BUTTON2, m_buttonTwoText, instance);
					}					

					m_modalDialog.show();	
				}
			}
			else if(what == HANDLER_MESSAGE_CLOSE_MODAL_DIALOG){
				// Only a showing dialog is closed, and closing it records the close time.
				if (m_modalDialog != null && m_modalDialog.isShowing()) {
					handleModalDialogClosed();
					m_modalDialog.dismiss();
				}
			}
			else if(what == HANDLER_MESSAGE_REQUEST_AIRMAIL){
				GluPush.instance.userRequestedPush();
			}
		}
	};

	/**
	 * destroyedFromNative is set before finishing, so the onDestroy that follows does not send the
	 * save and destroy events to native.
	 */
	public void onNativeDestroyed(){
		Debug.log("~~ onNativeDestroyed");

		destroyedFromNative = true;
		DeviceSound.instance.stop();
		
		finishApp();
	}
	
	/**
	 * Only sets the flag, which makes nativeNotReady true. Nothing is finished here.
	 */
	public void queueDestroy(){
		Debug.log("~~ queueDestroy");
		m_destroyQueued = true;
	}
	
	public void finishApp(){
		Debug.log("finishApp() called");
		finish();
	}

	/**
	 * Reports not-ready until JNI is initialized, and again once any destroy flag is set.
	 */
	public boolean nativeNotReady(){
		return (m_destroyQueued || destroyedFromNative || destroyedFromAndroid || !m_JNIinit);
	}
	
	// Like nativeNotReady(), but ignores whether JNI has been initialized
	public boolean nativeDestroying(){
		return (m_destroyQueued || destroyedFromNative || destroyedFromAndroid);
	}
	
	public boolean nativeSuspended(){
		return m_nativeSuspended;
	}

    
	// URL LAUNCHES --------
	public void moreGamesLaunch(){
		// The more-games link is forced external. Both upgrade links pass shouldExit, so the
		// activity finishes after launching them.
		platformRequest(instance.m_nativeProperties.get(KEY_MORE_GAMES_URL), false, true);
	}
	
	public void upgradeLaunch(){
		platformRequest(instance.m_nativeProperties.get(KEY_UPGRADE_URL), true);
	}
	
	public void forcedUpgradeLaunch(){
		platformRequest(instance.m_nativeProperties.get(KEY_FORCED_UPGRADE_URL), true);
	}
	
	// ---------------------
	
// PLATFORM REQUEST ----------------

	public void platformRequest(String str, boolean shouldExit) {
		platformRequest(str, shouldExit, false);
	}
	
	/**
	 * A null string does nothing. A string containing the IAP marker opens the IAP dialog with
	 * that URL.
	 */
	public void platformRequest(String str, boolean shouldExit, boolean forceExternal) {
		
        if (str != null) {
			if (str.contains("micro.studio.example")) {
				Debug.log("IAP url found: " + str);
				GluWebIAP.instance.m_url = str;
				instance.openIAPDialog();
			}
			else {
				Debug.log("calling platorm request");
				// The internal web view is used only when not exiting, the game view exists and
				// external was not forced. If GluWebView has no instance, nothing opens.
				if (!shouldExit && GluView.instance != null && !forceExternal) {
					if(GluWebView.instance == null){
						Debug.log("Internal web view is null...");
					}
					else{
						GluWebView.instance.loadUrl(str);
						openWebView();
					}
				}
				else {
					// A parse or launch failure is logged and swallowed, and in that case the
					// activity does not finish even when shouldExit is set.
					try {
						Uri uri = Uri.parse(str);
						Intent i  = new Intent(Intent.ACTION_VIEW, uri);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						
						if (shouldExit) {
							finishApp();
						}
					}
					catch (Exception e) {
						Debug.log("" + e);
						
					}
				}
			}
		}
	}
	
// END PLATFORM REQUEST ----------
	
	
// GAME VIEW AND JNI --------------------------------------------------------------

	/*
	 * sets the game layout (which holds the game views) as the content view
	 */
	public void loadGame() {

		// Runs on the handler thread after START_GAME. DeviceSound is created before the game
		// layout replaces the current content view, and focus goes to the game view.
		new DeviceSound();
		Debug.printPathFiles();
		
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		gameViewParent = new GluFrameLayout(this);
		gameViewParent.initGameLayout();
		setContentView(gameViewParent);
		gameViewParent.m_gameView.requestFocus();
	}
	
	/**
	 * Lives from loadDummyView in onCreate until loadResourceMenu clears it.
	 */
	public DummyGLView dummyView = null;

	public void loadDummyView(){
		dummyView = new DummyGLView();
		setContentView(dummyView);
	}
	
	public void loadResourceMenu(){
		// Video is allowed only when the shorter screen side is at least 480.
		if(Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) >= 480){
			GluUtil.sm_canPlayVideo = true;
		}
		else{
			GluUtil.sm_canPlayVideo = false;
		}
		
		Debug.log("~~ loadResourceMenu()");
		
		secondRoundCreate();
		
		// A non-zero result from initJNILink aborts with a RuntimeException that carries the code.
		int r = GluJNI.initJNILink(GluUtil.stringToNativeByteArray(LIBRARY), 0);
		if (r != 0) {
			throw new RuntimeException("JNI link failed: " + r);
		}

		// Keyboard support feeds the constants below. They are passed as positional 1/0 ints, with
		// the second always 0; a null IAP.instance is signalled as 1.
		Configuration config = getResources().getConfiguration();
		m_keyboardSupported = (config.keyboard != Configuration.KEYBOARD_NOKEYS);
		Debug.log("Keyboard: " + m_keyboardSupported);

		// Communicate build variances to native
		GluJNI.setJavaGeneratedConstants(Settings.ADS_ENABLED ? 1 : 0, 
										0, 
										m_lowEndBuild ? 1 : 0, 
										m_buildVariant,
										m_keyboardSupported ? 1 : 0, 
										m_accelerometerSupported ? 1 : 0, 
										m_gyroscopeSupported ? 1 : 0, 
										m_multiTouchSupported ? 1 : 0,
										Device.multiTouchBroken() ? 1 : 0,
										IAP.instance == null ? 1 : 0,
										Device.isLowHeapVGA() ? 1 : 0,
										Settings.ONLINE_PLAY_DISABLED ? 1 : 0);
		
		// Replacing the content view detaches the dummy GL view; the field is cleared afterwards.
		initialMenuView = new ResDownloadViewGroup(instance);
		initialMenuView.init();
		setContentView(initialMenuView);
		initialMenuView.requestFocus();
		dummyView = null;
	}
	
	// used to detect the supported texture compression formats before the game is loaded
	public class DummyGLView extends GLSurfaceView {
		/**
		 * The renderer callbacks run on the GL thread, not on the main thread.
		 */
		public DummyGLView(){
			super(instance);
			
			setRenderer(new GLSurfaceView.Renderer() {

				public void onSurfaceCreated(GL10 gl, EGLConfig config) {
					// Each format counts as supported when its extension name appears in the
					// extension string.
					String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
					Debug.log("GL Extensions: " + extensions);

					instance.m_supportsDXTCCompression = extensions.contains("GL_EXT_texture_compression_dxt1");
					instance.m_supportsPVRTCCompression = extensions.contains("GL_IMG_texture_compression_pvrtc");
					instance.m_supportsATITCCompression = extensions.contains("GL_ATI_texture_compression_atitc");
					Debug.log("This device "
							+ (instance.m_supportsATITCCompression ? "supports"
									: "doesn't support")
							+ " ATITC texture compression");
					Debug.log("This device "
							+ (instance.m_supportsDXTCCompression ? "supports"
									: "doesn't support")
							+ " DXTC texture compression");
					Debug.log("This device "
							+ (instance.m_supportsPVRTCCompression ? "supports"
									: "doesn't support")
							+ " PVRTC texture compression");
					
					// setBuildVariant needs all three flags, so it is called only after they are
					// set.
					instance.setBuildVariant();
					instance.handlerSwitchToResView(); // continue with the resource view once the variant is known
				}

				// Zero-sized surfaces leave the stored screen size unchanged.
				public void onSurfaceChanged(GL10 gl, int w, int h) {
					gl.glViewport(0, 0, w, h);
					
					Debug.log("dummy onSurfaceChanged(" + w + ", " + h + ")");
					
					if(w != 0 && h != 0){
						instance.m_screenWidth = w;
						instance.m_screenHeight = h;
					}
				}

				public void onDrawFrame(GL10 gl) {
					// Clears to opaque black each frame; this view never draws game content.
					gl.glClearColor(0, 0, 0, 1); // clear out buffers
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				}
			});
			
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
	}
	
	// What parent game canvas will hold
	public GluFrameLayout gameViewParent = null;
	
// END GAME VIEW AND JNI ---------------------------------------------------------
	
	
// IMAGE STORE -------------------------------------------------------------------
	public Hashtable<Integer, Drawable> m_imageStore = new Hashtable<Integer, Drawable>();
// END IMAGE STORE ---------------------------------------------------------------	
	
	// ************************************************************************************
	// ************************************* VIEW STUFF ***********************************
	// ************************************************************************************
	
	public String m_facebookParam = null;
	
	
	// ** MODAL DIALOGUE BOX **
	public AlertDialog m_modalDialog = null;
	/**
	 * The caller sets title, text and button texts before handlerOpenModalDialog; a null
	 * m_buttonTwoText gives a single-button dialog.
	 */
	public String m_modalDialogTitle = null;
	public String m_modalDialogText = null;
	public String m_buttonOneText = null;
	public String m_buttonTwoText = null;
	/**
	 * Invoked as invoke(null, which), so it must be a static method taking the button int.
	 */
	public Method m_dialogCallback = null;
	/**
	 * Replaced with the current time in onCreate and on each dialog close.
	 */
	public long m_lastDialogCloseAt = -Long.MAX_VALUE;

	
	// ************************************************************************************
	// ************************************* ACCELEROMETER AND GYROSCOPE ******************
	// ************************************************************************************
	public boolean m_accelerometerSupported = true;
	/**
	 * These default to true and are passed to native as 1 by loadResourceMenu.
	 */
	public boolean m_gyroscopeSupported = true;
	
	// Set programmatically
	public boolean m_multiTouchSupported = false;
	/**
	 * m_multiTouchSupported is set in onCreate, and m_keyboardSupported in loadResourceMenu from
	 * the configuration.
	 */
	public boolean m_keyboardSupported = false;

	// Wakelock held to avoid device entering pseudo-sleep, can be modified by the game
	public PowerManager.WakeLock m_wakeLock = null;

	/**
	 * set while the game has turned the wake lock off.
	 */
	public boolean m_wakeLockDisabledByGame = true;

	// ********************************************************************************************************
	// ********************* Manage Extended Features / Source lifecycle boxes *******************************
	// ********************************************************************************************************

	public boolean m_destroyQueued = false; // Codifies that native wants Android container destroyed ASAP (cleanly)
	/**
	 * The three destroy flags combine in nativeNotReady and nativeDestroying. Once set, they stop
	 * dialog opens, sensor forwarding and the pause and resume native events.
	 */
	public boolean destroyedFromAndroid = false; // Codifies that Android wants this Java instance destroyed
	public boolean destroyedFromNative = false; // Codifies that native was destroyed and thus this Java instance destroyed
	public boolean m_appPaused = false; 
	public boolean m_nativeSuspended = false; // Codifies that native has been suspended by onPause
	/**
	 * Must be true for nativeNotReady to report ready and for onDestroy to send the save and
	 * destroy events.
	 */
	public boolean m_JNIinit = false;

	public static final int GL_DEPTH_SIZE = 16; // where no buffer is required, set to 0
	public static final int GL_STENCIL_SIZE = 0; // where no buffer is required, set to 0

}
