/*
 * Checks that choosing the SD card at the download prompt puts the game's packs under /sdcard/glu
 * and lets the game start. Each test is set up by mounting a card and is cleaned by stopping the
 * GameDataServer and deleting the directory. The work runs through the shared helpers in
 * GameDataDownloadTest.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import com.nordanix.android.stubs.GameDataServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The download to the SD card: writes the real /sdcard/glu, cleaned before and after. */
@RunWith(RobolectricTestRunner.class)
public class SdCardDownloadTest
{
	static final File GLU = new File("/sdcard/glu");
	GameDataServer server;

	@Before
	public void mountCard() throws Exception
	{
		// Cleaning first removes files a previous run left, which would otherwise count as
		// downloaded packs.
		clean();
		// the device's part: a mounted card at /sdcard
		new File("/sdcard").mkdir();
		// The app writes to the card only while the shadow reports it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void clean() throws Exception
	{
		// Null when the test failed before starting the server, and on the call from mountCard.
		if (server != null) {
			server.stop();
		}
		GluUtil.rmrf(GLU);
		GLU.delete();
	}

	@Test
	public void sdCardDownloadPutsThePacksOnTheCardAndStartsTheGame() throws Exception
	{
		server = GameDataServer.start();
		GameScreen screen = GameScreen.launch();
		GameDataDownloadTest.untilState(screen, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DOWNLOAD_TO_SDCARD);
		GameDataDownloadTest.untilGameRuns(screen);
		GameDataDownloadTest.assertPacksComplete(new File(GLU, "gunbroscn"), GameDataDownloadTest.HVGA);
		// Zero pack bytes in the save directory shows the packs went only to the card.
		assertEquals(0, GameDataDownloadTest.packBytes(GameScreen.saveDirectory(), GameDataDownloadTest.HVGA));
	}
}
