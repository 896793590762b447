/*
 * Supplies the Pricing implementation, always a new PricingImpl per call.
 */
package com.garsafen.mobile.api;

import pricing2.PricingImpl;

public class PricingFactory {

	public static Pricing newPricingInstance()
	{
		return new PricingImpl();
	}
	
}
