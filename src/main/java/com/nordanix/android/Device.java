/*
 * Sets static device flags from a model string and derives touch and layout quirks from them.
 * setupDeviceSpec must run first, because every flag starts false.
 */
package com.nordanix.android;

public class Device {
	public static boolean NEXUS_ONE = false;
	public static boolean HTC_DESIRE = false;
	public static boolean MOTOROLA_DROID = false;
	public static boolean MOTOROLA_DROID_X = false;
	public static boolean SAMSUNG_I400 = false;

	/**
	 * Most flags match a substring, but MOTOROLA_DROID needs the exact string "Droid", so "Droid
	 * X" leaves it false. model must be non-null.
	 */
	public static void setupDeviceSpec(String model) {
		Device.NEXUS_ONE = model.indexOf("Nexus One") != -1;
		Device.HTC_DESIRE = model.indexOf("HTC Desire") != -1;
		Device.MOTOROLA_DROID = model.equals("Droid");
		Device.MOTOROLA_DROID_X = model.indexOf("MB810") != -1;
		Device.SAMSUNG_I400 = model.indexOf("aries") != -1;
	}

	public static boolean multiTouchBroken() {
		// A broken distinct multi-touch result reported by GluUtil takes priority over the model
		// flags.
		if (GluUtil.determineDistinctMultiTouchBroken()) {
			return true;
		}

		return (Device.NEXUS_ONE || Device.HTC_DESIRE);
	}

	public static boolean isLowHeapVGA() {
		return true;
	}

	public static boolean multiTouchSticks() {
		return (Device.MOTOROLA_DROID_X || Device.MOTOROLA_DROID);
	}

	public static boolean badlyPositionedMenuKeys() {
		return Device.SAMSUNG_I400;
	}
}
