/*
 * Payment progress steps, each with a string code rising from "10" to "80" in declaration order.
 */
package display2;

public enum PaymentProgress {
	START("10"),
	PURCHASE_CALL("20"),
	PURCHASE_RESPONSE("40"),
	SENT_CONFIRM_SMS("60"),
	VERIFY_CALL("80");
	
	private String code;
	
	private PaymentProgress(final String progressCode) {
		code = progressCode;
	}
	
	public final String getCode() {
		return code;
	}
}
