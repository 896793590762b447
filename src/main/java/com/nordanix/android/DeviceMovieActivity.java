/*
 * Plays a movie full screen, then closes itself. setActiveMovie must succeed before the activity
 * starts: it resolves the file through the download resource manager and stores its absolute path
 * in the static m_activeMovie, which onCreate passes to the video view. Completion or a playback
 * error calls finishApp, which clears GameLet's pending-video flag and finishes. onDestroy then
 * clears the static instances and deletes any temporary SD card copy.
 */
package com.nordanix.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.File;

public class DeviceMovieActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public static String m_activeMovie = null;
	public static boolean setActiveMovie(String movieName)
	{
		// A null result, including when no resource manager instance exists, makes this return
		// false.
		File tmpMovie = getMovieFile(movieName);
		if( tmpMovie == null )
			return false;
		
		// Files under app-private storage are copied to the SD card for playback, and a failed
		// copy returns false with m_activeMovie unchanged.
		if( tmpMovie.getAbsolutePath().startsWith("/data/data/") )
		{
			// Copy to sdcard for playback
			if( !GluUtil.copyVideoToSDCard(tmpMovie) )
				return false;
			tmpMovie = GluUtil.getSDVideoFile();
			// Only the copy is deleted in onDestroy; the movie itself stays for later playback.
			m_deleteMe = tmpMovie;
		}
		
		m_activeMovie = tmpMovie.getAbsolutePath();
		return true;
	}
	
	public static File getMovieFile(String movieName)
	{
		// App resources.
		if( GluDownloadResMgr.instance != null )
			return GluDownloadResMgr.instance.getOptionalFile(movieName);
		else
			return null;
	}
		
	public static DeviceMovieActivity instance = null;	
	public static File m_deleteMe = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("~~ DeviceMovieActivity.onCreate");
		super.onCreate(savedInstanceState);
		instance = this;

		GluFrameLayout layout = new GluFrameLayout(this);
		layout.addView(new DMAVideoView(this));
		setContentView(layout);
	    
		// DMAVideoView keeps a reference to its instance.
	    DMAVideoView.instance.setVideoPath(m_activeMovie);
	    DMAVideoView.instance.start();
	}
	@Override
	public void onStart()
	{
		Debug.log("~~ DeviceMovieActivity.onStart");
		super.onStart();
	}
	@Override
	public void onPause()
	{
		Debug.log("~~ DeviceMovieActivity.onPause");
		super.onPause();
	}
	@Override
	public void onResume()
	{
		Debug.log("~~ DeviceMovieActivity.onResume");
		super.onResume();
	}
	@Override
	public void onDestroy()
	{
		Debug.log("~~ DeviceMovieActivity.onDestroy");
		DMAVideoView.instance = null;
		instance = null;
		// Clears the pending flag here as well, since the activity can be destroyed without going
		// through finishApp.
		if( GameLet.instance != null )
			GameLet.instance.m_dmaVideoPending = false;
		
		if( m_deleteMe != null && m_deleteMe.exists() )
		{
			Debug.log("DMA: Deleting tmp video file");
			m_deleteMe.delete();
			m_deleteMe = null;
		}
		super.onDestroy();
	}
	@Override
	public void onStop()
	{
		Debug.log("~~ DeviceMovieActivity.onStop");
		super.onStop();
	}
	@Override
	public void onRestart()
	{
		Debug.log("~~ DeviceMovieActivity.onRestart");
		super.onRestart();
	}
	
	public void finishApp()
	{
		Debug.log("~~ DeviceMovieActivity.finishApp() called");

		if( GameLet.instance != null )
			GameLet.instance.m_dmaVideoPending = false;
		
		finish();
	}
	@Override
    public void onCompletion(MediaPlayer mp)
    {
        finishApp();
    }
	@Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        finishApp();
        // Returning true marks the error as handled after the activity has been asked to finish.
        return true;
    }
}
