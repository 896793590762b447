package com.nordanix.android;

import org.robolectric.Robolectric;
import com.nordanix.android.stubs.ShadowGLSurfaceView;

/**
 * Plays the native engine's part in the service tests: starts the running game and waits until
 * its init has run, then tells what reached the native stand-in.
 */
public class NativeDriver
{
	/**
	 * The running game, past its init on the GL thread (which ends with initNativeLibrary), as
	 * native drives it.
	 */
	public static GameScreen runningGame() throws Exception
	{
		GameScreen screen = GameScreen.playGame();
		screen.until(() -> reached("initNativeLibrary"), 10000);
		return screen;
	}

	/**
	 * Launches as GameScreen.launch does, with one more entry in the native properties before
	 * Settings reads them (what the properties file would give).
	 */
	public static GameScreen launchWith(String key, String value)
	{
		ShadowGLSurfaceView.endAll();
		GameScreen.NATIVE_LOG.delete();
		GameScreen screen = new GameScreen();
		screen.controller = Robolectric.buildActivity(GameLet.class).create();
		screen.game = screen.controller.get();
		screen.game.m_nativeProperties.put(key, value);
		Settings.determineSettingsFromPropertiesFile();
		screen.controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return screen;
	}

	/** Taps Play on the download screen (the game data in place) and waits until the game runs. */
	public static void play(GameScreen screen)
	{
		screen.tapPlay();
		screen.until(() -> reached("initNativeLibrary"), 10000);
	}

	/** Whether a native call line containing the text reached the stand-in. */
	public static boolean reached(String text)
	{
		return count(text) > 0;
	}

	public static int count(String text)
	{
		try {
			return GameScreen.nativeCalls().split(java.util.regex.Pattern.quote(text), -1).length - 1;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
