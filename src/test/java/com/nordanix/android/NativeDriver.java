package com.nordanix.android;

/**
 * Plays the native engine's part in the service tests: starts the running game and waits until
 * native ticks it, then tells what reached the native stand-in.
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

	/** Whether a native call line containing the text reached the stand-in. */
	public static boolean reached(String text)
	{
		try {
			return GameScreen.nativeCalls().contains(text);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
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
