/*
 * Routes numbered events from the native layer to Java-side singletons such as DeviceSound,
 * GluAds, GluVideoView, GameLet, GlobalNav and IAP. Each static method compares an event code
 * against constants or literal numbers in an if/else chain, decodes its byte or char array
 * arguments into Strings where needed, and calls the matching object. Results go back as an int,
 * with booleans encoded as 1 or 0, or as a byte or char array; unmatched events fall through to 0
 * or null. All shared state lives in static instance fields of other classes, so those objects
 * must exist before the events that dereference them arrive.
 */
package com.nordanix.android;

import android.content.Intent;

public class GluJNICallback
{
	/**
	 * Only forwards the audio format; if DeviceSound.instance is still null the call is logged and
	 * dropped, so no playback is set up.
	 */
	public static void initAudioPlayback(int bitsPerChannel, int channels, int samplesPerSecond)
	{
		Debug.log("java initAudioPlayback()");
		if (DeviceSound.instance == null)
		{
			Debug.log("initAudioPlayback() called with DeviceSound instance null.");
		}
		else
		{
			DeviceSound.instance.initAudioPlayback(bitsPerChannel, channels, samplesPerSecond);
		}
	}
	
	/**
	 * The int event becomes a boolean: any nonzero value, e.g. 2, means true and only 0 means
	 * false.
	 */
	public static void vibrationEvent(int event, int elapseMS)
	{
		if (DeviceSound.instance == null)
		{
			Debug.log("vibrationEvent() called with DeviceSound instance null.");
		}
		else
		{
			DeviceSound.instance.vibrationEvent(event != 0, elapseMS);
		}
	}
	
	/**
	 * Returns 1 only for the OEM-audio query while that audio is playing; every other event, and
	 * every event while DeviceSound.instance is null, returns 0.
	 */
	public static int soundEvent(int event, int number, byte[] data)
	{
		if (DeviceSound.instance == null)
		{
			Debug.log("javaSoundEvent() called with DeviceSound instance null.");
		}
		else if (event == DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA)
		{
			if (DeviceSound.instance == null)
			{
				Debug.log("writeAudioData() called with DeviceSound instance null.");
			}
			else
			{
				// The byte array and the count from number are handed over unchanged.
				DeviceSound.instance.writeAudioData(data, number);
			}
		}
		else if (event == DeviceSound.SOUND_EVENT_PAUSE)
		{
			DeviceSound.instance.pause();
		}
		else if (event == DeviceSound.SOUND_EVENT_RESUME)
		{
			DeviceSound.instance.resume();
		}
		else if (event == DeviceSound.SOUND_EVENT_DESTROY)
		{
			DeviceSound.instance.stop();
		}
		else if (event == DeviceSound.SOUND_EVENT_USER_TURNED_SOUND_ON)
		{
			// The user-forced flag is set only when OEM audio is playing at that moment; otherwise
			// this event changes nothing.
			if (DeviceSound.isOEMAudioPlaying())
			{
				DeviceSound.instance.m_soundForcedByUser = true;
			}
		}
		else if (event == DeviceSound.SOUND_EVENT_SET_VOLUME)
		{
			DeviceSound.instance.setVolume(number);
		}
		else if (event == DeviceSound.SOUND_EVENT_IS_OEM_AUDIO_PLAYING)
		{
			return (DeviceSound.isOEMAudioPlaying() ? 1 : 0);
		}
		return 0;
	}
	
	/**
	 * Requires GluWebIAP.instance and GameLet.instance to exist. All four fields are filled from
	 * the arrays, decoded with the platform default charset, before the dialog is opened. Only the
	 * price passes through stripCurrency.
	 */
	public static void iapRequest(byte[] p1, byte[] p2, byte[] p3, byte[] p4)
	{
		GluWebIAP.instance.m_url = new String(p1);
		GluWebIAP.instance.m_itemName = new String(p2);
		GluWebIAP.instance.m_itemDescription = new String(p3);
		GluWebIAP.instance.m_itemPrice = GluUtil.stripCurrency(new String(p4));
		GameLet.instance.openIAPDialog();
	}
	
