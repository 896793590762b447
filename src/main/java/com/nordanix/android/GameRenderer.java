/*
 * Runs the native game tick from the GL render thread. The first onSurfaceChanged call initializes
 * native code once: the resource file and helper services first, then the native library with the
 * screen size, the audio notification period and the device strings; a failure throws. After that,
 * onDrawFrame handles a queued destroy, a lost context or surface and native suspension on each
 * frame. It holds each tick to at least THROTTLEms, caps the delta and calls tickAndDraw.
 * lastTickTime is shared by onDrawFrame, updateTime and init.
 */
package com.nordanix.android;

import android.content.DialogInterface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements ModifiedGLSurfaceView.Renderer
{
	public static final int MAX_TICK = 0;
	
	// FPS throttle scheme. Note that a number very close to the expected FPS isn't good, as it'll be sporadically throttled
	//		because of thread scheduling. Choose a number lower for safety.
	public static final int sleepPerTick = 0; 							// Amount of milliseconds to sleep "per tick."
	/**
	 * 40 ms per tick gives 1000/40 = 25 ticks per second.
	 */
	public static final int THROTTLEms = 40;							// Minimum milliseconds per tick.
	
	public static final int THROTTLEhZ = 1000/THROTTLEms; 				// Result: 25hz

	/**
	 * A 1000 ms gap, for example after a stall, is reported to native code as 333 ms.
	 */
	public static final int MAX_DELTA_TIME = 333;						// prevent, say, 1 FPS
	public static GameRenderer instance = null;
	public long         lastTickTime = 0;
	public int          width = 480;
	public int          height = 320;
	public boolean      m_appDone = false;
	public int			numTicks = 0;
	public boolean		m_hasSurface = false;
	
	public GameRenderer()
	{
		instance = this;
	}

	public void onDrawFrame(GL10 gl)
	{
		// In case our game thread is still running, we can at least block and make sure that extra events
		//		aren't queued.
		if(m_appDone)
		{
			return;
		}
		///////////////////////////
					
		if(GameLet.instance.m_destroyQueued)
		{
			// Marks the destroy, tells native code, finishes the app and sets m_appDone, so every
			// later frame returns at the top.
			GameLet.instance.destroyedFromAndroid = true;
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY);
			GameLet.instance.finishApp();
			m_appDone = true;
			return;
		}
		
		////////////////////////////////////////////////
		//OpenGL time below!
		
		EGL10 egl = (EGL10) EGLContext.getEGL();
		
		// eglGetError returns and clears the last error. m_hasSurface stays false, and frames are
		// skipped, until onSurfaceCreated sets it again.
		if( egl.eglGetError() == EGL11.EGL_CONTEXT_LOST || m_hasSurface == false)
		{
			Debug.log("Context lost OR surface unavavilable.");
			m_hasSurface = false;
			return;
		}
		
		if(GameLet.instance.m_nativeSuspended)
		{
			// Waits in steps of 333 ms while native code is suspended; after 6 sleeps (1998 ms) it
			// gives up and skips the frame.
			int i = 0;
			do
			{
				if(i == 6)
				{
					return;
				}

				GluUtil.sleep(333);
				i++;
			}while(GameLet.instance.m_nativeSuspended);
		}
		
		// The value is 1 only when no video is playing or pending and the interstitial ad is not
		// visible.
		boolean glRend = (((GluVideoView.instance == null) || 
				(!(GluVideoView.instance.videoPlaybackActiveOrPending()))) && 
				!(GluCanvasOverlayGroup.instance != null && GluCanvasOverlayGroup.instance.isViewVisible(GluCanvasOverlayGroup.VIEW_INTERSTITIAL_AD)));
		
		// No tick runs until onSurfaceChanged has set m_JNIinit.
		if(GameLet.instance.m_JNIinit)
		{
			long tickTime = System.currentTimeMillis();
			long deltaMS = tickTime - lastTickTime;
			
			// Enforcing the throttle! Isn't the only way to augment animation speed.
			// Call System.currentTimeMillis again - will not have changed too much from original call.
			if(deltaMS < THROTTLEms)
			{ 
				// For example, 15 ms after the last tick it sleeps 25 ms and reports exactly 40
				// ms.
				GluUtil.sleep(THROTTLEms - deltaMS);
				deltaMS = THROTTLEms;
				tickTime = System.currentTimeMillis();
			}
			
			if(deltaMS > MAX_DELTA_TIME)
			{
				Debug.log("Excessive tick "+deltaMS+"ms culled to "+MAX_DELTA_TIME+"ms");
				deltaMS = MAX_DELTA_TIME;
			}
			
			if(GameLet.instance == null)
			{
				return;
			}
			
			// While the resource file is missing, no tick runs and the dialog opens once. Its
			// callback closes the dialog, and the next frame checks again.
			if(!GluUtil.resFileExists())
			{
				if(GluUtil.isModalDialogOpen() == false)
				{
					GluUtil.openModalDialog(GluUtil.getString(R.string.app_name),
							GluUtil.getString(R.string.IDS_SD_EJECTED_PROMPT),
							GluUtil.getString(R.string.IDS_SD_EJECTED_RETRY),
							GluUtil.getString(R.string.IDS_SD_EJECTED_QUIT),
							GluUtil.getMethod("GameRenderer","sdDialogCallback"));
				}

			}
			else
			{
				// Other threads can read this flag under the same lock to tell whether the draw
				// thread is inside native code.
				synchronized(SPECIAL_INTERRUPT_HANDLING_LOCK)
				{
					m_drawThreadInNative = true;
				}
	
				GluJNI.tickAndDraw((int)deltaMS, glRend?1:0);
				
				synchronized(SPECIAL_INTERRUPT_HANDLING_LOCK)
				{
					m_drawThreadInNative = false;
				}
				
				// A save requested during the tick is sent only after tickAndDraw returns, on this
				// thread.
				if(m_immediateSaveAfterTick == true)
				{
					m_immediateSaveAfterTick = false;
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SAVE_IMMEDIATELY);
				}
			}
			
			// Updated even when the tick was skipped for a missing resource file.
			lastTickTime = tickTime;
		}
		
		numTicks++;
	}

	/**
	 * Sleeps until elapsedMS has passed since the last tick, then reports the larger of the two.
	 * For example, elapsedMS 100 with 30 ms gone sleeps 70 ms and reports at least 100.
	 */
	public void updateTime(int elapsedMS)
	{
		Debug.log("~~ updateTime("+elapsedMS+")");
		
		if(elapsedMS > 0)
		{
			long timeNow = System.currentTimeMillis();
			int amountToSleep = elapsedMS - (int)(timeNow - lastTickTime);
			
			Debug.log("sleeping for "+amountToSleep+"ms     at:"+timeNow);
			if(amountToSleep > 0) GluUtil.sleep(amountToSleep);
			timeNow = System.currentTimeMillis();
			Debug.log("done sleeping at:"+timeNow);
			
			GluJNI.updateTime( Math.max(elapsedMS, (int)(timeNow - lastTickTime)) );	
			lastTickTime = timeNow;
		}
	}

	public void onSurfaceChanged(GL10 gl, int newWidth, int newHeight)
	{
		Debug.log("~~ onSurfaceChanged(gl, "+newWidth+", "+newHeight+")");
		
		width = newWidth;
		height = newHeight;
		
		try
		{
			if(!GameLet.instance.m_JNIinit)
			{
				// The flag is set before initialization, so later surface changes do not run it
				// again even after a failure.
				GameLet.instance.m_JNIinit = true;				
				int result = GluJNI.initResFileJ();
				Debug.log("Resource file offset: "+result);
				Debug.log("width="+width+"   height="+height);
				GluFBConnect.instance.init();
				GluWebIAP.instance.init();
				Debug.printFreeMemory("before init");
				result						= GluJNI.initNativeLibrary(
												width, 
												height, 
												DeviceSound.NOTIFICATION_PERIOD,
												GluUtil.charArrayToByteArray(GameLet.instance.m_locale.toCharArray(),							true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_language.toCharArray(),						true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_deviceID.toCharArray(),							true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_versionMajor.toCharArray(),					true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_versionMinor.toCharArray(),					true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_versionMicro.toCharArray(),						true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_platformVersion.toCharArray(),				true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_timezone.toCharArray(),							true),	
												GluUtil.charArrayToByteArray(GameLet.instance.m_deviceModel.toCharArray(),						true),
												GluUtil.charArrayToByteArray(GluUtil.stripPackagePrefix(GameLet.instance.m_packageID).toCharArray(),	true),
												GluUtil.charArrayToByteArray(GameLet.instance.m_countryCode.toCharArray(),						true)
												);
				Debug.printFreeMemory("after init");

				if(result == -506)
					Debug.log("ERROR: Could not create applet instance.");
				else if(result == -505)
					Debug.log("ERROR: Could not load mspace.");
				else
					Debug.log("Native error: " + result);

				// Any nonzero result throws. The catch below also catches this exception and
				// replaces it with its own message.
				if ((result) != 0)
				{
					throw new RuntimeException("Native init failed: " + result);
				}
				else
				{
					Debug.log("Native library loaded successfully!");
				    // Starts the tick clock here, so the first frame's delta is measured from the
				    // end of initialization.
				    lastTickTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception ex)
		{
			Debug.log("Exception: "+ex, ex);
			throw new RuntimeException("Failed to load native libraries!");
		}
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		m_hasSurface = true;
	}
	
	public static void sdDialogCallback(int which)
	{
		Debug.log("sdDialogCallback: "+which);
		
		// Both positive and neutral only close the dialog; onDrawFrame reopens it if the file is
		// still missing.
		if ( which == DialogInterface.BUTTON_POSITIVE )
		{
			GameLet.instance.handlerCloseModalDialog();
		}
		else if ( which == DialogInterface.BUTTON_NEGATIVE )
		{
			// Quit button.
			GameLet.instance.finishApp();
		}
		else if(which == DialogInterface.BUTTON_NEUTRAL)
		{
    		GameLet.instance.handlerCloseModalDialog();
		}
		else
		{
			Debug.log("Magical button pressed! wtf");
    	}

	}

	public void onSurfaceLost()
	{	
		// Low-heap devices destroy the app when the surface is lost; other devices tell native
		// code that GL textures must be restored.
		if ( GameLet.instance != null && !GameLet.instance.nativeNotReady() )
		{	
			if ( Device.isLowHeapVGA() )
			{
				Debug.log("Surface lost. Queueing destroy.");
				GameLet.instance.queueDestroy();
			}
			else
			{
				Debug.log("+++++++++++++++++++++++++++++++++++++++++++++++++++\nSurface lost. Native will need to restore textures.\n+++++++++++++++++++++++++++++++++++++++++++++++++++\n");
				GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_GL_TEXTURES_LOST );
			}
		}
		else
		{
			Debug.log("Surface lost, probably initial.");
		}
	}

	public boolean m_drawThreadInNative = false;
	public final Object SPECIAL_INTERRUPT_HANDLING_LOCK = new Object();
	public boolean m_immediateSaveAfterTick = false;
}
