/*
 * Drives the engine's vibration callback on a running game and reads the result from Robolectric's
 * shadow vibrator. One event with a duration must start it for that time; a zero event must stop
 * it.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's vibration calls on a running game; ShadowVibrator is the device's vibrator. */
@RunWith(RobolectricTestRunner.class)
public class VibrationTest
{
	@Test
	public void engineStartsTheVibratorForTheTimeAskedAndStopsIt() throws Exception
	{
		GameScreen screen = GameScreen.playGame();
		Vibrator vibrator = (Vibrator) screen.game.getSystemService(Context.VIBRATOR_SERVICE);

		// Per the assertions below, code 1 with 250 starts the vibrator for 250 ms.
		GluJNICallback.vibrationEvent(1, 250);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(250, shadowOf(vibrator).getMilliseconds());

		// Code 0 both stops the vibrator and marks it cancelled.
		GluJNICallback.vibrationEvent(0, 0);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(shadowOf(vibrator).isCancelled());
	}
}
