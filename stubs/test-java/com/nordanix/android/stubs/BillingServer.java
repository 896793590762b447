/*
 * Stand-in for the payment library's billing server, on https://127.0.0.1:18090 (env.properties
 * points the library here): the signed billing calls on /billing/request (prepare, purchase, pin,
 * verify-trx-id, pricing), the dummy-MO URL of the development deployment, and the panel's web content
 * (/webcontent/payment.html and its privacy, terms and contact pages). It checks each request's
 * signature and signs each answer with the API key, as the library's RequestSigner and ApiResult
 * define. It answers unpaid: verify reports the payment in progress, never paid, unless test code
 * calls setPaid(true). Its TLS certificate, made with the JDK's keytool, is one this JVM trusts,
 * as a device trusts the real server's; a test can start it on plain HTTP instead.
 */
package com.nordanix.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import sms.RequestSigner;

public final class BillingServer
{
	public static final int PORT = 18090;

	/** The billing actions received, in order. */
	public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
	/** The MO messages reported to the dummy-MO URL, as "short-code: text". */
	public final List<String> moMessages = Collections.synchronizedList(new ArrayList<String>());
	/** The SMS texts the pin calls carried. */
	public final List<String> pins = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;
	private final String apiKey;
	private volatile String signingKey;
	private volatile boolean paid;
	private int nextTrxId = 1001;
	private final Map<String, Map<String, String>> prices = new java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, String> failures = new java.util.concurrent.ConcurrentHashMap<String, String>();
	private final java.util.Set<String> cutOff = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private static SSLContext tls;

	public BillingServer(String apiKey) throws IOException
	{
		this(apiKey, true);
	}

