/*
 * Launches the game without its data and refreshes the screen until the download screen shows its
 * download prompt, then checks the native record and the activity's first view.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLetStartTest
{
	@Test
	public void launchReachesTheDownloadPromptThroughTheGlProbeAndNative() throws Exception
	{
		GameScreen screen = GameScreen.launch();
		screen.until(() -> ResFileDownloadView.instance != null
				&& ResFileDownloadView.instance.m_state == ResFileDownloadView.ST_DOWNLOAD_PROMPT, 10000);

		String calls = GameScreen.nativeCalls();
		// Only first occurrences count: the link call must be recorded, and the constants call
		// must come after it.
		int link = calls.indexOf("initJNILink");
		int constants = calls.indexOf("setJavaGeneratedConstants");
		assertTrue(calls, link >= 0 && constants > link);
		assertEquals(screen.game.initialMenuView, ResDownloadViewGroup.instance);
	}
}
