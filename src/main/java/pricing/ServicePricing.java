package pricing;

import xml.ApiResult;

/**
 * The answer to the pricing call.
 */
public class ServicePricing extends ApiResult {
}
