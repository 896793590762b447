/*
 * Tests the optional media step that runs before the game when the shipped properties list
 * Glu-Optional-Res-* entries. A shadow of Resources appends those entries to the raw properties
 * resource, and a local GameDataServer serves the files. Yes downloads them beside the game data;
 * never declines them. statuses() reads one byte per optional file from dlstatus.dat. Later,
 * native calls mp3Event to ask whether media were declined and to open the delete or enable
 * dialogs, which the game shows as its modal dialog.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import com.nordanix.android.stubs.GameDataServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The optional media: with Glu-Optional-Res-* keys added to the shipped properties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptionalMediaTest.PropertiesWithOptionalMedia.class)
public class OptionalMediaTest
{
	/**
	 * Two files of 300000 and 200000 bytes; the prompt shows the total of 500000 bytes as 488KB,
	 * since 500000 / 1024 is about 488.
	 */
	static final String[] OPTIONAL = {
		"Glu-Optional-Res-Size-0=300000",
		"Glu-Optional-Res-File-0=bonus_0.mp3",
		"Glu-Optional-Res-URL-0=http://127.0.0.1:18080/optional/bonus_0.mp3",
		"Glu-Optional-Res-Size-1=200000",
		"Glu-Optional-Res-File-1=bonus_1.ogg",
		"Glu-Optional-Res-URL-1=http://127.0.0.1:18080/optional/bonus_1.ogg",
	};

	/** The app's raw properties with the optional keys at the end. */
	@Implements(Resources.class)
	public static class PropertiesWithOptionalMedia extends ShadowResources
	{
		@RealObject Resources m_real;

		@Implementation
		protected InputStream openRawResource(int id)
		{
			// Calls the unshadowed openRawResource through the reflector, so the real resource is
			// read and only the properties resource gets extended.
			InputStream raw = reflector(Raw.class, m_real).openRawResource(id);
			// The leading newline keeps the first added key off the shipped file's last line.
			return id != R.raw.properties ? raw
					: new SequenceInputStream(raw, new ByteArrayInputStream(("\n" + String.join("\n", OPTIONAL) + "\n").getBytes()));
		}

		@ForType(Resources.class)
		interface Raw
		{
			@Direct
			InputStream openRawResource(int id);
		}
	}

	GameDataServer server;
	/**
	 * Computed when each test instance is made; each test places the game data there before
	 * launching.
	 */
	File save = GameScreen.saveDirectory();

	@After
	public void stopServer()
	{
		if (server != null) {
			server.stop();
		}
	}

	byte[] statuses() throws Exception
	{
		byte[] file = Files.readAllBytes(new File(save, "dlstatus.dat").toPath());
		// Skips the first 257 bytes; each byte after that is one file's status, in the order of
		// the optional entries, e.g. {3, 3} once both have downloaded.
		return Arrays.copyOfRange(file, 257, file.length);
	}

	static AlertDialog dialog(GameScreen screen, AlertDialog after)
	{
		// Waits for a modal dialog other than the given one, so a follow-up dialog can be told
		// apart from the one just answered.
		screen.until(() -> GluUtil.isModalDialogOpen() && GameLet.instance.m_modalDialog != after, 10000);
		return GameLet.instance.m_modalDialog;
	}

	/** Native asks for a media dialog, and the user answers yes: the message that follows. */
	static String answerYes(GameScreen screen, int mp3Event, String prompt)
	{
		GluJNICallback.mp3Event(mp3Event, 0, null);
		AlertDialog asked = dialog(screen, null);
		assertEquals(prompt, shadowOf(asked).getMessage().toString());
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.frame();
		// Yes leads to a second dialog; its message is returned.
		return shadowOf(dialog(screen, asked)).getMessage().toString();
	}

	@Test
	public void yesDownloadsTheMediaBesideTheGameDataAndNativeCanDeleteThem() throws Exception
	{
		GameScreen.placeGameData(save, GameDataDownloadTest.HVGA);
		server = GameDataServer.start(OPTIONAL);
		GameScreen screen = GameScreen.launch();
		// With the game data already placed, launching goes straight to the optional prompt.
		GameDataDownloadTest.untilState(screen, ResFileDownloadView.ST_DOWNLOAD_OPTIONAL_PROMPT);
		assertEquals(GameDataDownloadTest.string(R.string.IDS_OPTIONAL_DOWNLOAD_PROMPT,
				GluUtil.getString(R.string.app_name), ".mp3, .ogg", 2, "488KB"), GameDataDownloadTest.text());
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_OPTIONAL_YES);
		GameDataDownloadTest.untilGameRuns(screen);
		assertEquals(300000, new File(save, "bonus_0.mp3").length());
		assertEquals(200000, new File(save, "bonus_1.ogg").length());
		assertArrayEquals(new byte[] { 3, 3 }, statuses());
		// After a full download, IS_MEDIA_DECLINED answers 0.
		assertEquals(0, GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_IS_MEDIA_DECLINED, 0, null));

		assertEquals(GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_CONFIRM),
				answerYes(screen, DeviceSound.MP3_EVENT_PROMPT_DELETE_MEDIA, GameDataDownloadTest.string(R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT, "488KB")));
		assertTrue(!new File(save, "bonus_0.mp3").exists() && !new File(save, "bonus_1.ogg").exists());
		assertArrayEquals(new byte[] { 0, 0 }, statuses());
		// Asked again, the prompt counts none of the deleted files.
		AlertDialog confirm = GameLet.instance.m_modalDialog;
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.until(() -> !GluUtil.isModalDialogOpen(), 5000);
		GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_PROMPT_DELETE_MEDIA, 0, null);
		assertEquals(GluUtil.getString(R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT_WITH_NOTHING),
				shadowOf(dialog(screen, confirm)).getMessage().toString());
	}

	@Test
	public void neverRefusesTheRestAndNativeCanOfferThemAgainKeepingWhatIsThere() throws Exception
	{
		GameScreen.placeGameData(save, GameDataDownloadTest.HVGA);
		// the server has only the first file: the second fails
		server = GameDataServer.start(Arrays.copyOf(OPTIONAL, 3));
		GameScreen screen = GameScreen.launch();
		GameDataDownloadTest.untilState(screen, ResFileDownloadView.ST_DOWNLOAD_OPTIONAL_PROMPT);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_OPTIONAL_YES);
		// The missing second file ends in the error state with the connection-failed text.
		GameDataDownloadTest.untilState(screen, ResFileDownloadView.ST_DOWNLOAD_OPTIONAL_ERROR);
		assertEquals(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED), GameDataDownloadTest.text());
		// The first launch ends here; the second launch finds the first file kept.
		screen.controller.pause().stop().destroy();

		screen = GameScreen.launch();
		GameDataDownloadTest.untilState(screen, ResFileDownloadView.ST_DOWNLOAD_OPTIONAL_PROMPT);
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_OPTIONAL_NEVER);
		GameDataDownloadTest.untilState(screen, ResFileDownloadView.ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT);
		assertEquals(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT), GameDataDownloadTest.text());
		screen.tapWidget(ResFileDownloadView.WIDGET_ID_OPTIONAL_NEVER_YES);
		GameDataDownloadTest.untilGameRuns(screen);
		// The downloaded first file keeps status 3, and the declined second one reads 1.
		assertArrayEquals(new byte[] { 3, 1 }, statuses());
		assertEquals(1, GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_IS_MEDIA_DECLINED, 0, null));

		assertEquals(GluUtil.getString(R.string.IDS_ENABLE_OPTIONAL_MEDIA_CONFIRM),
				answerYes(screen, DeviceSound.MP3_EVENT_PROMPT_ENABLE_MEDIA, GluUtil.getString(R.string.IDS_ENABLE_OPTIONAL_MEDIA_PROMPT)));
		// Enabling keeps the first file at its 300000 bytes, and the second file's status goes
		// back to 0.
		assertEquals(300000, new File(save, "bonus_0.mp3").length());
		assertArrayEquals(new byte[] { 3, 0 }, statuses());
		assertEquals(0, GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_IS_MEDIA_DECLINED, 0, null));
	}
}
