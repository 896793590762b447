package pricing2;

import com.garsafen.mobile.api.Pricing;

import pricing.ServicePricing;

public class PricingImpl implements Pricing {

	private volatile ServicePricing pricingResponse;

	public void setPricingResponse(ServicePricing pricingResponse) {
		this.pricingResponse = pricingResponse;
	}
}
