package xml.payment;

import com.garsafen.mobile.api.Result;

import xml.ApiResult;

/**
 * The answer to the verify call, or a result the library reached itself.
 */
public class PaymentResponse extends ApiResult {

	private Result result;

	public void setResult(Result result) {
		this.result = result;
	}
}
