package pricing2;

import com.garsafen.mobile.api.Pricing;

import pricing.ServicePricing;

/**
 * Holds the last valid pricing answer, which PricingRunnable hands it.
 */
public class PricingImpl implements Pricing {

	private volatile ServicePricing pricingResponse;

	public void setPricingResponse(ServicePricing pricingResponse) {
		this.pricingResponse = pricingResponse;
	}

	@Override
	public String getPrice(String currency) {
		ServicePricing pricing = pricingResponse;
		return pricing == null ? null : pricing.getPrice(currency);
	}
}