	/** secure false: the same server on plain HTTP, at http://127.0.0.1:18090. */
	public BillingServer(String apiKey, boolean secure) throws IOException
	{
		this.apiKey = apiKey;
		signingKey = apiKey;
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", PORT);
		if (secure) {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/billing/request", this::billing);
		server.createContext("/dummy-mo", exchange -> {
			Map<String, String> mo = query(exchange);
			moMessages.add(mo.get("short-code") + ": " + mo.get("message"));
			send(exchange, 200, "text/plain", "OK");
		});
		server.createContext("/webcontent/", exchange -> {
			String page = PAGES.get(exchange.getRequestURI().getPath().substring("/webcontent/".length()));
			send(exchange, page == null ? 404 : 200, "text/html", page == null ? "Not found" : page);
		});
		server.start();
	}

	/** The server's key and certificate for 127.0.0.1, made once; this JVM's HTTPS trusts it from then on. */
	private static synchronized SSLContext tls() throws IOException
	{
		if (tls == null) {
			char[] password = "stand-in".toCharArray();
			File store = File.createTempFile("billing-server", ".p12");
			store.delete();
			store.deleteOnExit();
			try {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "billing",
						"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650")
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					keys.load(in, password);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, password);
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(keys);
				tls = SSLContext.getInstance("TLS");
				tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		}
		return tls;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Only tests call this: from then on verify reports the payment received. */
	public void setPaid(boolean paid)
	{
		this.paid = paid;
	}

	/** Tests call this: from then on the action fails with this message (null: no longer fails). */
	public void fail(String action, String message)
	{
		if (message == null) {
			failures.remove(action);
		} else {
			failures.put(action, message);
		}
	}

	/** Tests call this: from then on the action's answer breaks off halfway. */
	public void cutOff(String action)
	{
		cutOff.add(action);
	}

	/** Gives the service a price in the currency, which the pricing call answers. */
	public void setPrice(String serviceId, String currency, String amount)
	{
		prices.computeIfAbsent(serviceId, id -> new java.util.TreeMap<String, String>()).put(currency, amount);
	}

	/** Signs the answers with another key from then on. */
	public void signWith(String key)
	{
		signingKey = key;
	}

	private void billing(HttpExchange exchange) throws IOException
	{
		Map<String, String> request = query(exchange);
		String signature = request.remove(RequestSigner.SIGNATURE_PARAMETER);
		String action = request.get("action");
		actions.add(action);
		Answer answer = new Answer();
		if (!RequestSigner.signParameters(request, apiKey).equals(signature)) {
			answer.result(10, "Invalid request signature");
		} else if (failures.containsKey(action)) {
			answer.result(30, failures.get(action));
		} else if ("prepare".equals(action)) {
			String trxId;
			synchronized (this) {
				trxId = "TRX" + nextTrxId++;
			}
			answer.result(0, "OK").value("trx-id", trxId).value("verify-url", "127.0.0.1:" + PORT)
					.value("verify-in-progress-code", "23").value("verify-success-code", "0")
					.value("verify-time-to-wait", "2").value("verify-time-to-delay", "1")
					.value("verify-error-count", "3").value("verify-time-between-retry", "0")
					.value("verify-delay-message", "Waiting for your operator to confirm")
					.value("verify-wait-message", "Your operator did not confirm the payment in time")
					.value("terms", "Charged to your phone bill");
		} else if ("purchase".equals(action)) {
			answer.result(0, "OK").value("action", "SEND_MO").value("action", "WAIT_FOR_MT").value("action", "SEND_PIN");
			answer.xml.append("<mo-message>");
			answer.value("short-code", "55501").value("text", "PAY " + request.get("trx-id"));
			answer.xml.append("</mo-message>");
		} else if ("pin".equals(action)) {
			pins.add(request.get("sms-text"));
			answer.result(0, "OK");
		} else if ("verify-trx-id".equals(action)) {
			if (paid) {
				answer.result(0, "Payment received");
			} else {
				answer.result(23, "Payment not received yet");
			}
		} else if ("pricing".equals(action) && prices.containsKey(request.get("service-id"))) {
			answer.result(0, "OK");
			for (Map.Entry<String, String> price : prices.get(request.get("service-id")).entrySet()) {
				answer.xml.append("<price>");
				answer.value("currency", price.getKey()).value("amount", price.getValue());
				answer.xml.append("</price>");
			}
		} else if ("pricing".equals(action)) {
			answer.result(40, "Unknown service");
		} else {
			answer.result(20, "Unknown action");
		}
		String body = answer.signed(signingKey);
		send(exchange, 200, "text/xml", cutOff.contains(action) ? body.substring(0, body.length() / 2) : body);
	}

	/** An answer document: its values in order and the text the signature covers. */
	private static final class Answer
	{
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		final StringBuilder signedText = new StringBuilder();

		Answer result(int code, String message)
		{
			return value("result-code", String.valueOf(code)).value("result-message", message);
		}

		Answer value(String name, String value)
		{
			xml.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(name).append('>');
			signedText.append(name).append('=').append(value).append('\n');
			return this;
		}

		String signed(String key)
		{
			return xml + "<signature>" + RequestSigner.sign(signedText.toString(), key) + "</signature></response>";
		}
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> values = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return values;
	}

	private static String decode(String text)
	{
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static final Map<String, String> PAGES = Map.of(
		"payment.html", """
			<html><head><meta name="viewport" content="width=device-width">
			<script>
			function show(id, text) { document.getElementById(id).textContent = text; }
			function setContinueButtonEnabled(enabled) { document.getElementById('continue').style.display = enabled ? 'inline' : 'none'; }
			function setPurchaseDescriptionText(text, price, phone, terms) { show('description', text); show('price', price); show('phone', phone); show('terms', terms); }
			function setPaymentStatus(status) {
				show('status', status);
				setContinueButtonEnabled(false);
				document.getElementById('ok').style.display = status == 'success' ? 'inline' : 'none';
			}
			function setPaymentProgress(percent) { document.getElementById('bar').style.width = percent + '%'; }
			function setPurchaseTagLineText(text) { show('tagline', text); }
			</script></head>
			<body style="font-family:sans-serif">
			<h3 id="description"></h3><p id="price"></p><p id="phone"></p>
			<div style="border:1px solid #888"><div id="bar" style="width:0;height:8px;background:#00468c"></div></div>
			<p id="status"></p><p id="tagline"></p>
			<p><a id="continue" href="?{continue}" style="display:none">Pay by phone</a>
			<a id="ok" href="?{ok}" style="display:none">OK</a> <a href="?{cancel}">Cancel</a></p>
			<p id="terms" style="font-size:small"></p>
			<p><a href="privacy.html?{privacy}">Privacy</a> <a href="terms.html?{terms}">Terms</a>
			<a href="contact.html?{contact}">Contact</a></p>
			</body></html>
			""",
		"privacy.html", "<html><body><h3>Privacy</h3><p>Your phone number is used for this payment only.</p></body></html>",
		"terms.html", "<html><body><h3>Terms</h3><p>The price is charged to your phone bill.</p></body></html>",
		"contact.html", "<html><body><h3>Contact</h3><p>Write to the merchant named on your bill.</p></body></html>");
}
