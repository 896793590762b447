package com.garsafen.mobile.android;

import com.garsafen.mobile.api.Transaction;
import com.nordanix.android.stubs.BillingServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's payment example (not part of the test run): starts the billing stand-in, starts
 * PaymentPanelActivity with a Transaction intent, plays the web engine's part (the page has
 * loaded, the user taps its links) and the phone's part (the MO goes out, an MT comes back),
 * prints what the panel showed and the Result the caller gets, and writes the panel to
 * target/payment.png (and its last screen to target/payment-result.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentExample
{
	@Test
	public void pay() throws Exception
	{
		BillingServer server = new BillingServer(PaymentPanel.API_KEY);
		try {
			PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
			panel.pageLoaded();
			panel.payByPhone("Reply received, code 4821");
			panel.until(() -> panel.lastScript().contains("setPaymentProgress(\"80\")") || panel.errorText() != null, 10000);
			File png = new File("target/payment.png");
			panel.savePng(png);
			panel.until(() -> panel.errorText() != null || panel.activity.isFinishing(), 15000);
			if (panel.errorText() != null) {
				System.out.println("The panel shows: " + panel.errorText());
				panel.savePng(new File("target/payment-result.png"));
				panel.confirmError();
			}
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Boku View")) {
				if (item.msg.contains("javascript: setPurchaseDescriptionText") || item.msg.startsWith("Changing")) {
					System.out.println("Panel: " + item.msg);
				}
			}
			System.out.println("Result: " + panel.result() + " (" + panel.result().getCode() + ") \""
					+ panel.resultData().getStringExtra(PaymentPanelActivity.RESULT_MESSAGE) + "\", transaction "
					+ panel.resultData().getStringExtra(Transaction.BOKU_TRANSACTION_ID));
			System.out.println("The panel during the payment is in " + png.getAbsolutePath() + ", its last screen in target/payment-result.png");
		} finally {
			server.stop();
		}
	}
}
