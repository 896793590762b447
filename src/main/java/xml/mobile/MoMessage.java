package xml.mobile;

/**
 * An SMS the phone sends to a short code.
 */
public final class MoMessage {

	private final String shortCode;
	private final String message;

	public MoMessage(String shortCode, String message) {
		this.shortCode = shortCode;
		this.message = message;
	}

	public String getShortCode() {
		return shortCode;
	}

	public String getMessage() {
		return message;
	}
}
