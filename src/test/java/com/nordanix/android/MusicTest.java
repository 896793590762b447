/*
 * Tests GluJNICallback.mp3Event against ShadowMediaPlayer. A create listener collects each
 * MediaPlayer in order, so last() is the newest player and the list size counts the players made.
 * Setup gives every source a 10 s length and makes a file's data source read as its first bytes,
 * which mp3() fills with the file's own path, so getDataSource can be compared with
 * DataSource.toDataSource of the expected path. One test walks through play, pause, seek, resume,
 * volume, stop and sound on/off. The other shows that the save directory is searched before
 * /sdcard/glu/gunbroscn and that a missing file stops the music.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The engine's MP3 calls on a running game. ShadowMediaPlayer is the device's player; the MP3
 * files are made by the run, each holding its own name and place as its bytes, which the player
 * reports as its source. Writes under the real /sdcard/glu, cleaned before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
	/**
	 * Filled only by the second test; cleanSdCard removes the whole /sdcard/glu tree before and
	 * after each test.
	 */
	private static final File SD_DIR = new File("/sdcard/glu/gunbroscn");
	private final List<MediaPlayer> m_players = new ArrayList<>();

	private static void cleanSdCard()
	{
		GluUtil.rmrf(new File("/sdcard/glu"));
		new File("/sdcard/glu").delete();
	}

	@Before
	public void device() throws Exception
	{
		cleanSdCard();
		// The device's decoder: any file plays for 10 s, and its source reads as its content.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Reads up to 400 bytes from offset 0 of the descriptor, which is the file's own path
		// text, and returns them as the source string; a failed read fails the test.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				ByteBuffer content = ByteBuffer.allocate(400);
				new FileInputStream(fd).getChannel().read(content, 0);
				return new String(content.array(), 0, content.position(), StandardCharsets.US_ASCII);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Records every player the game creates, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(player));
	}

	@After
	public void clean()
	{
		// Resets the descriptor transform so later tests get the default.
		DataSource.reset();
		cleanSdCard();
	}

	private static void mp3(File dir, String name) throws Exception
	{
		dir.mkdirs();
		// The content is the path in US-ASCII, e.g. save + "/1.mp3", which the transform reads
		// back as the source.
		Files.write(new File(dir, name).toPath(), (dir + "/" + name).getBytes(StandardCharsets.US_ASCII));
	}

	private static int mp3Event(int event, int p1, String name)
	{
		// The name is sent NUL-terminated, as US-ASCII bytes.
		return GluJNICallback.mp3Event(event, p1, name == null ? null : (name + "\0").getBytes(StandardCharsets.US_ASCII));
	}

	private ShadowMediaPlayer last()
	{
		// The newest player; fails with an index error if none was made.
		return shadowOf(m_players.get(m_players.size() - 1));
	}

	@Test
	public void engineMusicPlaysTheNamedFileAndFollowsTheEngine() throws Exception
	{
		GameScreen.playGame();
		File save = GameScreen.saveDirectory();
		mp3(save, "1.mp3");

		mp3Event(DeviceSound.MP3_EVENT_PLAY, 1, "1.mp3");
		assertEquals(DataSource.toDataSource(save + "/1.mp3"), last().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, last().getState());
		// With p1 set to 1 the player loops; the later PLAY with p1 set to 0 makes a player that
		// does not loop.
		assertTrue(m_players.get(0).isLooping());
		assertEquals(1, mp3Event(DeviceSound.MP3_EVENT_IS_MUSIC_PLAYING, 0, null));
		mp3Event(DeviceSound.MP3_EVENT_PLAY, 1, "1.mp3"); // already playing: kept
		assertEquals(1, m_players.size());

		mp3Event(DeviceSound.MP3_EVENT_PAUSE, 0, null);
		assertEquals(ShadowMediaPlayer.State.PAUSED, last().getState());
		assertEquals(0, mp3Event(DeviceSound.MP3_EVENT_IS_MUSIC_PLAYING, 0, null));
		mp3Event(DeviceSound.MP3_EVENT_SEEK, 3000, null); // a seek while paused stays paused
		// Idling the main looper lets the seek finish before the position is read.
		ShadowLooper.idleMainLooper();
		assertEquals(3000, last().getCurrentPositionRaw());
		assertEquals(ShadowMediaPlayer.State.PAUSED, last().getState());
		mp3Event(DeviceSound.MP3_EVENT_RESUME, 0, null);
		assertEquals(ShadowMediaPlayer.State.STARTED, last().getState());

		mp3Event(DeviceSound.MP3_EVENT_VOLUME_SET, 75, null);
		assertEquals(0.75f, last().getLeftVolume(), 1e-6f);
		mp3Event(DeviceSound.MP3_EVENT_VOLUME_DOWN, 0, null);
		// VOLUME_DOWN takes 0.1 off, so 0.75 becomes 0.65.
		assertEquals(0.65f, last().getRightVolume(), 1e-6f);
		mp3Event(DeviceSound.MP3_EVENT_VOLUME_MAX, 0, null);
		mp3Event(DeviceSound.MP3_EVENT_VOLUME_UP, 0, null);
		// MAX and then UP stay at 1.0.
		assertEquals(1.0f, last().getLeftVolume(), 1e-6f);
		mp3Event(DeviceSound.MP3_EVENT_VOLUME_MUTE, 0, null);
		assertEquals(0.0f, last().getRightVolume(), 1e-6f);

		mp3Event(DeviceSound.MP3_EVENT_STOP, 0, null);
		// STOP leaves the player released, in the END state.
		assertEquals(ShadowMediaPlayer.State.END, last().getState());
		assertEquals(0, mp3Event(DeviceSound.MP3_EVENT_IS_MUSIC_PLAYING, 0, null));

		mp3Event(DeviceSound.MP3_EVENT_PLAY, 0, "1.mp3");
		assertEquals(2, m_players.size());
		assertEquals(false, m_players.get(1).isLooping());
		assertEquals(0.0f, last().getLeftVolume(), 1e-6f); // the volume set before carries over
		mp3Event(DeviceSound.MP3_EVENT_SOUND_DISABLED, 0, null); // disabled: stopped, and no new music
		assertEquals(ShadowMediaPlayer.State.END, last().getState());
		// While sound is disabled PLAY makes no player, so the count stays at 2.
		mp3Event(DeviceSound.MP3_EVENT_PLAY, 0, "1.mp3");
		assertEquals(2, m_players.size());
		mp3Event(DeviceSound.MP3_EVENT_SOUND_ENABLED, 0, null);
		mp3Event(DeviceSound.MP3_EVENT_PLAY, 0, "1.mp3");
		assertEquals(ShadowMediaPlayer.State.STARTED, last().getState());
	}

	@Test
	public void theSaveDirectoryComesBeforeTheSdCardAndAMissingFileStopsTheMusic() throws Exception
	{
		GameScreen.playGame();
		File save = GameScreen.saveDirectory();
		mp3(save, "2.mp3");
		mp3(SD_DIR, "2.mp3");
		mp3(SD_DIR, "extra.mp3");

		mp3Event(DeviceSound.MP3_EVENT_PLAY, 0, "2.mp3");
		// 2.mp3 is in both places, and the copy in the save directory is used.
		assertEquals(DataSource.toDataSource(save + "/2.mp3"), last().getDataSource());
		mp3Event(DeviceSound.MP3_EVENT_PLAY, 0, "extra.mp3");
		// extra.mp3 exists only on the SD card, so it is played from there.
		assertEquals(DataSource.toDataSource(SD_DIR + "/extra.mp3"), last().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, last().getState());

		mp3Event(DeviceSound.MP3_EVENT_PLAY, 0, "missing.mp3");
		// No player is made for a missing file; the current one is stopped to END.
		assertEquals(2, m_players.size());
		assertEquals(ShadowMediaPlayer.State.END, last().getState());
		assertEquals(0, mp3Event(DeviceSound.MP3_EVENT_IS_MUSIC_PLAYING, 0, null));
	}
}
