package com.nordanix.android;

import android.content.Context;

/**
 * The video view of DeviceMovieActivity. When the movie ends or fails, the activity that owns it
 * finishes.
 */
public class DMAVideoView extends ModifiedVideoView
{
	public static DMAVideoView instance = null;
	
	public DMAVideoView(Context context)
	{
		super(context);
		instance = this;
		
		DeviceMovieActivity activity = (DeviceMovieActivity) context;
		setOnCompletionListener(activity);
		setOnErrorListener(activity);
	}
}
