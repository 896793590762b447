package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Writes under /sdcard/glu: run it under flock /tmp/sdcard.lock. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest
{
	private static final File SD_GLU = new File("/sdcard/glu");
	private static final File BACKUP = new File(SD_GLU, "gunbroscn");

	@Before
	@After
	public void cleanSdCard() throws IOException
	{
		if (SD_GLU.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(SD_GLU.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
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

	private static void write(File file, int size) throws IOException
	{
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(size);
		}
	}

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
		GameScreen.placeGameData(save, 0);
		GameScreen screen = launch();
		String app = GluUtil.getString(R.string.app_name);
		dismissDialog(screen, String.format(GluUtil.getString(R.string.IDS_BACKUP_DISCLOSURE), app, app, "/sdcard/glu/gunbroscn"));
		NativeDriver.play(screen);
		write(new File(save, "profile.sav"), 300);
		screen.controller.pause().stop().destroy();
		assertEquals("[profile.sav]", Arrays.toString(backedUp()));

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
		screen.until(() -> GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing(), 5000);
		write(new File(save, "keep.sav"), 100 * 1024);
		write(new File(save, "large.sav"), 100 * 1024 + 1);
		write(new File(save, "alert.png"), 10);
		write(new File(save, "replays/one.sav"), 10);
		write(new File(save, "session.dat"), 10);
		write(new File(save, "android_push_data.dat"), 10);
		write(new File(save, "Credentials.dat"), 10);
		screen.controller.pause().stop().destroy();
		assertEquals("[keep.sav]", Arrays.toString(backedUp()));

		write(new File(BACKUP, "keep.sav"), 20);
		GameScreen restarted = launch();
		restarted.until(() -> ResFileDownloadView.instance != null, 5000);
		for (int i = 0; i < 30; i++) {
			restarted.frame();
		}
		assertFalse(GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing());
		assertEquals(100 * 1024, new File(save, "keep.sav").length());
		assertTrue(new File(save, "large.sav").exists());
	}
}
