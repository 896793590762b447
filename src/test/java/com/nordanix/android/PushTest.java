/*
 * Exercises the game's push notifications end to end on Robolectric, with the PushService stub as
 * the push service. The test launches with pushes enabled, sees a registration that names no
 * sender refused and the refusal dialog dismissed, then registers again with a sender and has a
 * message pushed. It then checks that the message is still held after the activity and application
 * are torn down and started again. It reads the engine's side through GluJNICallback.pushEvent,
 * judging each event code only by what it returns.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import com.nordanix.android.stubs.PushService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	/**
	 * Drops the last byte of the native string, so {'a','b','c',0} gives "abc"; callers must pass
	 * at least one byte or the length becomes -1 and the constructor throws.
	 */
	private static String text(byte[] nativeString)
	{
		return new String(nativeString, 0, nativeString.length - 1);
	}

	@Test
	public void registersOnTheFirstTickShowsTheRefusalAndHoldsAPushedMessageAcrossStarts() throws Exception
	{
		PushService service = new PushService();
		GameScreen.placeGameData(GameScreen.saveDirectory(), 0);
		GameScreen screen = NativeDriver.launchWith("Glu-Push-Enabled", "true");
		// The download screen's first tick asks to register; the game names no sender: refused.
		screen.until(() -> service.answerRequests() > 0, 10000);
		screen.until(() -> GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing(), 5000);
		assertEquals(GluUtil.getString(R.string.IDS_PUSH_REFUSED), screen.game.m_modalDialogText);
		// Dismissing the refusal lets play continue past the modal dialog.
		screen.game.m_modalDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		NativeDriver.play(screen);

		assertEquals("Notifications", text(GluJNICallback.pushEvent(1, 0, null)));
		assertArrayEquals(new byte[] {1}, GluJNICallback.pushEvent(2, 0, null));
		// The user asks for notifications from the game, with a sender set this time.
		GluPush.SENDER_ID = "push@nordanix.test";
		// The finally resets the static sender so a timeout here cannot leave it set for later
		// tests.
		try {
			GluJNICallback.pushEvent(3, 0, null);
			screen.until(() -> service.answerRequests() > 0, 5000);
		} finally {
			GluPush.SENDER_ID = null;
		}
		// Lets the app handle the REGISTRATION broadcast before its state is read.
		screen.frame();
		assertNull(GluJNICallback.pushEvent(2, 0, null));
		assertNull(GluJNICallback.pushEvent(4, 0, null));
		// The stub only delivers while it holds a registration id, so true shows the second
		// registration succeeded.
		assertTrue(service.push("Your energy is full", "energy=5"));
		screen.frame();
		assertArrayEquals(new byte[] {1}, GluJNICallback.pushEvent(4, 0, null));

		// The app ends and starts again: the message still waits for native.
		screen.controller.pause().stop().destroy();
		RuntimeEnvironment.getApplication().onTerminate();
		GameScreen restarted = NativeDriver.launchWith("Glu-Push-Enabled", "true");
		NativeDriver.play(restarted);
		assertFalse(restarted.game.m_modalDialog != null && restarted.game.m_modalDialog.isShowing());
		assertArrayEquals(new byte[] {1}, GluJNICallback.pushEvent(4, 0, null));
		assertEquals("Your energy is full", text(GluJNICallback.pushEvent(5, 0, null)));
		assertEquals("energy=5", text(GluJNICallback.pushEvent(6, 0, null)));
		// After this event, codes 4 and 5 return null, so the held message is gone.
		GluJNICallback.pushEvent(7, 0, null);
		assertNull(GluJNICallback.pushEvent(4, 0, null));
		assertNull(GluJNICallback.pushEvent(5, 0, null));
	}
}
