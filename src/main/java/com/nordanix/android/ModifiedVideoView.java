/*
 * Keeps one game volume, on a 0 to 10 scale, for every video view. Views sit in a shared list
 * while attached to a window, each view keeps its MediaPlayer once prepared, and setVolume
 * reapplies the level to the views that are playing.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * A VideoView that plays at the game's volume (0..10). setVolume reaches the players of the
 * attached views that are playing; a player prepared later starts at the stored volume.
 */
public class ModifiedVideoView extends VideoView implements MediaPlayer.OnPreparedListener
{
	private static int sm_volumeZeroToTen = 10;
	private static final ArrayList<ModifiedVideoView> sm_views = new ArrayList<ModifiedVideoView>();
	
	private MediaPlayer m_mediaPlayer = null;
	
	public ModifiedVideoView(Context context)
	{
		super(context);
		setOnPreparedListener(this);
	}
	
	public static void setVolume(int zeroToTen)
	{
		synchronized(sm_views)
		{
			sm_volumeZeroToTen = zeroToTen;
			for(int i = 0; i < sm_views.size(); i++)
			{
				ModifiedVideoView view = sm_views.get(i);
				// Only playing views are updated here, so a paused view keeps its earlier level
				// until it is prepared again.
				if(view.m_mediaPlayer != null && view.isPlaying())
				{
					applyVolume(view.m_mediaPlayer);
				}
			}
		}
	}
	
	private static void applyVolume(MediaPlayer mp)
	{
		// A level of 7 gives 0.7f on both channels, and dividing by 10f avoids integer division.
		float volume = sm_volumeZeroToTen / 10f;
		mp.setVolume(volume, volume);
	}
	
	public void onPrepared(MediaPlayer mp)
	{
		// This uses the same lock as setVolume, so a player is never stored while setVolume is
		// walking the list.
		synchronized(sm_views)
		{
			m_mediaPlayer = mp;
			applyVolume(mp);
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		synchronized(sm_views)
		{
			sm_views.add(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		synchronized(sm_views)
		{
			sm_views.remove(this);
		}
		super.onDetachedFromWindow();
	}
}
