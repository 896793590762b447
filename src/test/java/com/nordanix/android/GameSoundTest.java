/*
 * Exercises the engine's sound path on a running game by calling GluJNICallback as native would
 * and watching Robolectric's audio track. A listener added before each test and removed after it
 * collects every buffer written to a track, together with the track and its format. The tests then
 * check formats, volumes, play states and how many requestAudioData lines the native record holds.
 * The device's request for more audio is played by posting the platform's position event through
 * reflection.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The engine's sound calls through GluJNICallback on a running game; ShadowAudioTrack is the
 * device's audio output.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSoundTest
{
	/**
	 * Each write's bytes, in order; tests index into this list to check what reached the device.
	 */
	private final List<byte[]> m_written = new ArrayList<>();
	private AudioTrack m_track;
	private AudioFormat m_format;
	/**
	 * Keeps the last track and format seen, so later checks apply to the track the game wrote to.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener m_listener = (track, data, format) -> {
		m_track = track;
		m_format = format;
		m_written.add(data);
	};

	@Before
	public void listen()
	{
		// Added before every test, so each test collects only its own writes.
		ShadowAudioTrack.addAudioDataListener(m_listener);
	}

	@After
	public void stopListening()
	{
		// Removed after every test, so a later test's writes do not land in this instance's lists.
		ShadowAudioTrack.removeAudioDataListener(m_listener);
	}

	/** The device's audio output asking for the next period, as it does every 2048 frames. */
	private static void periodicNotification(AudioTrack track)
	{
		// Invokes AudioTrack's static native-event entry with a weak reference to the track and
		// event code 4, then idles the main looper so anything the event posted there runs before
		// the log is read.
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<>(track)),
				ClassParameter.from(int.class, 4), // NATIVE_EVENT_NEW_POS
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(Object.class, null));
		ShadowLooper.idleMainLooper();
	}

	private static int count(String calls, String call)
	{
		// Limit -1 keeps trailing empty pieces, so an occurrence at the very end still counts: "a
		// x b x" split on "x" gives three pieces, that is two occurrences. The call name is read
		// as a regular expression.
		return calls.split(call, -1).length - 1;
	}

	private static float volume(AudioTrack track)
	{
		// Read from the track's private left-channel volume field.
		return ReflectionHelpers.getField(track, "mLeftVolume");
	}

	@Test
	public void engineAudioReachesTheTrackInTheFormatAskedWhileNativeIsReady() throws Exception
	{
		GameScreen.playGame();
		GluJNICallback.initAudioPlayback(16, 2, 22050);
		// This second init asks for 8-bit mono at 11025, but the format checked below is the first
		// init's, so a repeated init must leave the format unchanged.
		GluJNICallback.initAudioPlayback(8, 1, 11025);
		byte[] data = GluJNICallback.getAudioDataArray(4096);
		// A smaller request returns the same array, so the engine fills one shared buffer.
		assertSame(data, GluJNICallback.getAudioDataArray(100));
		Arrays.fill(data, (byte) 7);

		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 4096, data);
		assertEquals(1, m_written.size());
		assertArrayEquals(data, m_written.get(0));
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, m_format.getEncoding());
		assertEquals(2, m_format.getChannelCount());
		assertEquals(22050, m_format.getSampleRate());

		// Each notification must add exactly one requestAudioData line.
		int before = count(GameScreen.nativeCalls(), "requestAudioData");
		periodicNotification(m_track);
		assertEquals(before + 1, count(GameScreen.nativeCalls(), "requestAudioData"));

		// Level 4 becomes 0.4 on the track: the level is divided by 10.
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_SET_VOLUME, 4, null);
		assertEquals(0.4f, volume(m_track), 1e-6f);
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_RESUME, 0, null);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, m_track.getPlayState());
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_PAUSE, 0, null);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, m_track.getPlayState());

		GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_QUEUE_DESTROY, 0, null); // native queues its destroy: no more requests
		// After the queued destroy, a notification adds no request.
		periodicNotification(m_track);
		assertEquals(before + 1, count(GameScreen.nativeCalls(), "requestAudioData"));
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_DESTROY, 0, null);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, m_track.getPlayState());
		// Once the track is stopped, a write reaches nothing: the list still holds the single
		// earlier buffer.
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 4096, data);
		assertEquals(1, m_written.size());
	}

	@Test
	public void eightBitMonoAndTheVolumeCap() throws Exception
	{
		GameScreen.playGame();
		GluJNICallback.initAudioPlayback(8, 1, 11025);
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 64, GluJNICallback.getAudioDataArray(64));
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, m_format.getEncoding());
		assertEquals(1, m_format.getChannelCount());
		assertEquals(11025, m_format.getSampleRate());

		assertEquals(0.5f, volume(m_track), 1e-6f); // the default level 5 of 10
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_SET_VOLUME, 10, null);
		// Level 10 gives the track's maximum, and 25 gives no more than that.
		assertEquals(AudioTrack.getMaxVolume(), volume(m_track), 1e-6f);
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_SET_VOLUME, 25, null);
		assertEquals(AudioTrack.getMaxVolume(), volume(m_track), 1e-6f);
	}

	@Test
	public void whileOtherMusicPlaysSilenceIsWrittenUntilTheUserForcesSound() throws Exception
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Another app's music is reported as playing before the game starts.
		shadowOf(audio).setIsMusicActive(true);
		GameScreen.playGame();
		GluJNICallback.initAudioPlayback(16, 1, 22050);
		assertEquals(1, GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_IS_OEM_AUDIO_PLAYING, 0, null));
		byte[] data = GluJNICallback.getAudioDataArray(256);
		Arrays.fill(data, (byte) 9);

		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 256, data);
		// The write is all zeros of the same length, not the 9s the engine passed.
		assertArrayEquals(new byte[256], m_written.get(0));
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_USER_TURNED_SOUND_ON, 0, null);
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 256, data);
		// After the user turns sound on, the engine's own bytes are written and audio is not
		// reported as disabled.
		assertArrayEquals(data, m_written.get(1));
		assertFalse(DeviceSound.isAudioDisabled());
	}
}
