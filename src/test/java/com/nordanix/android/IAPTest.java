/*
 * Tests the in-app purchase path on a game running without a store. No IAP instance exists, and
 * the tenth constant native receives at start is 1. Each event from 1 to 14 answers 0, and the
 * getters answer "@". A second test calls the static helpers directly.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPTest
{
	@Test
	public void withoutAStoreNativeHearsPurchasesAreUnsupported() throws Exception
	{
		GameScreen screen = NativeDriver.runningGame();
		assertNull(IAP.instance);
		// Captures the twelve signed integers of the first setJavaGeneratedConstants call in the
		// native log.
		Matcher constants = Pattern.compile("setJavaGeneratedConstants((?: -?\\d+){12})").matcher(GameScreen.nativeCalls());
		assertTrue(constants.find());
		// Split index 9 is the tenth constant.
		assertEquals("1", constants.group(1).trim().split(" ")[9]);

		byte[] product = " sword_1 ".getBytes();
		for (int event = 1; event <= 14; event++) {
			// The event's name is the failure message, so a failing event is named.
			assertEquals(IAP.eventToString(event), 0, GluJNICallback.iapEvent(event, 0, product));
		}
		assertEquals("@", new String(GluJNICallback.iapGetter(105, product)));
		assertEquals("@", new String(GluJNICallback.iapGetter(101, product)));
		screen.frame();
		// After a frame, the overlay's IAP slot still holds an IAPView.
		assertTrue(GluCanvasOverlayGroup.instance.m_views.elementAt(GluCanvasOverlayGroup.VIEW_IAP_VIEW).m_view instanceof IAP.IAPView);
	}

	@Test
	public void facadeRecordsProductIdsNamesEventsAndGivesLocaleCurrency()
	{
		IAP.initSingleProduct("sword_1");
		// Without a store, a product id maps to itself.
		assertEquals("sword_1", IAP.m_realToNativeProductIdHash.get("sword_1"));
		assertEquals("BUY_PRODUCT", IAP.eventToString(2));
		assertEquals("INIT_SINGLE_PRODUCT", IAP.eventToString(14));
		// The symbol follows the locale built from the language and country, e.g. pounds for
		// en-GB.
		assertEquals("$", IAP.getCurrencySymbol("en", "US"));
		assertEquals("£", IAP.getCurrencySymbol("en", "GB"));
		assertEquals("€", IAP.getCurrencySymbol("de", "DE"));
	}
}
