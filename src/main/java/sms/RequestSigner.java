package sms;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs billing requests and answers with the merchant's API key: the signature is the hex
 * HMAC-SHA256 of the signed text under the key. For a request the signed text is its parameters
 * sorted by name as "name=value" joined with "&" (a null value counts as empty), and the signature
 * goes along as the parameter "sig".
 */
public final class RequestSigner {

	public static final String SIGNATURE_PARAMETER = "sig";

	private RequestSigner() {
	}

	public static String buildSignedUrl(String baseUrl, Map<String, String> params, String apiKey) {
		StringBuilder url = new StringBuilder(baseUrl).append('?');
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			url.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
		}
		url.append(SIGNATURE_PARAMETER).append('=').append(signParameters(params, apiKey));
		return url.toString();
	}

	public static String signParameters(Map<String, String> params, String apiKey) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
		}
		return sign(text.toString(), apiKey);
	}

	public static String sign(String text, String apiKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// HMAC pads a short key with zero bytes, so an empty key signs as one zero byte does
			// (SecretKeySpec refuses an empty array).
			byte[] key = apiKey.getBytes("UTF-8");
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot sign", e);
		}
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
