/*
 * Checks the SD-card backup of game saves: files are copied out when the game is destroyed and
 * copied back when the save directory has lost them. Each test starts from a clean /sdcard/glu
 * with mounted storage, and launches the game with online play disabled so that backup is on. The
 * dialog helper waits for the modal dialog, compares its text and taps its neutral button.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Writes under the real /sdcard/glu, cleaned before and after each test. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest
{
	private static final File SD_GLU = new File("/sdcard/glu");
	private static final File BACKUP = new File(SD_GLU, "gunbroscn");

	@Before
	@After
	public void cleanSdCard() throws IOException
	{
		// The contents are removed first and the directory itself afterwards; storage is set back
		// to mounted for the next test.
		GluUtil.rmrf(SD_GLU);
		SD_GLU.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Settings keep their values across tests in the sandbox: SD backup goes back off. */
	@After
	public void backupOff()
	{
		Settings.NO_SD_BACKUP = true;
	}

	/** A launch with online play disabled, as the properties file would set it: SD backup on. */
	private static GameScreen launch()
	{
		return NativeDriver.launchWith("Glu-Online-Play-Disabled", "true");
	}

	/** Waits for the modal dialog, checks its text and taps its button. */
	private static void dismissDialog(GameScreen screen, String text)
	{
		screen.until(() -> GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing(), 5000);
		assertEquals(text, GameLet.instance.m_modalDialogText);
		GameLet.instance.m_modalDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}


	/**
	 * The names are sorted so the string comparisons below do not depend on listing order.
	 */
	private static String[] backedUp()
	{
		String[] names = BACKUP.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void savesAreBackedUpAtExitAndRestoredWhenTheSaveDirectoryLostThem() throws Exception
	{
		File save = GameScreen.saveDirectory();
		// Placing the row-0 game data lets the launch skip the download screen.
		GameScreen.placeGameData(save, 0);
		GameScreen screen = launch();
		String app = GluUtil.getString(R.string.app_name);
		// The first launch with backup on shows the disclosure dialog, which names the app twice
		// and the backup path.
		dismissDialog(screen, String.format(GluUtil.getString(R.string.IDS_BACKUP_DISCLOSURE), app, app, "/sdcard/glu/gunbroscn"));
		NativeDriver.play(screen);
		GameScreen.placeFile(new File(save, "profile.sav"), 300);
		// Destroying the activity is what triggers the backup of the 300-byte profile.
		screen.controller.pause().stop().destroy();
		assertEquals("[profile.sav]", Arrays.toString(backedUp()));

		// With the save directory gone, the next launch restores from the card and tells the
		// player so.
		GluUtil.rmrf(save);
		GameScreen restarted = launch();
		dismissDialog(restarted, String.format(GluUtil.getString(R.string.IDS_RESTORE_OCCURED), app));
		assertEquals(300, new File(save, "profile.sav").length());
	}

	@Test
	public void backupSkipsListedLargePngAndDirectoryFilesAndRestoreKeepsExistingSaves() throws Exception
	{
		File save = GameScreen.saveDirectory();
		GameScreen.placeGameData(save, 0);
		GameScreen screen = launch();
		// The dialog is only waited for, not dismissed; files are placed while it is showing.
		screen.until(() -> GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing(), 5000);
		// Exactly 100 * 1024 bytes is still backed up; one byte more is skipped.
		GameScreen.placeFile(new File(save, "keep.sav"), 100 * 1024);
		GameScreen.placeFile(new File(save, "large.sav"), 100 * 1024 + 1);
		// The PNG, the file in a subdirectory and the three named .dat files are all expected to
		// be left out.
		GameScreen.placeFile(new File(save, "alert.png"), 10);
		GameScreen.placeFile(new File(save, "replays/one.sav"), 10);
		GameScreen.placeFile(new File(save, "session.dat"), 10);
		GameScreen.placeFile(new File(save, "android_push_data.dat"), 10);
		GameScreen.placeFile(new File(save, "Credentials.dat"), 10);
		screen.controller.pause().stop().destroy();
		assertEquals("[keep.sav]", Arrays.toString(backedUp()));

		// A smaller 20-byte copy in the backup must not replace the existing 102400-byte save.
		GameScreen.placeFile(new File(BACKUP, "keep.sav"), 20);
		GameScreen restarted = launch();
		restarted.until(() -> ResFileDownloadView.instance != null, 5000);
		// Thirty frames give a restore dialog time to appear; none must show.
		for (int i = 0; i < 30; i++) {
			restarted.frame();
		}
		assertFalse(GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing());
		assertEquals(100 * 1024, new File(save, "keep.sav").length());
		assertTrue(new File(save, "large.sav").exists());
	}
}
