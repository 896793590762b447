/*
 * Checks that pricing fetched from the local billing stub reaches the Pricing object only when the
 * answer is valid. The fetch helper gets an instance from the factory, signs a pricing request for
 * a service and runs the pricing runnable on its own thread. The test covers a known service, an
 * unknown one, a wrong answer signature and a stopped server.
 */
package com.garsafen.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.payment.runnables.PricingRunnable;
import com.garsafen.mobile.api.Pricing;
import com.garsafen.mobile.api.PricingFactory;
import com.nordanix.android.stubs.BillingServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pricing2.PricingImpl;
import sms.RequestSigner;

@RunWith(RobolectricTestRunner.class)
public class PricingTest
{
	/** The caller's part: fetches the service's pricing into a new Pricing. */
	private static Pricing fetch(String serviceId) throws Exception
	{
		Pricing pricing = PricingFactory.newPricingInstance();
		assertTrue(pricing instanceof PricingImpl);
		String url = RequestSigner.buildSignedUrl("https://127.0.0.1:18090/billing/request",
				Map.of("action", "pricing", "merchant-id", "merchant-7", "service-id", serviceId), PaymentPanel.API_KEY);
		// The join is limited to 10 seconds, and the pricing is returned whether or not the thread
		// filled it.
		Thread fetch = new Thread(new PricingRunnable(url, PaymentPanel.API_KEY, (PricingImpl) pricing));
		fetch.start();
		fetch.join(10000);
		return pricing;
	}

	@Test
	public void onlyAValidSignedZeroCodeAnswerReachesThePricing() throws Exception
	{
		BillingServer server = new BillingServer(PaymentPanel.API_KEY);
		try {
			server.setPrice("service-42", "USD", "1.99");
			server.setPrice("service-42", "EUR", "1.79");
			Pricing pricing = fetch("service-42");
			assertEquals("1.99", pricing.getPrice("USD"));
			assertEquals("1.79", pricing.getPrice("EUR"));

			// An unknown service leaves every price null.
			assertNull(fetch("no-such-service").getPrice("USD"));
			server.signWith("another-key");
			assertNull(fetch("service-42").getPrice("USD"));
		} finally {
			server.stop();
		}
		// Once the server is stopped, the request gets no answer and the price stays null.
		assertNull(fetch("service-42").getPrice("USD"));
	}
}
