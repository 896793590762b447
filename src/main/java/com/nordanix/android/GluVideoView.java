package com.nordanix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * The in-game video view, on top of the game view in GluFrameLayout. Native picks a movie with
 * setActiveMovie (playback is then pending), initVideo shows the view and starts it (hiding the
 * game view where GluUtil.shouldHideGameView says so), and the end of the movie, an error, a skip
 * or destroyVideo hide the view again, show the game view and end the pending state.
 */
public class GluVideoView extends ModifiedVideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public static GluVideoView instance = null;
	public boolean m_visible = false;
	public boolean m_touchSkippable = false;
	
	/**
	 * Path of the movie being played, or waiting for initVideo; null when no movie is active.
	 */
	private String m_activeMovie = null;
	/**
	 * The SD card copy made for a movie under /data/data/, deleted when the movie ends.
	 */
	private File m_tmpCopy = null;
	
	public GluVideoView(Context context)
	{
		super(context);
		instance = this;
		
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setVisibility(View.GONE);
	}
	
	public boolean videoPlaybackActiveOrPending()
	{
		return m_activeMovie != null;
	}
	
	/**
	 * Finds the movie beside the resource file, as DeviceMovieActivity does. The player cannot
	 * read the app's private files, so a movie under /data/data/ is played from a copy on the SD
	 * card.
	 */
	public boolean setActiveMovie(String relFilename)
	{
		File movie = DeviceMovieActivity.getMovieFile(relFilename);
		if(movie == null || !movie.exists())
		{
			Debug.log("GluVideoView: no movie file for " + relFilename);
			return false;
		}
		
		if(movie.getAbsolutePath().startsWith("/data/data/"))
		{
			if(!GluUtil.copyVideoToSDCard(movie))
			{
				return false;
			}
			movie = GluUtil.getSDVideoFile();
			m_tmpCopy = movie;
		}
		
		m_activeMovie = movie.getAbsolutePath();
		return true;
	}
	
	public void initVideo()
	{
		if(m_activeMovie == null)
		{
			return;
		}
		
		m_visible = true;
		setVisibility(View.VISIBLE);
		if(GluUtil.shouldHideGameView() && GluView.instance != null)
			GluView.instance.setVisibility(View.INVISIBLE);
		setVideoPath(m_activeMovie);
		start();
	}
	
	public void destroyVideo()
	{
		endVideo();
	}
	
	public void pauseVideo()
	{
		pause();
	}
	
	public void resumeVideo()
	{
		start();
	}
	
	private void endVideo()
	{
		stopPlayback();
		m_activeMovie = null;
		m_visible = false;
		setVisibility(View.GONE);
		if(GluView.instance != null)
			GluView.instance.setVisibility(View.VISIBLE);
		
		if(m_tmpCopy != null)
		{
			m_tmpCopy.delete();
			m_tmpCopy = null;
		}
	}
	
	public void onCompletion(MediaPlayer mp)
	{
		endVideo();
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Debug.log("GluVideoView: playback error " + what + ", " + extra);
		endVideo();
		// Handled here, so VideoView shows no error dialog.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches on the movie do not reach the game beneath.
		if(m_touchSkippable && event.getAction() == MotionEvent.ACTION_UP)
		{
			Debug.log("GluVideoView: movie skipped by touch");
			endVideo();
		}
		return true;
	}
}
