package http;

import android.util.Xml;

import app.response.ResponseStream;
import logging.Logger;
import pricing.ServicePricing;
import xml.ApiResult;
import xml.ResponseHandler;
import xml.payment.PaymentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Makes the billing calls: a GET of the signed URL whose whole answer is read into memory. The
 * API key is the one the answers' signatures are checked with.
 */
public class HttpApiClient {

	private static final int TIMEOUT = 30000;

	public HttpApiClient(String apiKey) {
		ApiResult.setSigningKey(apiKey);
	}

	/**
	 * Null when there is no answer: no connection, an I/O error or a status other than 200. The
	 * answer says whether it came over HTTPS.
	 */
	public ResponseStream fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Logger.warn("Boku HTTP Call", "HTTP " + connection.getResponseCode() + ": " + url);
					return null;
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				ResponseStream response = new ResponseStream();
				response.setStream(new ByteArrayInputStream(body.toByteArray()));
				response.setSecure(connection instanceof HttpsURLConnection);
				return response;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Logger.warn("Boku HTTP Call", "No answer: " + e);
			return null;
		}
	}

	public ApiResult getPricing(String url) {
		return parse(url, new ResponseHandler<ServicePricing>(new ServicePricing()) {
		});
	}

	/**
	 * The verify call.
	 */
	public ApiResult getVerifyResponse(String url) {
		return parse(url, new PaymentHandler());
	}

	/**
	 * Null when there is no answer, or when it came over plain HTTP or does not parse.
	 */
	private ApiResult parse(String url, ResponseHandler<? extends ApiResult> handler) {
		ResponseStream response = fetch(url);
		if (response == null || !response.getSecure()) {
			return null;
		}
		try {
			Xml.parse(response.getStream(), Xml.Encoding.UTF_8, handler);
		} catch (Exception e) {
			Logger.warn("Boku HTTP Call", "Unreadable answer: " + e);
			return null;
		}
		return handler.getResponse();
	}
}
