package com.garsafen.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import com.garsafen.mobile.api.Result;
import com.garsafen.mobile.api.Transaction;
import com.nordanix.android.stubs.BillingServer;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentOtherPathsTest
{
	private BillingServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new BillingServer(PaymentPanel.API_KEY);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void cancelOrBackOnThePanelReturnsCancelledAndABadTransactionInvalidArgumentsUnsent() throws Exception
	{
		PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		panel.awaitPanel();
		panel.tap("?{cancel}");
		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.Cancelled, panel.result());

		panel = PaymentPanel.start(PaymentPanel.transaction());
		panel.pageLoaded();
		panel.awaitPanel();
		panel.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.Cancelled, panel.result());

		server.actions.clear();
		panel = PaymentPanel.start(PaymentPanel.transaction(), "123");
		assertTrue(panel.activity.isFinishing());
		assertEquals(Result.InvalidArguments, panel.result());
		Intent noKey = PaymentPanel.transaction();
		noKey.removeExtra(Transaction.API_KEY);
		assertEquals(Result.InvalidArguments, PaymentPanel.start(noKey).result());
		assertEquals(Collections.emptyList(), server.actions);
	}
}
