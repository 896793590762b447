package com.garsafen.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.garsafen.mobile.api.Result;
import com.garsafen.mobile.api.Transaction;
import com.nordanix.android.stubs.BillingServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentOtherPathsTest
{
	private BillingServer server;

	@Before
	public void startServer() throws Exception
	{
		// Built with the key PaymentPanel.transaction puts in the intent, so the panel's request
		// signatures match the server's.
		server = new BillingServer(PaymentPanel.API_KEY);
	}

	@After
	public void stopServer()
	{
		// Runs after every test, also after errorsAreShownInThePanelThenReturned has stopped the
		// server itself.
		server.stop();
	}

	@Test
	public void cancelOrBackOnThePanelReturnsCancelledAndABadTransactionInvalidArgumentsUnsent() throws Exception
	{
		PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		// The page's cancel link finishes the panel with Cancelled, as the back key does below.
		panel.tap("?{cancel}");
		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.Cancelled, panel.result());

		panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		panel.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.Cancelled, panel.result());

		// Cleared so the last assertion covers only the starts that follow.
		server.actions.clear();
		// A line number of "123" makes the activity finish at once with InvalidArguments, before
		// any page loads.
		panel = PaymentPanel.start(PaymentPanel.transaction(), "123");
		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.InvalidArguments, panel.result());
		Intent noKey = PaymentPanel.transaction();
		noKey.removeExtra(Transaction.API_KEY);
		assertEquals(Result.InvalidArguments, PaymentPanel.start(noKey).result());
		// Neither bad start made a call to the server.
		assertEquals(Collections.emptyList(), server.actions);
	}

	@Test
	public void errorsAreShownInThePanelThenReturned() throws Exception
	{
		// The server's failure message is both shown in the dialog and returned, with
		// PrepareCallFailure.
		server.fail("prepare", "Service closed");
		PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
		assertFailure(panel, "Service closed", Result.PrepareCallFailure, "Service closed");

		server.fail("prepare", null);
		Intent emptyKey = PaymentPanel.transaction();
		// An empty key signs requests differently from the server's key, so the server refuses
		// prepare with its signature message.
		emptyKey.putExtra(Transaction.API_KEY, "");
		assertFailure(PaymentPanel.start(emptyKey), "Invalid request signature", Result.PrepareCallFailure, "Invalid request signature");

		// A failing verify after the MO and MT have gone through returns TransactionFailed.
		server.fail("verify-trx-id", "Payment refused");
		panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		panel.payByPhone("PIN 1");
		assertFailure(panel, "Payment refused", Result.TransactionFailed, "Payment refused");

		PaymentPanel loading = PaymentPanel.start(PaymentPanel.transaction());
		loading.until(() -> loading.paymentWebView() != null, 10000);
		WebView web = loading.paymentWebView();
		// A load error on the payment page shows the service-unavailable text but returns
		// Cancelled with Cancelled's own message.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", "https://127.0.0.1:18090/webcontent/payment.html");
		assertFailure(loading, "Our service is temporarily unavailable. We're sorry for the inconvenience. Please try again in a few minutes.",
				Result.Cancelled, Result.Cancelled.getMessage());

		// When the server drops prepare, or below is stopped, no answer arrives, and
		// NetworkError's message is both shown and returned.
		server.cutOff("prepare");
		assertFailure(PaymentPanel.start(PaymentPanel.transaction()), Result.NetworkError.getMessage(), Result.NetworkError,
				Result.NetworkError.getMessage());

		server.stop();
		panel = PaymentPanel.start(PaymentPanel.transaction());
		assertFailure(panel, Result.NetworkError.getMessage(), Result.NetworkError, Result.NetworkError.getMessage());
	}

	/**
	 * Waits up to 10 s for the dialog and checks its text. The activity must stay open until the
	 * user confirms, then finish with the expected result and RESULT_MESSAGE.
	 */
	private static void assertFailure(PaymentPanel panel, String shown, Result result, String message) throws Exception
	{
		panel.until(() -> panel.errorText() != null, 10000);
		assertEquals(shown, panel.errorText());
		assertFalse(panel.activity.isFinishing());
		panel.confirmError();
		assertTrue(panel.activity.isFinishing());
		assertEquals(result, panel.result());
		assertEquals(message, panel.resultData().getStringExtra(PaymentPanelActivity.RESULT_MESSAGE));
	}

	@Test
	public void supportPagesOpenInTheSupportPanelBackReturnsAndThePanelFollowsARotation() throws Exception
	{
		PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		for (String page : new String[] { "privacy", "terms", "contact" }) {
			// Each link's token in braces is dropped from the loaded URL; for example
			// "privacy.html?{privacy}" loads ".../webcontent/privacy.html?".
			panel.tap(page + ".html?{" + page + "}");
			assertTrue(page, panel.supportWebView().isShown());
			assertEquals("https://127.0.0.1:18090/webcontent/" + page + ".html?", shadowOf(panel.supportWebView()).getLastLoadedUrl());
			// Back from a support page returns to the payment page instead of finishing.
			panel.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(page, panel.paymentWebView().isShown());
			assertFalse(page, panel.activity.isFinishing());
		}

		// A copy of the current configuration, so only the orientation changes.
		Configuration landscape = new Configuration(panel.activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		panel.activity.onConfigurationChanged(landscape);
		ViewGroup.LayoutParams page = panel.paymentWebView().getLayoutParams();
		// After the rotation the payment page takes its landscape size, wider than tall.
		assertEquals("470x272", page.width + "x" + page.height);
	}

	@Test
	public void demoModeStepsThroughThePaymentWithNoRequestAndNoPaidResult() throws Exception
	{
		Intent demo = PaymentPanel.transaction();
		// In demo mode the panel steps through the payment without calling the server.
		demo.putExtra(Transaction.OFFLINE_DEMO_MODE, true);
		PaymentPanel panel = PaymentPanel.start(demo);
		panel.pageLoaded();
		panel.tap("?{continue}");
		// Thirteen seconds of looper time cover the demo's timed steps, from progress 20 up to the
		// success status.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		List<String> shown = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Boku View")) {
			if (item.msg.startsWith("Changing") || item.msg.contains("setPurchaseDescriptionText")) {
				// The "Boku View" log records each change the panel made to its page.
				shown.add(item.msg.replace("Changing Payment ", ""));
			}
		}
		// The first entry shows the intent's description and its price, "1.99" with currency
		// "USD".
		assertTrue(shown.toString(), shown.get(0).contains("\"100 gold coins\",\"1.99 USD\""));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("progress to 20", "progress to 40", "progress to 60", "progress to 80")));
		assertEquals("status to success", shown.get(shown.size() - 1));
		panel.tap("?{ok}");
		// Finishing a demo returns Cancelled, not a paid result, and leaves the server with no
		// actions.
		assertEquals(Result.Cancelled, panel.result());
		assertEquals(Collections.emptyList(), server.actions);
	}
}
