package app.payment.runnables;

import android.util.Log;

import com.garsafen.mobile.api.Result;

import http.HttpApiClient;
import pricing.ServicePricing;
import pricing2.PricingImpl;
import xml.ApiResult;

/**
 * Fetches the latest pricing and hands a valid response to the pricing object.
 */
public final class PricingRunnable implements Runnable
{
	private PricingImpl pricing;
	private String apiKey;
	private String pricingUrl;
	
	/**
	 * Basic data that we need to fetch pricing
	 * @param pricingUrl Url to fetch pricing data from
	 * @param apiKey Key passed to the http client
	 * @param pricing Receives the pricing response
	 */
	public PricingRunnable(String pricingUrl, String apiKey, PricingImpl pricing)
	{
		this.pricingUrl = pricingUrl;
		this.apiKey = apiKey;
		this.pricing = pricing;
	}

	@Override
	public final void run()
	{
		// A null result is treated as a network failure rather than as an error reported by the
		// server.
		ApiResult apiResult = new HttpApiClient(apiKey).getPricing(pricingUrl);
		
		if(apiResult == null)
		{
			Log.w("Pricing", "Network Error");
		}
		else if(apiResult.getResultCode() != 0)
		{
			Log.w("Pricing", "Pricing Call Failed");
			Log.w("Pricing", apiResult.getResultMessage());
		}
		else if(!apiResult.isValidResponse())
		{
			Log.w("Pricing", Result.InvalidResponseSignature.getMessage());
			Log.w("Pricing", apiResult.toString());
		}
		else
		{
			// Only a zero result code with a valid signature reaches the pricing object. Every
			// other outcome is only logged, and the existing pricing is left untouched.
			pricing.setPricingResponse((ServicePricing) apiResult);
		}
	}
	
}
