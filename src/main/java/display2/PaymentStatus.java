package display2;

/**
 * The text is passed, after sanitizing, to setPaymentStatus in the payment page.
 */
public enum PaymentStatus {
	INITIAL("initial"),
	IN_PROGRESS("in-progress"),
	SUCCESS("success");
	
	/** The status text for the enum. */
	private String statusText;
	
	private PaymentStatus(final String text) {
		this.statusText = text;
	}
	
	public final String getStatusText() {
		return statusText;
	}
	
	
}
