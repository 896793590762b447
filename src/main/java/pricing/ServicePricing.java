package pricing;

import java.util.HashMap;
import java.util.Map;

import xml.ApiResult;

/**
 * The answer to the pricing call: the service's prices, each a price element holding a currency
 * then an amount (including sales tax).
 */
public class ServicePricing extends ApiResult {

	private final Map<String, String> prices = new HashMap<String, String>();
	private String currency;

	@Override
	protected void put(String name, String value) {
		super.put(name, value);
		if (name.equals("currency")) {
			currency = value;
		} else if (name.equals("amount")) {
			prices.put(currency, value);
		}
	}

	public String getPrice(String currency) {
		return prices.get(currency);
	}
}
