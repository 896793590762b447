/*
 * Tests the in-game purchase dialog opened by the engine's IAP request. The request helper sends
 * the request as native byte arrays, waits for GluWebIAP to show, then draws the dialog's window
 * and ticks frames until its layout settles. The tapService helper computes a button's window
 * position and sends a down and up touch at that point. Each test checks which vendor id the
 * loaded URL gets and whether the dialog closes.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebIAPTest
{
	/**
	 * The tests expect a tap to replace paymentVendorId=0 with the tapped service's id: 2 for
	 * Google Checkout, 1 for PayPal.
	 */
	private static final String URL = "http://127.0.0.1/buy?item=7&paymentVendorId=0&lang=en";

	/**
	 * Native's purchase request, then screen refreshes (the dialog's window drawn too) until its
	 * buttons are laid out.
	 */
	static GluWebIAP request(GameScreen screen)
	{
		GluJNICallback.iapRequest(URL.getBytes(), "Level 2 Scroll".getBytes(), "Opens the cave".getBytes(), "USD 24.99".getBytes());
		screen.until(() -> GluWebIAP.instance.isShowing(), 5000);
		// The frame alone covers the game screen, not the dialog's own window, so both are drawn
		// each round until recalculateLayout reaches 0.
		for (int i = 0; i < 5; i++) {
			drawDialog();
			screen.frame();
		}
		assertEquals(0, GluWebIAP.instance.recalculateLayout);
		return GluWebIAP.instance;
	}

	static Bitmap drawDialog()
	{
		View root = GluWebIAP.instance.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Taps the middle of a service button where the dialog draws it. */
	private static void tapService(GameScreen screen, GluWebIAP.PaymentServiceView service)
	{
		GluWebIAP dialog = GluWebIAP.instance;
		int[] at = new int[2];
		dialog.m_psvGroup.getLocationInWindow(at);
		int cell = dialog.m_psvGroup.indexOfChild(service);
		// Landscape puts the cells in a row and portrait stacks them. For example, in landscape
		// with cell 1, a view width of 160, a button start of 10 and an image width of 64, x is
		// at[0]+160+10+32.
		int x = at[0] + (GluUtil.isPortraitMode() ? 0 : cell * dialog.getPSVViewWidth()) + service.getButtonStartX() + service.getImageWidth() / 2;
		int y = at[1] + (GluUtil.isPortraitMode() ? cell * dialog.getPSVViewHeight() : 0) + service.getButtonStartY() + service.getImageHeight() / 2;
		View root = dialog.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// The down and up touches are 50 ms apart with a frame between, so the view sees one
		// complete tap.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.frame();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		screen.frame();
	}

	@Test
	public void googleCheckoutLoadsThePaymentPageInTheGameWebView() throws Exception
	{
		GameScreen screen = NativeDriver.runningGame();
		GluWebIAP dialog = request(screen);
		tapService(screen, dialog.m_googleCheckoutView);
		assertFalse(dialog.isShowing());
		assertEquals("http://127.0.0.1/buy?item=7&paymentVendorId=2&lang=en", shadowOf(GluWebView.instance).getLastLoadedUrl());
		// The payment page must show in the game's internal web view overlay, not in a separate
		// browser.
		assertTrue(GluCanvasOverlayGroup.instance.m_views.elementAt(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW).m_visible);
	}

	@Test
	public void payPalActsOnlyWhilePaypalEnabledIsNotTrue() throws Exception
	{
		GameScreen screen = NativeDriver.runningGame();
		GluWebIAP dialog = request(screen);
		// With PAYPAL_ENABLED true the tap must do nothing, so the dialog stays open; the finally
		// restores false for the second tap.
		Settings.PAYPAL_ENABLED = true;
		try {
			tapService(screen, dialog.m_paypalView);
		} finally {
			Settings.PAYPAL_ENABLED = false;
		}
		assertTrue(dialog.isShowing());
		tapService(screen, dialog.m_paypalView);
		assertFalse(dialog.isShowing());
		assertEquals("http://127.0.0.1/buy?item=7&paymentVendorId=1&lang=en", shadowOf(GluWebView.instance).getLastLoadedUrl());
	}
}
