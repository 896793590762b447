/*
 * Debug helpers for logging, file listings, EGL config dumps and touch event names, switched by
 * compile-time flags that are all false. The log overloads and most print and dump methods have
 * empty bodies, so anything routed through them is discarded. printFilesNice, for instance, walks
 * a directory but reports each entry only through log. The methods with visible effects are
 * getStringSafe and getTouchEventAsString, which return text, and devDie, which writes to the
 * Android error log.
 */
package com.nordanix.android;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class Debug {
	/**
	 * These are compile-time constants, so code guarded by them can be removed by the compiler
	 * when false.
	 */
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_LOCALES = false;

	private static final String DEBUG_FILE = "debug.txt";
	private static File m_debugFile = null;
	public static char[] rawLine = new char[80];

	/**
	 * EGL_ATTRIBUTES and EGL_ATTRIBUTE_NAMES are parallel arrays of 33 entries each, where the
	 * name at an index labels the attribute at the same index. Any edit must keep both the same
	 * length and order.
	 */
	public static final int[] EGL_ATTRIBUTES = { 12320, 12321, 12322, 12323, 12324, 12325, 12326, 12327, 12328, 12329,
			12330, 12331, 12332, 12333, 12334, 12335, 12336, 12337, 12338, 12339, 12340, 12343, 12342, 12341, 12345,
			12346, 12347, 12348, 12349, 12350, 12351, 12352, 12354 };

	public static final String[] EGL_ATTRIBUTE_NAMES = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE",
			"EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID",
			"EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
			"EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL",
			"EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT" };

	public static final boolean DEBUG_LOG_TO_FILE = false;

	public static void log(String message) {
	}

	public static void log(String tag, String message) {
	}

	public static void log(String message, Exception ex) {
	}

	public static void log(String tag, String message, Exception ex) {
	}

	private static void logToFile(String message) {
	}

	public static void printFilesNice(File dir) {
		// Uses the directory's absolute path as the heading label.
		printFilesNice(dir, dir.getAbsolutePath());
	}

	public static void printFilesNice(File dir, String dirName) {
		// Plain files and missing paths return without logging anything.
		if (!dir.isDirectory())
			return;
		File files[] = dir.listFiles();
		log("##in " + dirName + "##: ");

		for (int i = 0; i < files.length; i++) {
			// Each entry is logged by its relative name, followed by "[[directory]]" or its length
			// in bytes.
			log(" " + GluUtil.getRelativeFilename(files[i].getAbsolutePath()) + "    " + (files[i].isDirectory() ? "[[directory]]" : files[i].length() + " bytes"));
		}

		log(" ");
	}

	public static void printPathFiles() {
	}

	public static void printHexDump(byte[] buffer) {
	}

	public static void debugEGL(EGL10 egl) {
	}

	public static void printClipBounds(Rect r) {
		printClipBounds(r, null);
	}

	public static void printClipBounds(Rect r, String prefix) {
	}

	public static void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
	}

	public static void printFreeMemory() {
		printFreeMemory(null);
	}

	public static void printFreeMemory(String tag) {
	}

	public static void checkDataEmpty(byte[] data) {
	}

	/**
	 * Returns markers instead of throwing or casting. For {"a", null, 5}, index 0 gives "a", index
	 * 1 gives "NULL", index 2 gives "NOTSTRING" and index 3 gives "OUTOFRANGE". Only the upper
	 * bound is checked, so the index must be non-negative.
	 */
	public static String getStringSafe(Object[] array, int index) {
		if (index >= array.length) {
			return "OUTOFRANGE";
		}
		if (array[index] == null) {
			return "NULL";
		}
		if (array[index] instanceof String) {
			return (String) array[index];
		}
		return "NOTSTRING";
	}

	public static void printMapProperties(Map map) {
	}

	public static void printDirectoryRecursive(String path) {
		printDirectoryRecursive(new File(path));
	}

	public static void printDirectoryRecursive(File dir) {
		printDirectoryRecursive(dir, 0);
	}

	public static void printDirectoryRecursive(File dir, int level) {
	}

	public static void printRect(String name, Rect rect) {
	}

	public static String getTouchEventAsString(MotionEvent event) {
		return getTouchEventAsString(event.getAction());
	}

	public static String getTouchEventAsString(int action) {
		// Exact matches for down, up and move are tried before the masked pointer checks.
		if (action == MotionEvent.ACTION_DOWN)
			return "ACTION_DOWN";
		if (action == MotionEvent.ACTION_UP)
			return "ACTION_UP";
		if (action == MotionEvent.ACTION_MOVE)
			return "ACTION_MOVE";

		// ACTION_MASK strips the pointer index bits, so any pointer's down or up matches; e.g.
		// 0x105 is pointer 1 down.
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			return "ACTION_POINTER_DOWN (0x" + Integer.toHexString(action) + ")";
		}
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			return "ACTION_POINTER_UP (0x" + Integer.toHexString(action) + ")";
		}
		// Anything else is reported with its raw hex value.
		return "UNKNOWN (0x" + Integer.toHexString(action) + ") (probably multi-touch)";
	}

	public static void printTouch(String label, MotionEvent event) {
	}

	public static void printTouch(String label, int event, int x, int y) {
	}

	/**
	 * Only logs at error level; it neither throws nor stops the app, and it runs regardless of the
	 * DEBUG flags.
	 */
	public static void devDie(String message) {
		Log.e("GluGame", "SERIOUS ISSUE: " + message);
	}
}
