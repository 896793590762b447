package com.nordanix.android;

import android.media.AudioTrack;

/**
 * The streaming track DeviceSound writes the native mix into.
 */
public class DeviceTrack extends AudioTrack
{
	public DeviceTrack(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode)
	{
		super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
	}
}
