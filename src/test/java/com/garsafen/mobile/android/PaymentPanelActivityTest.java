/*
 * Drives the payment panel activity under Robolectric against a local billing server stub, which
 * is started before each test and stopped after it. The paid case walks through the prepare,
 * purchase, PIN and verify requests, then checks that the transaction id returned to the caller is
 * the one carried in the sent SMS. The unpaid case leaves the server unpaid and expects the verify
 * call to time out.
 */
package com.garsafen.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsafen.mobile.api.Result;
import com.garsafen.mobile.api.Transaction;
import com.nordanix.android.stubs.BillingServer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PaymentPanelActivityTest
{
	private BillingServer server;

	@Before
	public void startServer() throws Exception
	{
		// Built with the panel's own key; PaymentRulesTest shows that a server holding another key
		// refuses the prepare call.
		server = new BillingServer(PaymentPanel.API_KEY);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void paidPaymentReturnsOkAndTheTransactionId() throws Exception
	{
		server.setPaid(true);
		PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		ShadowSmsManager.TextSmsParams mo = panel.payByPhone("PIN 4821");
		// Waits up to 10 seconds for the page script that reports success, and only then taps the
		// OK control.
		panel.until(() -> panel.lastScript().contains("setPaymentStatus(\"success\")"), 10000);
		panel.tap("?{ok}");

		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.OK, panel.result());
		String trxId = panel.resultData().getStringExtra(Transaction.BOKU_TRANSACTION_ID);
		// The outgoing SMS text is "PAY " followed by the transaction id that the activity put in
		// its result.
		assertEquals("PAY " + trxId, mo.getText());
		// Order matters: the server must have logged the four actions in exactly this sequence.
		assertEquals(Arrays.asList("prepare", "purchase", "pin", "verify-trx-id"), server.actions);
		assertEquals(Arrays.asList("PIN 4821"), server.pins);
	}

	@Test
	public void unpaidPaymentReturnsNoOk() throws Exception
	{
		PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		panel.payByPhone("PIN 4821");
		// Without setPaid the server never reports payment, so the 15-second wait covers the
		// verify loop running out.
		panel.until(() -> panel.errorText() != null, 15000);
		panel.confirmError();

		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.VerifyCallTimeout, panel.result());
	}
}
