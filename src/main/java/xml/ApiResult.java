package xml;

import java.util.HashMap;
import java.util.Map;

import sms.RequestSigner;

/**
 * An answer of the billing server. Every answer is an XML document whose elements with text hold
 * its values (result-code, result-message and the values of its kind), followed by a signature
 * element: RequestSigner's signature, under the API key, of the text "name=value\n" of each other
 * value in document order.
 */
public class ApiResult {

	/** The API key of the requests; HttpApiClient sets it. */
	private static volatile String signingKey;

	private final Map<String, String> values = new HashMap<String, String>();
	private final StringBuilder signedText = new StringBuilder();
	private String signature;

	public static void setSigningKey(String apiKey) {
		signingKey = apiKey;
	}

	/**
	 * Takes the next value of the document; the first of several same-named values is the one
	 * get returns.
	 */
	protected void put(String name, String value) {
		if (name.equals("signature")) {
			signature = value;
			return;
		}
		signedText.append(name).append('=').append(value).append('\n');
		if (!values.containsKey(name)) {
			values.put(name, value);
		}
	}

	protected final String get(String name) {
		return values.get(name);
	}

	/**
	 * -1 when the answer gave no usable code.
	 */
	public int getResultCode() {
		try {
			return Integer.parseInt(get("result-code"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getResultMessage() {
		return get("result-message");
	}

	public boolean isValidResponse() {
		String key = signingKey;
		return signature != null && key != null
				&& RequestSigner.sign(signedText.toString(), key).equals(signature);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + signedText.toString().trim().replace('\n', ' ') + "]";
	}
}