	/**
	 * Settings.ADS_ENABLED is checked first, so with ads off GluAds is never touched:
	 * AD_EVENT_ARE_ADS_DISABLED returns 1 and all else returns 0. With ads on, that same query has
	 * no branch below and falls through to return 0.
	 */
	public static int adEvent(int event, int numInPacket, byte[] dataPacket)
	{
		if (Settings.ADS_ENABLED == false)
		{
			if (event == GluAds.AD_EVENT_ARE_ADS_DISABLED)
			{
				return 1;
			}
			return 0;
		}
		if (event == GluAds.AD_EVENT_SET_BANNER_XY)
		{
			GluAds.setBannerXY(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_SET_FULLSCREEN_XY)
		{
			GluAds.setFullscreenXY(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_GET_WIDTH)
		{
			return GluAds.getAdWidth();
		}
		else if (event == GluAds.AD_EVENT_INITIALIZE)
		{
			GluAds.nativeInitialize();
		}
		else if (event == GluAds.AD_EVENT_DESTROY)
		{
		}
		else if (event == GluAds.AD_EVENT_GET_AD_STATE)
		{
			return GluAds.getAdState(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_SET_AD_STATE)
		{
			GluAds.setAdState(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_TICK)
		{
			return GluAds.tick(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_IS_INTERSTITIAL_FINISHED)
		{
			return (GluAds.isInterstitialFinished() ? 1 : 0);
		}
		else if (event == GluAds.AD_EVENT_DID_INTERSTITIAL_DISPLAY_SUCCESSFULLY)
		{
			return (GluAds.didInterstitialDisplaySuccessfully() ? 1 : 0);
		}
		else if (event == GluAds.AD_EVENT_IS_AD_WEB_BROWSER_OPEN)
		{
			return (GluAds.adWebBrowserIsOpen() ? 1 : 0);
		}
		else if (event == GluAds.AD_EVENT_START_AD_LOADING_TIMER)
		{
			GluAds.startLoadingTimer(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_IS_LOADING_TIMER_FINISHED)
		{
			return (GluAds.isLoadingTimerFinished() ? 1 : 0);
		}
		else if (event == GluAds.AD_EVENT_SET_ADS_DISABLED)
		{
			GluAds.setAdsDisabled(numInPacket);
		}
		else if (event == 15) // ADEVENT_IS_INTERSTITIAL_FINISHED
		{
			return (GluAds.isInterstitialFinished() ? 1 : 0);
		}
		else if (event == GluAds.AD_EVENT_GET_AD_BANNER_HEIGHT)
		{
			return GluAds.getAdBannerHeight();
		}
		else if (event == GluAds.AD_EVENT_SET_AD_DELAY_TIMER)
		{
			GluAds.setAdDelayTimer(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_SET_AD_INTERPOLATION_TIMER)
		{
			GluAds.setAdInterpolationTimer(numInPacket);
		}
		else if (event == GluAds.AD_EVENT_SET_AD_ANCHOR)
		{
			GluAds.setAdAnchor(numInPacket);
		}
		return 0;
	}
	
	/**
	 * Movie event codes 1 to 6 shared by both playback paths in movieEvent.
	 */
	public static final int MOVIE_EVENT_PLAY = 1;
	public static final int MOVIE_EVENT_PAUSE = 2;
	public static final int MOVIE_EVENT_RESUME = 3;
	public static final int MOVIE_EVENT_STOP = 4;
	public static final int MOVIE_EVENT_CHECKACTIVE = 5;
	public static final int MOVIE_EVENT_SET_TOUCH_SKIPPABLE = 6;
	
	/**
	 * Returns 0 at once when GluUtil.canPlayVideo() is false. With a null stringParam, relFilename
	 * stays null and is passed on as is to setActiveMovie.
	 */
	public static int movieEvent(int event, int intParam, byte[] stringParam)
	{
		if (GluUtil.canPlayVideo() == false)
		{
			return 0;
		}
		
		String relFilename = null;
		if (stringParam != null)
		{
			relFilename = new String(stringParam);
			relFilename = GluUtil.getRelativeFilename(relFilename);
		}
		
		// Two playback paths: DeviceMovieActivity tracks activity through GameLet's
		// m_dmaVideoPending flag, GluVideoView through its own instance. SET_TOUCH_SKIPPABLE has
		// an effect only on the second path.
		if (GluUtil.shouldUseDeviceMovieActivity())
		{
			if (event == MOVIE_EVENT_PLAY)
			{
				boolean nameIsSet = DeviceMovieActivity.setActiveMovie(relFilename);
				if (nameIsSet)
				{
					// The pending flag is set before switching views, and CHECKACTIVE on this path
					// reports exactly that flag.
					GameLet.instance.m_dmaVideoPending = true;
					GameLet.instance.switchToMovieView();
				}
				return (nameIsSet ? 1 : 0);
			}
			if (event == MOVIE_EVENT_CHECKACTIVE)
			{
				return (GameLet.instance.m_dmaVideoPending ? 1 : 0);
			}
			else if (event == MOVIE_EVENT_PAUSE)
			{
				// nothing
			}
			else if (event == MOVIE_EVENT_RESUME)
			{
				// nothing
			}
			else if (event == MOVIE_EVENT_STOP)
			{
				// On this path only STOP acts; PAUSE and RESUME return 0 without effect.
				GameLet.instance.endMovieView();
			}
		}
		else
		{
			if (event == MOVIE_EVENT_PLAY)
			{
				// The short-circuit means a missing GluVideoView returns 0 without calling
				// setActiveMovie or switching views.
				boolean nameIsSet = GluVideoView.instance != null && GluVideoView.instance.setActiveMovie(relFilename);
				if (nameIsSet)
				{
					GameLet.instance.switchToMovieView();
				}
				return (nameIsSet ? 1 : 0);
			}
			
			// Every remaining event needs the view, so a null instance answers 0 for all of them.
			if (GluVideoView.instance == null)
			{
				return 0;
			}
			
			if (event == MOVIE_EVENT_PAUSE)
			{
				GluVideoView.instance.pauseVideo();
			}
			else if (event == MOVIE_EVENT_RESUME)
			{
				GluVideoView.instance.resumeVideo();
			}
			else if (event == MOVIE_EVENT_STOP)
			{
				GameLet.instance.endMovieView();
			}
			else if (event == MOVIE_EVENT_CHECKACTIVE)
			{
				return (GluVideoView.instance.videoPlaybackActiveOrPending() ? 1 : 0);
			}
			else if (event == MOVIE_EVENT_SET_TOUCH_SKIPPABLE)
			{
				// Only exactly 1 enables skipping; 0, 2 or any other value disables it.
				GluVideoView.instance.m_touchSkippable = (intParam == 1);
			}
		}
		return 0;
	}
	
	/**
	 * Returns null when DeviceSound.instance is missing, so callers must accept a null array.
	 */
	public static byte[] getAudioDataArray(int size)
	{
		byte[] audioArray = null;
		if (DeviceSound.instance == null)
		{
			Debug.log("getAudioDataArray("+size+") called with DeviceSound instance null.");
		}
		else
		{
			audioArray = DeviceSound.instance.getAudioDataArray(size);
		}
		return audioArray;
	}
	
	public static void facebookEvent(int event, int p1, byte[] p2, char[] p3)
	{
		// p1 is unused
		if (event == GluFBConnect.FACEBOOK_EVENT_LOGIN)
		{
			// login
			GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_LOGIN);
		}
		else if (event == GluFBConnect.FACEBOOK_EVENT_LOGOUT)
		{
			// logout
			GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_LOGOUT);
		}
		else if (event == GluFBConnect.FACEBOOK_EVENT_REQUEST_USER_INFO)
		{
			// The p3 text goes into the shared m_facebookParam field before the message is posted;
			// the empty message itself carries no data.
			GameLet.instance.m_facebookParam = new String( p3 );
			GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_REQUEST_USER_INFO);
		}
		else if (event == GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS)
		{
			// load friends
			GluFBConnect.instance.loadFriends();
		}
		else if (event == GluFBConnect.FACEBOOK_EVENT_SEND_FEED)
		{
			GameLet.instance.m_facebookParam = new String( p3 );
			GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_SEND_FEED);
		}
		else if (event == GluFBConnect.FACEBOOK_EVENT_SEND_INVITE)
		{
			GameLet.instance.m_facebookParam = new String( p3 );
			GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_SEND_INVITE);
		}
		else if (event == GluFBConnect.FACEBOOK_EVENT_SET_APP_ID)
		{
			// set app id
			GluFBConnect.instance.setAppID( new String( p3 ) );
		}
	}
	
	/**
	 * While GlobalNavActivity.instance is null, every event is queued. Event 1 then starts the
	 * activity and returns 0. Any other event returns sm_widgetCount minus one, e.g. 2 when the
	 * count is 3.
	 */
	public static int gnsEvent(int event, int p1, byte[] p2, char[] p3)
	{
		if (GlobalNavActivity.instance == null)
		{
			// The activity is not running yet; queue the event for it.
			GlobalNavActivity.queueEvent(event, p1, p2, p3);
			if (event != 1)
			{
				return GlobalNavActivity.sm_widgetCount-1;
			}
			// Start up the tab frame.
			final Intent navIntent = new Intent(GameLet.instance, GlobalNavActivity.class);
			// The activity is started for a result with GameLet.GLOBALNAV_ACTIVITY_REQUEST as the
			// request code.
			GameLet.instance.startActivityForResult(navIntent, GameLet.GLOBALNAV_ACTIVITY_REQUEST);
			return 0;
		}
		if (event == 1)
		{
			GlobalNavActivity.instance.openGNSDialog();
		}
		else if (event == 2)
		{
			GlobalNavActivity.instance.closeGNSDialog();
		}
		else if (event == 3)
		{
			// The fourth tab is always cleared.
			p2[3] = 0;
			// p2 must hold at least four bytes, since index 3 is written just above.
			boolean[] validTabs = GluUtil.byteArrayToBooleanArray(p2);
			GlobalNav.instance.setValidTabs(validTabs);
		}
		else if (event == 4)
		{
			int defaultTab = p1;
			// Tab 3 is remapped to tab 0, in line with the fourth tab being cleared in event 3: p1
			// = 3 selects 0, and p1 = 2 selects 2.
			if (defaultTab == 3)
			{
				defaultTab = 0;
			}
			GlobalNav.instance.setTab(defaultTab);
		}
		else if (event == 5)
		{
			GlobalNav.instance.setAboutText(new String( p3 ));
		}
		else if (event == 6)
		{
			// The app ID is read from the byte array p2, whereas the about text and widget labels
			// come from the char array p3.
			GlobalNav.instance.setAppID(new String( p2 ));
		}
		else if (event == 8)
		{
			return (GlobalNav.instance.isShowing() ? 1 : 0);
		}
		else if (event == 9)
		{
			// Events 9 to 12 return the collection's own result unchanged to the caller.
			return GNSWidgetCollection.instance.createSelectorWidget(new String(p3));
		}
		else if (event == 10)
		{
			return GNSWidgetCollection.instance.createSliderWidget(new String(p3), p1);
		}
		else if (event == 11)
		{
			return GNSWidgetCollection.instance.createButtonWidget(new String(p3));
		}
		else if (event == 12)
		{
			// The switch starts on only when p1 is exactly 1.
			return GNSWidgetCollection.instance.createSwitchWidget(new String(p3), (p1==1));
		}
		else if (event == 13)
		{
			GNSWidgetCollection.instance.addSelectorOption(p1, new String(p3));
		}
		else if (event == 14)
		{
			GNSWidgetCollection.instance.setSelectorDefaultOption(p1);
		}
		else if (event == 15)
		{
			GNSWidgetCollection.instance.doButtonAddText(p1, new String(p3));
		}
		return 0;
	}
	
	public static int mp3Event(int event, int p1, byte[] p2)
	{
		// Unlike soundEvent, nothing here checks DeviceSound.instance for null, so it must exist
		// for every DeviceSound event. For PLAY, any nonzero p1 is passed as true.
		if (event == DeviceSound.MP3_EVENT_PLAY)
		{
			DeviceSound.instance.playMP3( GluUtil.nativeBAToString( p2 ), p1 != 0 );
		}
		else if (event == DeviceSound.MP3_EVENT_PAUSE)
		{
			DeviceSound.instance.pauseMP3();
		}
		else if (event == DeviceSound.MP3_EVENT_RESUME)
		{
			DeviceSound.instance.resumeMP3();
		}
		else if (event == DeviceSound.MP3_EVENT_SEEK)
		{
			DeviceSound.instance.seekToMP3( p1 );
		}
		else if (event == DeviceSound.MP3_EVENT_STOP)
		{
			DeviceSound.instance.stopAndDestroyMP3();
		}
		else if (event == DeviceSound.MP3_EVENT_SOUND_DISABLED)
		{
			DeviceSound.instance.disableMP3();
		}
		else if (event == DeviceSound.MP3_EVENT_SOUND_ENABLED)
		{
			DeviceSound.instance.enableMP3();
		}
		else if (event == DeviceSound.MP3_EVENT_VOLUME_UP)
		{
			DeviceSound.instance.volumeUpMP3( p1 );
		}
		else if (event == DeviceSound.MP3_EVENT_VOLUME_DOWN)
		{
			DeviceSound.instance.volumeDownMP3( p1 );
		}
		else if (event == DeviceSound.MP3_EVENT_VOLUME_MUTE)
		{
			DeviceSound.instance.volumeMinMP3( p1 );
		}
		else if (event == DeviceSound.MP3_EVENT_VOLUME_MAX)
		{
			DeviceSound.instance.volumeMaxMP3( p1 );
		}
		else if (event == DeviceSound.MP3_EVENT_PROMPT_DELETE_MEDIA)
		{
			// The two media prompts and the declined-media query go to GluDownloadResMgr.instance
			// instead of DeviceSound.
			GluDownloadResMgr.instance.promptDeleteMediaDialog();
		}
		else if (event == DeviceSound.MP3_EVENT_PROMPT_ENABLE_MEDIA)
		{
			GluDownloadResMgr.instance.promptEnableMediaDialog();
		}
		else if (event == DeviceSound.MP3_EVENT_IS_MEDIA_DECLINED)
		{
			return (GluDownloadResMgr.instance.areAnyFilesDeclined() ? 1 : 0);
		}
		else if (event == DeviceSound.MP3_EVENT_VOLUME_SET)
		{
			DeviceSound.instance.volumeSetMP3( p1 );
		}
		else if (event == DeviceSound.MP3_EVENT_IS_MUSIC_PLAYING)
		{
			return (DeviceSound.instance.isMP3Playing() ? 1 : 0);
		}
		return 0;
	}
	
	public static int systemEvent(int event, int p1, byte[] p2)
	{
		if (event == GluJNI.NATIVE_SYSTEM_EVENT_NOTIFY_DESTROYED)
		{
			GameLet.instance.onNativeDestroyed();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_QUEUE_DESTROY)
		{
			GameLet.instance.queueDestroy();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK)
		{
			GameLet.instance.gameDisabledWakeLock();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK)
		{
			GameLet.instance.gameEnabledWakeLock();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME)
		{
			GameRenderer.instance.updateTime(p1);
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD)
		{
			// Passes true only when p1 is exactly 1.
			GluUtil.showKeyboard(p1 == 1);
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD)
		{
			GluUtil.hideKeyboard();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE)
		{
			// The path bytes are decoded with the platform default charset before the lookup.
			return (GluUtil.isResourceFile( new String( p2 ) ) ? 1 : 0);
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT)
		{
			GluUtil.promptUserQuit();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_UPGRADE)
		{
			GameLet.instance.upgradeLaunch();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_FORCED_UPGRADE)
		{
			GameLet.instance.forcedUpgradeLaunch();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_MORE_GAMES)
		{
			GameLet.instance.moreGamesLaunch();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_OPEN_URL)
		{
			GameLet.instance.platformRequest(new String(p2), false);
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_GET_TIME_SECONDS)
		{
			// Current time in seconds.
			long seconds = System.currentTimeMillis() / 1000;
			// Integer division drops the milliseconds, e.g. 1234567 ms gives 1234 s; the narrowing
			// cast then keeps only the low 32 bits of the seconds.
			return (int) seconds;
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_SET_IN_GAME_STATUS)
		{
			// The native layer tells the Java layer whether it is at the game screen.
			GameLet.instance.m_isInGame = (p1 == 1);
		}
		return 0;
	}
	
	/**
	 * Event 1 returns the push menu string as bytes, and events 5 and 6 return GluPush's alert or
	 * payload as is. Events 2 and 4 yield a one-byte array only when the result is nonzero: 1
	 * gives {1} and 0 gives null. Events 3, 7 and unknown codes return null.
	 */
	public static byte[] pushEvent(int event, int p1, byte[] p2)
	{
		byte[] rc = null;
		if( event == 1 )
		{
			String urbanName = GluUtil.getString(R.string.IDS_PUSH_MENU_OPTION);
			char[] strArr = urbanName.toCharArray();
			rc = GluUtil.charArrayToByteArray(strArr, true);
		}
		else
		{
			int ret = 0;
			if (event == 2)
			{
				ret = GluPush.instance.wasPushRefused();
			}
			else if (event == 3)
			{
				GameLet.instance.handlerRequestAirmail();
			}
			else if (event == 4)
			{
				ret = GluPush.instance.isPushPending();
			}
			else if( event == 5 )
			{
				rc = GluPush.instance.getCurrentAlert();
				return rc;
			}
			else if( event == 6 )
			{
				// push payload data
				rc = GluPush.instance.getCurrentPayload();
				return rc;
			}
			else if(event == 7 )
			{
				GluPush.instance.consumeEvent();
			}
			if (ret != 0)
			{
				rc = new byte[1];
				// The cast keeps only the low 8 bits of ret.
				rc[0] = (byte)ret;
			}
		}
		return rc;
	}
	
	public static int tapjoyEvent(int event, int p1, byte[] p2, char[] p3)
	{
		return 0;
	}
	
	/**
	 * Event 6 is the only event not logged on entry. The product name is trimmed after decoding,
	 * so surrounding whitespace does not reach IAP.
	 */
	public static int iapEvent(int event, int initCode, byte[] productName)
	{
		if (event != 6)
		{
			String s = (productName == null ? "null" : "not null");
			Debug.log("Entering callback GluJNI.iapEvent("+IAP.eventToString(event)+", "+initCode+", "+s+")");
		}
		String realPN = null;
		if (productName != null)
		{
			realPN = new String(productName).trim();
		}
		
		if (event == 1)
		{
			// Event 1 is answered even while IAP.instance is null; every later event needs the
			// instance and otherwise returns 0.
			return (IAP.isIAPSupported() ? 1 : 0);
		}
		if (IAP.instance == null)
		{
			return 0;
		}
		if (event == 2)
		{
			IAP.instance.buyProduct(realPN);
		}
		else if (event == 3)
		{
			IAP.instance.restoreUnclaimedItems();
		}
		else if (event == 4)
		{
			IAP.instance.init();
		}
		else if (event == 5)
		{
			// The transaction state is read from a static method, not from the instance.
			return IAP.getTransactionState();
		}
		else if (event == 6)
		{
			IAP.instance.tick(initCode);
		}
		else if (event == 7)
		{
			return IAP.instance.getProductType(realPN);
		}
		else if (event == 8)
		{
			return (IAP.instance.isProductValid(realPN) ? 1 : 0);
		}
		else if (event == 9)
		{
			return (IAP.doesIAPHaveButton() ? 1 : 0);
		}
		else if (event == 10)
		{
			IAP.instance.setButtonCenterXY(initCode);
		}
		else if (event == 11)
		{
			IAP.instance.setButtonVisible(initCode);
		}
		else if (event == 12)
		{
			return (IAP.instance.isIAPConnected() ? 1 : 0);
		}
		else if (event == 13)
		{
			IAP.instance.querySingleProduct(realPN);
		}
		else if (event == 14)
		{
			IAP.initSingleProduct(realPN);
		}
		return 0;
	}
	
	/**
	 * With no IAP instance, the result is "@" as a char array. Property 105 returns the currency
	 * symbol and ignores the product name. Any other property maps the untrimmed decoded name
	 * through getRealProductId first.
	 */
	public static char[] iapGetter(int property, byte[] productNameByte)
	{
		String result = null;
		
		if (IAP.instance == null)
		{
			Debug.log("Warning: Called iapGetter() when IAP null");
			result = "@";
		}
		else if (property == 105)
		{
			// currency symbol
			result = IAP.instance.getCurrencySymbol();
		}
		else
		{
			String requestedProductName = new String(productNameByte);
			String realPN = IAP.instance.getRealProductId(requestedProductName);
			result = IAP.instance.getAttribute(property, realPN);
		}
		// result must be non-null here, because toCharArray is called on it without a check.
		return result.toCharArray();
	}
	
	public static int gameCenterEvent(int event, int param1, int param2)
	{
		return 0;
	}
	
	public static int gameSpecificEvent(int event, int p1, byte[] p2)
	{
		return 0;
	}
}
