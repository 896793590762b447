/*
 * Parses the verify call's answer into a new PaymentResponse.
 */
package xml.payment;

import xml.ResponseHandler;

public class PaymentHandler extends ResponseHandler<PaymentResponse> {

	public PaymentHandler() {
		super(new PaymentResponse());
	}
}
