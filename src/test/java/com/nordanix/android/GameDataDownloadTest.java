/*
 * Runs the download screen end to end, from the game's launch, against a local game data server.
 * Static helpers read the screen state and text, total and check the pack files, and wait for the
 * game to start; DownloadRulesTest and BackupTest reuse them. The tests cover a full download, a
 * failed connection and its retry, a download cut off by the app's end and resumed with or without
 * range support, and deleting data that is already in place. The server field is stopped after
 * each test if one was started.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordanix.android.stubs.GameDataServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download screen's jobs, from GameLet's launch, against the game data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameDataDownloadTest
{
	static final int HVGA = 0;
	GameDataServer server;

	@After
	public void stopServer()
	{
		if (server != null) {
			server.stop();
		}
	}

	static int state()
	{
		// Reports ST_INVALID while no download view exists, so the waits can start before the
		// screen does.
		return ResFileDownloadView.instance == null ? ResFileDownloadView.ST_INVALID : ResFileDownloadView.instance.m_state;
	}

	static void untilState(GameScreen screen, int state)
	{
		screen.until(() -> state() == state, 20000);
	}

	/** The text the download screen shows. */
	static String text()
	{
		// Returns the text of the first text area among the widgets, or null if there is none.
		for (ResFileDownloadView.GluWidget widget : ResFileDownloadView.instance.m_widgets) {
			if (widget instanceof ResFileDownloadView.GluTextArea) {
				return ((ResFileDownloadView.GluTextArea) widget).m_text;
			}
		}
		return null;
	}

	static String string(int id, Object... args)
	{
		return String.format(GluUtil.getString(id), args);
	}

	/** Bytes of the pack files of that row in the directory. */
	static long packBytes(File dir, int row)
	{
		// Missing files count as length 0, so the total also measures a partial download.
		long total = 0;
		for (String name : GenSettings.SPECIAL_RES_FILENAME_ARRAY[row]) {
			total += new File(dir, name).length();
		}
		return total;
	}

	static void assertPacksComplete(File dir, int row)
	{
		for (int i = 0; i < GenSettings.SPECIAL_RES_FILENAME_ARRAY[row].length; i++) {
			File pack = new File(dir, GenSettings.SPECIAL_RES_FILENAME_ARRAY[row][i]);
			assertEquals(pack.getName(), GenSettings.SPECIAL_RES_FILESIZE_ARRAY[row][i], pack.length());
		}
		// A complete download also leaves the resource file, one byte long.
		assertEquals(1, new File(dir, GameLet.RESOURCE_FILENAME).length());
	}

	static void untilGameRuns(GameScreen screen) throws Exception
	{
		screen.until(() -> GluView.instance != null && GameLet.instance.m_JNIinit, 60000);
		assertTrue(GameScreen.nativeCalls().contains("initGLAttributes"));
	}

	@Test
	public void phoneMemoryDownloadSplitsThePacksAndStartsTheGame() throws Exception
	{
		server = GameDataServer.start();
		GameScreen screen = GameScreen.launch();
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
		// The prompt gives the row-0 total as 80,248KB.
		assertEquals(string(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL, "80,248KB"), text());

		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DOWNLOAD_TO_DISK);
		File save = GameScreen.saveDirectory();
		// The wait for more than 20,000,000 bytes catches the download midway; one frame then
		// refreshes the progress text, whose total is 82,174,055 bytes.
		screen.until(() -> packBytes(save, HVGA) > 20000000, 30000);
		screen.frame();
		assertTrue(text(), text().matches("Downloading game data: [0-9,]+ of 82,174,055 bytes\nFile: pack[0-9]_hvga.big"));

		untilState(screen, ResFileDownloadView.ST_READY_TO_PLAY);
		untilGameRuns(screen);
		assertPacksComplete(save, HVGA);
		byte[] status = Files.readAllBytes(new File(save, "dlstatus.dat").toPath());
		assertEquals(2 + 255, status.length);
		assertEquals(0, status[0]);
		// After a finished download, status byte 0 is 0 and byte 1 is 1.
		assertEquals(1, status[1]);
	}

	@Test
	public void unreachableServerShowsTheFailureRetryCompletesExitLeaves() throws Exception
	{
		GameScreen screen = GameScreen.launch();
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DOWNLOAD_TO_DISK);
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_ERROR);
		assertEquals(string(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED), text());
		// Declining the retry finishes the activity.
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_RETRY_NO);
		assertTrue(screen.game.isFinishing());
		screen.controller.pause().stop().destroy();

		screen = GameScreen.launch();
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DOWNLOAD_TO_DISK);
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_ERROR);
		// The server is started only after the error appears, so the retry can succeed.
		server = GameDataServer.start();
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_RETRY_YES);
		// nothing reached the disk, so the files' check leads back to the choice of storage
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DOWNLOAD_TO_DISK);
		untilGameRuns(screen);
		assertPacksComplete(GameScreen.saveDirectory(), HVGA);
	}

	/** Bytes of the packs, which the server serves end to end, checked at every 4093rd offset. */
	static void assertPacksHoldTheServedBytes(File dir, int row) throws Exception
	{
		// The served data runs end to end across packs, so offset carries each pack's start into
		// the server's byte sequence.
		long offset = 0;
		for (String name : GenSettings.SPECIAL_RES_FILENAME_ARRAY[row]) {
			byte[] pack = Files.readAllBytes(new File(dir, name).toPath());
			for (int i = 0; i < pack.length; i += 4093) {
				assertEquals(name, GameDataServer.at(offset + i), pack[i]);
			}
			offset += pack.length;
		}
	}

	/** A download cut off by the app's end inside the third pack; the next start offers to resume. */
	GameScreen cutOffAndRelaunch(long cutAt) throws Exception
	{
		server = GameDataServer.start();
		// The server stops sending at cutAt, and the wait below requires exactly that many bytes
		// on disk.
		server.stallAt = cutAt;
		GameScreen screen = GameScreen.launch();
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DOWNLOAD_TO_DISK);
		File save = GameScreen.saveDirectory();
		screen.until(() -> packBytes(save, HVGA) == cutAt, 30000);
		// The download thread is captured before destroy. After the server cuts the connection,
		// joining it ensures the thread has ended before the relaunch.
		Thread download = GluDownloadResMgr.instance.m_downloadThread;
		screen.controller.pause().stop().destroy();
		server.cut();
		download.join(10000);

		screen = GameScreen.launch();
		untilState(screen, ResFileDownloadView.ST_DOWNLOAD_RESUME);
		assertEquals(string(R.string.IDS_DOWNLOAD_RESUME_PROMPT, string(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY)), text());
		return screen;
	}

	@Test
	public void downloadCutOffByTheAppsEndResumesAtTheNextStartWhereItStopped() throws Exception
	{
		int[] sizes = GenSettings.SPECIAL_RES_FILESIZE_ARRAY[HVGA];
		// Sizes of the first two packs plus 1000 puts the cut 1000 bytes into the third pack.
		long cutAt = sizes[0] + sizes[1] + 1000;
		GameScreen screen = cutOffAndRelaunch(cutAt);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_RESUME);
		untilGameRuns(screen);
		// The resume asks for the rest starting at the cut offset.
		assertEquals("bytes=" + cutAt + "-", server.lastRange);
		assertPacksComplete(GameScreen.saveDirectory(), HVGA);
		assertPacksHoldTheServedBytes(GameScreen.saveDirectory(), HVGA);
	}

	@Test
	public void aServerWithoutRangesSendsTheWholeDataAgainWhichReplacesThePacksFromTheFirst() throws Exception
	{
		int[] sizes = GenSettings.SPECIAL_RES_FILESIZE_ARRAY[HVGA];
		GameScreen screen = cutOffAndRelaunch(sizes[0] + sizes[1] + 1000);
		// When the range is ignored, the whole data comes again from byte 0, and the packs are
		// rewritten from the first one with contents that still match.
		server.ignoresRange = true;
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_RESUME);
		untilGameRuns(screen);
		assertPacksComplete(GameScreen.saveDirectory(), HVGA);
		assertPacksHoldTheServedBytes(GameScreen.saveDirectory(), HVGA);
	}

	@Test
	public void withTheDataInPlaceDeleteRemovesItAndPlayStartsTheGame() throws Exception
	{
		File save = GameScreen.saveDirectory();
		GameScreen.placeGameData(save, HVGA);
		GameScreen screen = GameScreen.launch();
		untilState(screen, ResFileDownloadView.ST_PLAY_DELETE_PROMPT);
		assertEquals(string(R.string.IDS_PLAY_OR_DELETE_PROMPT), text());
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DELETE);
		untilState(screen, ResFileDownloadView.ST_DELETE_CONFIRM);
		assertEquals(string(R.string.IDS_DELETE_CONFIRM, "80,248KB"), text());
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_DELETE_YES);
		untilState(screen, ResFileDownloadView.ST_DELETE_MESSAGE);
		assertEquals(string(R.string.IDS_DELETE_SUCCESS), text());
		assertEquals(0, packBytes(save, HVGA));
		assertTrue(!new File(save, GameLet.RESOURCE_FILENAME).exists());
		// Tapping after the delete message finishes the activity.
		screen.tap(10, 200);
		assertTrue(screen.game.isFinishing());
		screen.controller.pause().stop().destroy();

		untilGameRuns(GameScreen.playGame());
	}
}
