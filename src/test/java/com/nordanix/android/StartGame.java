package com.nordanix.android;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): launches GameLet with the stand-ins,
 * plays the screen's part for a few seconds and writes what the window shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		GameScreen screen = GameScreen.launch();
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			screen.frame();
		}
		File png = new File("target/start.png");
		screen.savePng(png);
		System.out.println("The game's screen is in " + png.getAbsolutePath());
	}
}
