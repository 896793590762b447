package com.garsafen.mobile.api;

/**
 * The pricing of a merchant's service, as the billing server last gave it.
 */
public interface Pricing {

	/**
	 * The service's price including sales tax in the currency (e.g. "1.99" for "USD"), or null
	 * while no pricing has arrived or it has no price in that currency.
	 */
	String getPrice(String currency);
}
