/*
 * Holds fixed constants for a resource file's expected checksum and byte size.
 */
package com.nordanix.android;

public class Checksum {
	public static final long RESOURCE_FILE_CHECKSUM = 220303539;
	public static final long RESOURCE_FILE_SIZE = 59509;
}
