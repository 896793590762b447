/*
 * Checks the rules the download screen's launch relies on: the smaller screen side picks a row of
 * pack names, pack sizes and URL key; packs are checked against their expected sizes; and the
 * status file is read and rewritten. Tests place data in the save directory, alter it, launch to a
 * given screen state and inspect the files.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the download screen rests on: screen class, pack sizes, the status file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest
{
	File save = GameScreen.saveDirectory();

	static GameScreen launchTo(int state)
	{
		GameScreen screen = GameScreen.launch();
		GameDataDownloadTest.untilState(screen, state);
		return screen;
	}

	static void resize(File file, long length) throws Exception
	{
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(length);
		}
	}

	File pack(int i)
	{
		return new File(save, GenSettings.SPECIAL_RES_FILENAME_ARRAY[0][i]);
	}

	@Test
	public void theSmallerScreenSidePicksTheScreenClassItsPacksAndItsUrlKey() throws Exception
	{
		// The smaller sides 320, 321, 480 and 481 map to rows 0, 1, 1 and 2, so 320 and 480 still
		// fall in the lower class.
		String[] qualifiers = { "w800dp-h320dp", "w800dp-h321dp", "w800dp-h480dp", "w800dp-h481dp" };
		int[] rows = { 0, 1, 1, 2 };
		String[] keys = { "Glu-Special-File-URL-HVGA", "Glu-Special-File-URL-WVGA", "Glu-Special-File-URL-WVGA", "Glu-Special-File-URL-DVGA" };
		for (int i = 0; i < rows.length; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			GameScreen screen = launchTo(ResFileDownloadView.ST_DOWNLOAD_PROMPT);
			assertEquals(keys[i], GameLet.KEY_SPECIAL_FILE_URL);
			// assertSame requires the game to reuse the settings arrays themselves, not copies of
			// them.
			assertSame(GenSettings.SPECIAL_RES_FILENAME_ARRAY[rows[i]], GameLet.SPECIAL_RES_FILENAME_ARRAY);
			assertSame(GenSettings.SPECIAL_RES_FILESIZE_ARRAY[rows[i]], GameLet.SPECIAL_RES_FILESIZE_ARRAY);
			screen.controller.pause().stop().destroy();
		}
	}

	@Test
	public void aShortPackIsKeptForResumeAndAnOversizedOneDeleted() throws Exception
	{
		GameScreen.placeGameData(save, 0);
		// Pack 3 is one byte short and is kept for a resume; pack 5 is one byte long and is
		// deleted; pack 6 is left at full size.
		resize(pack(3), pack(3).length() - 1);
		resize(pack(5), pack(5).length() + 1);
		launchTo(ResFileDownloadView.ST_DOWNLOAD_RESUME);
		assertEquals(GenSettings.SPECIAL_RES_FILESIZE_ARRAY[0][3] - 1, pack(3).length());
		assertTrue(!pack(5).exists());
		assertEquals(GenSettings.SPECIAL_RES_FILESIZE_ARRAY[0][6], pack(6).length());
	}

	@Test
	public void packsThatPassedOnceAndNoLongerDoAreAllDeleted() throws Exception
	{
		GameScreen.placeGameData(save, 0);
		resize(pack(3), pack(3).length() - 1);
		// The status file is 2 + 255 bytes; byte 1 is the flag a finished download leaves set to
		// 1.
		byte[] status = new byte[2 + 255];
		status[1] = 1;
		Files.write(new File(save, "dlstatus.dat").toPath(), status);
		launchTo(ResFileDownloadView.ST_DOWNLOAD_RESUME);
		// With the flag set and pack 3 short, every pack is deleted and the flag is cleared.
		assertEquals(0, GameDataDownloadTest.packBytes(save, 0));
		assertEquals(0, Files.readAllBytes(new File(save, "dlstatus.dat").toPath())[1]);
	}

	@Test
	public void anOldOneByteStatusFileIsRewrittenInTheCurrentLayout() throws Exception
	{
		// An old file holding the single byte 1 is rewritten as 257 bytes, with that value in byte
		// 0 and zeros after it.
		Files.write(new File(save, "dlstatus.dat").toPath(), new byte[] { 1 });
		launchTo(ResFileDownloadView.ST_DOWNLOAD_PROMPT);
		byte[] status = new byte[2 + 255];
		status[0] = 1;
		assertArrayEquals(status, Files.readAllBytes(new File(save, "dlstatus.dat").toPath()));
	}
}
