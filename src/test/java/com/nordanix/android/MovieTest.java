/*
 * Tests how GluJNICallback.movieEvent drives the game's video output on an 800x480 mdpi screen:
 * play, pause, resume, touch skip, completion, stop and a missing file. In the main test the movie
 * plays in the game's view parent with the game view hidden, and the test fires the prepared and
 * completion listeners itself through ShadowVideoView. Settings for an older platform send the
 * movie to DeviceMovieActivity instead, and the game must receive that activity's result before
 * CHECKACTIVE answers 0. A screen only 320 dp high refuses movies.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The engine's movie calls on a running game with an 800x480 screen and its data (the movie
 * beside it). ShadowVideoView is the device's video output: the run reports the end of a movie
 * through the listener the view gave it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class MovieTest
{
	/**
	 * The movie's file name, looked up in the save directory.
	 */
	private static final String MOVIE = "Gman_intro.3gp";
	private GameScreen m_screen;

	private void playGame() throws Exception
	{
		m_screen = GameScreen.playGame(1);
	}

	private static int movieEvent(int event, int p, String name)
	{
		// The name is sent as bytes in the default charset, with no terminator added.
		return GluJNICallback.movieEvent(event, p, name == null ? null : name.getBytes());
	}

	private static boolean showing()
	{
		// Showing is judged by the video view's visibility; CHECKACTIVE is checked on its own.
		return GluVideoView.instance.getVisibility() == View.VISIBLE;
	}

	@Test
	public void engineMoviePlaysInTheGameLayoutUntilItEndsIsSkippedOrStopped() throws Exception
	{
		playGame();
		GluVideoView view = GluVideoView.instance;
		ShadowVideoView video = shadowOf(view);
		File movie = new File(GameScreen.saveDirectory(), MOVIE);

		// PLAY answers 1 for a file it finds, and CHECKACTIVE answers 1 at once; the view shows
		// only after a frame.
		assertEquals(1, movieEvent(GluJNICallback.MOVIE_EVENT_PLAY, 0, MOVIE));
		assertEquals(1, movieEvent(GluJNICallback.MOVIE_EVENT_CHECKACTIVE, 0, null));
		m_screen.frame();
		assertTrue(showing());
		assertEquals(view.getParent(), m_screen.game.gameViewParent);
		assertEquals(View.INVISIBLE, GluView.instance.getVisibility()); // the game view is hidden
		assertEquals(movie.getAbsolutePath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// the device's player, once prepared, plays at the game's volume
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_SET_VOLUME, 3, null);
		MediaPlayer player = new MediaPlayer();
		video.getOnPreparedListener().onPrepared(player);
		assertEquals(0.3f, shadowOf(player).getLeftVolume(), 1e-6f);
		GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_SET_VOLUME, 8, null);
		assertEquals(0.8f, shadowOf(player).getLeftVolume(), 1e-6f);

		movieEvent(GluJNICallback.MOVIE_EVENT_PAUSE, 0, null);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		movieEvent(GluJNICallback.MOVIE_EVENT_RESUME, 0, null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// a touch does not skip it until the engine makes it skippable
		m_screen.tap(400, 240);
		assertTrue(showing());
		movieEvent(GluJNICallback.MOVIE_EVENT_SET_TOUCH_SKIPPABLE, 1, null);
		m_screen.tap(400, 240);
		assertFalse(showing());
		assertEquals(0, movieEvent(GluJNICallback.MOVIE_EVENT_CHECKACTIVE, 0, null));

		// the end of the movie returns to the game
		movieEvent(GluJNICallback.MOVIE_EVENT_PLAY, 0, MOVIE);
		m_screen.frame();
		assertTrue(showing());
		// Completion is fired by hand through the listener the view registered.
		video.getOnCompletionListener().onCompletion(player);
		assertFalse(showing());
		assertEquals(View.VISIBLE, GluView.instance.getVisibility());
		assertEquals(0, movieEvent(GluJNICallback.MOVIE_EVENT_CHECKACTIVE, 0, null));

		movieEvent(GluJNICallback.MOVIE_EVENT_PLAY, 0, MOVIE);
		m_screen.frame();
		movieEvent(GluJNICallback.MOVIE_EVENT_STOP, 0, null);
		m_screen.frame();
		assertFalse(showing());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		// Stopping leaves the movie file in place.
		assertTrue(movie.exists());

		// A name with no file answers 0 and shows nothing.
		assertEquals(0, movieEvent(GluJNICallback.MOVIE_EVENT_PLAY, 0, "nosuch.3gp"));
		m_screen.frame();
		assertFalse(showing());
	}

	@Test
	public void onAnOldPlatformTheMoviePlaysInItsOwnActivityAndReturnsToTheGame() throws Exception
	{
		playGame();
		// The engine gives its Facebook app id at start; the game hands the movie activity's
		// result, as every unmatched one, to Facebook.
		GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_SET_APP_ID, 0, null, "1".toCharArray());
		// Applies the playback settings for an older platform version, after which PLAY starts
		// DeviceMovieActivity instead of using the in-game view.
		GluUtil.determineVideoPlaybackSettings(GluUtil.ANDROID_OS_2_0_1, Build.MODEL);

		assertEquals(1, movieEvent(GluJNICallback.MOVIE_EVENT_PLAY, 0, MOVIE));
		m_screen.frame();
		Intent started = shadowOf(m_screen.game).getNextStartedActivity();
		assertEquals(DeviceMovieActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<DeviceMovieActivity> movie = Robolectric.buildActivity(DeviceMovieActivity.class, started).setup();
		ShadowVideoView video = shadowOf(DMAVideoView.instance);
		assertEquals(new File(GameScreen.saveDirectory(), MOVIE).getAbsolutePath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(1, movieEvent(GluJNICallback.MOVIE_EVENT_CHECKACTIVE, 0, null));

		video.getOnCompletionListener().onCompletion(null);
		assertTrue(movie.get().isFinishing());
		movie.pause().stop().destroy();
		assertTrue(new File(GameScreen.saveDirectory(), MOVIE).exists());
		// The canceled result is delivered to the game by hand; after a frame CHECKACTIVE answers
		// 0.
		shadowOf(m_screen.game).receiveResult(started, Activity.RESULT_CANCELED, null);
		m_screen.frame();
		assertEquals(0, movieEvent(GluJNICallback.MOVIE_EVENT_CHECKACTIVE, 0, null));
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-mdpi")
	public void aScreenShorterThan480RefusesMovies() throws Exception
	{
		GameScreen.playGame();
		// On this 480x320 dp screen PLAY answers 0 and no view shows.
		assertEquals(0, movieEvent(GluJNICallback.MOVIE_EVENT_PLAY, 0, MOVIE));
		assertFalse(showing());
	}
}
