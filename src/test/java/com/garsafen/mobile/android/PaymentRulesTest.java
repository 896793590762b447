/*
 * Checks the payment rules below the panel, one piece at a time: request and answer signatures,
 * refusal of plain HTTP, XML parsing of each answer kind, the order of opt-in steps, the verify
 * loop's counting and timeout, and the Transaction's serialization and field limits. The parse
 * helper builds signed answer XML that feeds the parser tests and the verify helper. The recorder
 * handler captures the codes that tasks and runnables post instead of delivering them. Parsed
 * answers validate against the key of the most recently built HttpApiClient, so each test builds
 * one with "key" before it parses.
 */
package com.garsafen.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import app.payment.http.PrepareCallTask;
import app.payment.runnables.OptInRunnable;
import app.payment.runnables.VerifyRunnable;
import app.response.ResponseStream;
import com.garsafen.mobile.api.Result;
import com.garsafen.mobile.api.Transaction;
import billing.HandsetData;
import com.nordanix.android.stubs.BillingServer;
import display2.PaymentViewContract;
import http.HttpApiClient;
import java.lang.reflect.Proxy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;
import sms.RequestSigner;
import sms.SmsSender;
import sms.SmsSenderFactory;
import xml.ApiResult;
import xml.mobile.MobileResponse;
import xml.mobile.MobileResponseHandler;
import xml.payment.PaymentHandler;
import xml.payment.PaymentResponse;
import xml.workflow.WorkflowHandler;
import xml.workflow.WorkflowResponse;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest
{
	@Test
	public void aRequestSignedWithAnotherKeyIsRefusedAndAnAnswerSignedWithAnotherKeyIsInvalid() throws Exception
	{
		// First half: the server holds a different key than the panel, so the prepare request is
		// refused and the panel shows that error text.
		BillingServer server = new BillingServer("the-merchants-key");
		try {
			PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
			panel.until(() -> panel.errorText() != null, 10000);
			assertEquals("Invalid request signature", panel.errorText());
			panel.confirmError();
			assertEquals(Result.PrepareCallFailure, panel.result());
		} finally {
			server.stop();
		}

		server = new BillingServer(PaymentPanel.API_KEY);
		try {
			server.setPaid(true);
			// Second half: requests are accepted but answers are signed with another key, so the
			// panel rejects the verify answer.
			server.signWith("another-key");
			PaymentPanel panel = PaymentPanel.start(PaymentPanel.transaction());
			panel.pageLoaded();
			panel.payByPhone("PIN 4821");
			panel.until(() -> panel.errorText() != null, 10000);
			panel.confirmError();
			assertEquals(Result.InvalidResponseSignature, panel.result());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anAnswerOverPlainHttpCountsAsNone() throws Exception
	{
		// The second constructor argument set to false makes the stub answer over plain HTTP,
		// which the client must treat as no answer at all.
		BillingServer server = new BillingServer(PaymentPanel.API_KEY, false);
		try {
			String prepare = RequestSigner.buildSignedUrl("http://127.0.0.1:18090/billing/request",
					Map.of("action", "prepare", "merchant-id", "merchant-7", "service-id", "service-42"), PaymentPanel.API_KEY);
			List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
			new PrepareCallTask(new HttpApiClient(PaymentPanel.API_KEY), new Transaction(), recorder(codes))
					.execute(prepare).get(10, TimeUnit.SECONDS);
			// The task posts its code through the main looper, so the looper is idled before the
			// recorded codes are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList(301), codes);

			server.setPaid(true);
			String verify = RequestSigner.buildSignedUrl("http://127.0.0.1:18090/billing/request",
					Map.of("action", "verify-trx-id", "merchant-id", "merchant-7", "trx-id", "TRX1001"), PaymentPanel.API_KEY);
			// A verify request over plain HTTP yields null even though the server is paid.
			assertNull(new HttpApiClient(PaymentPanel.API_KEY).getVerifyResponse(verify));
		} finally {
			server.stop();
		}
	}

	/**
	 * Values alternate between tag name and tag text, and each pair becomes an element and a
	 * "name=value\n" line of the signed text. An entry starting with "<" is appended as raw
	 * markup; i-- offsets the loop's += 2 so the walk moves on by one. Raw markup is not signed,
	 * but the pairs nested inside it are. Example: ("result-code", "0") yields
	 * <response><result-code>0</result-code><signature>sign("result-code=0\n",
	 * "key")</signature></response>.
	 */
	private static <T extends DefaultHandler> T parse(T handler, String... values) throws Exception
	{
		StringBuilder xml = new StringBuilder("<response>");
		StringBuilder signed = new StringBuilder();
		for (int i = 0; i < values.length; i += 2) {
			if (values[i].startsWith("<")) {
				xml.append(values[i]);
				i--;
				continue;
			}
			xml.append('<').append(values[i]).append('>').append(values[i + 1]).append("</").append(values[i]).append('>');
			signed.append(values[i]).append('=').append(values[i + 1]).append('\n');
		}
		xml.append("<signature>").append(RequestSigner.sign(signed.toString(), "key")).append("</signature></response>");
		Xml.parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), Xml.Encoding.UTF_8, handler);
		return handler;
	}

	@Test
	public void eachAnswerKindIsReadFromItsXml() throws Exception
	{
		// Building a client sets the key that isValidResponse later checks; the same answer stops
		// validating once a client with another key exists.
		new HttpApiClient("key");
		MobileResponse prepare = parse(new MobileResponseHandler(), "result-code", "0", "result-message", "OK",
				"trx-id", "T1", "verify-url", "host:1", "verify-in-progress-code", "23", "verify-success-code", "0",
				"verify-time-to-wait", "60", "verify-time-to-delay", "25", "verify-error-count", "3",
				"verify-delay-message", "slow", "verify-wait-message", "late", "verify-time-between-retry", "2",
				"terms", "on your bill").getResponse();
		assertEquals(Arrays.asList(0, "OK", "T1", "host:1", "23", "0", "60", "25", "3", "slow", "late", "2", "on your bill"),
				Arrays.asList(prepare.getResultCode(), prepare.getResultMessage(), prepare.getTrxId(), prepare.getVerifyUrl(),
						prepare.getVerifyInProgressCode(), prepare.getVerifySuccessCode(), prepare.getVerifyTimeToWait(),
						prepare.getVerifyTimeToDelay(), prepare.getVerifyErrorCount(), prepare.getVerifyDelayMessage(),
						prepare.getVerifyWaitMessage(), prepare.getVerifyTimeBetweenRetry(), prepare.getTerms()));
		assertTrue(prepare.isValidResponse());

		// Repeated action tags are collected in order, and each mo-message block becomes its own
		// entry, holding a short code and a text.
		WorkflowResponse purchase = parse(new WorkflowHandler(), "result-code", "0", "action", "SEND_MO",
				"action", "WAIT_FOR_MT", "<mo-message>", "short-code", "555", "text", "YES 1", "</mo-message>",
				"<mo-message>", "short-code", "556", "text", "YES 2", "</mo-message>").getResponse();
		assertEquals(Arrays.asList("SEND_MO", "WAIT_FOR_MT"), purchase.getWorkflowActions());
		assertEquals("556 YES 2", purchase.getMoMessages().get(1).getShortCode() + " " + purchase.getMoMessages().get(1).getMessage());
		assertTrue(purchase.isValidResponse());

		PaymentResponse verify = parse(new PaymentHandler(), "result-code", "23", "result-message", "waiting").getResponse();
		assertEquals(23, verify.getResultCode());
		assertEquals("waiting", verify.getResultMessage());
		assertTrue(verify.isValidResponse());
		new HttpApiClient("another-key");
		assertFalse(verify.isValidResponse());
	}

	@Test
	public void theOptInRunsThePurchaseAnswersActionsInTheirOrder() throws Exception
	{
		List<String> steps = Collections.synchronizedList(new ArrayList<String>());
		WorkflowResponse purchase = parse(new WorkflowHandler(), "result-code", "0", "action", "WAIT_FOR_MT",
				"action", "SEND_PIN", "action", "SEND_MO", "<mo-message>", "short-code", "555", "text", "YES", "</mo-message>")
				.getResponse();
		Transaction transaction = new Transaction();
		transaction.setApiKey("key");
		// Stands in for the PIN request: it records the sms-text query value and returns no
		// answer.
		HttpApiClient client = new HttpApiClient("key") {
			@Override
			public ResponseStream fetch(String url) {
				steps.add("pin " + url.replaceAll(".*sms-text=([^&]*).*", "$1"));
				return null;
			}
		};
		SmsSenderFactory sms = new SmsSenderFactory() {
			@Override
			public SmsSender createSender() {
				return new SmsSender() {
					@Override
					public void sendSms(Context context, String shortCode, String msisdn, String message) {
						steps.add("mo " + shortCode + " " + message);
					}
				};
			}
		};
		// The semaphore starts with no permits, so the opt-in thread blocks until release signals
		// that the MT message arrived. The 200 ms sleep and the empty steps list show that nothing
		// ran before then.
		Semaphore mt = new Semaphore(0);
		// The preloaded "CODE" is the MT text that the runnable sends as the PIN.
		List<String> mtMessages = Collections.synchronizedList(new ArrayList<String>(Arrays.asList("CODE")));
		Handler handler = new Handler(Looper.getMainLooper());
		Thread optIn = new Thread(new OptInRunnable(Robolectric.setupActivity(PaymentPanelActivity.class), purchase.getMoMessages(),
				handler, sms, "0", mt, purchase, transaction, client, mtMessages));
		optIn.start();
		Thread.sleep(200);
		assertTrue(steps.isEmpty());
		mt.release();
		optIn.join(5000);
		// WAIT_FOR_MT blocks first, then the PIN goes out, then the MO, matching the order of the
		// actions in the answer.
		assertEquals(Arrays.asList("pin CODE", "mo 555 YES"), steps);
	}

	/** A handler that records the codes posted to it. */
	private static Handler recorder(List<Integer> codes)
	{
		// Handler routes every sendMessage variant through sendMessageAtTime, so this override
		// records each posted what and returns true without queueing anything.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				codes.add(msg.what);
				return true;
			}
		};
	}

	/** Runs the verify loop against answers of the given code (null: no answer), returns the codes it posts. */
	private static List<Integer> verify(Integer answerCode, String retry, String wait, String delay, List<String> tagLines, int[] calls) throws Exception
	{
		// The prepare answer fixes the in-progress code at 23, the error count at 2, and the
		// tag-line texts "slow" and "late". The retry, wait and delay times come from the caller.
		MobileResponse prepare = parse(new MobileResponseHandler(), "result-code", "0", "verify-in-progress-code", "23",
				"verify-success-code", "0", "verify-time-to-wait", wait, "verify-time-to-delay", delay,
				"verify-error-count", "2", "verify-delay-message", "slow", "verify-wait-message", "late",
				"verify-time-between-retry", retry).getResponse();
		PaymentResponse answer = answerCode == null ? null
				: parse(new PaymentHandler(), "result-code", String.valueOf(answerCode)).getResponse();
		// Each verify request is counted in calls[0] and always returns the same prepared answer,
		// or null.
		HttpApiClient client = new HttpApiClient("key") {
			@Override
			public ApiResult getVerifyResponse(String url) {
				calls[0]++;
				return answer;
			}
		};
		// A dynamic proxy stands in for the view; only setTagLineText calls are recorded.
		PaymentViewContract view = (PaymentViewContract) Proxy.newProxyInstance(PaymentViewContract.class.getClassLoader(),
				new Class<?>[] { PaymentViewContract.class }, (proxy, method, args) -> {
					if (method.getName().equals("setTagLineText")) {
						tagLines.add((String) args[0]);
					}
					return null;
				});
		Transaction transaction = new Transaction();
		transaction.setApiKey("key");
		transaction.setVerifyHostname("host");
		List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
		// The loop is run synchronously on the test thread, so the codes are complete once run
		// returns.
		new VerifyRunnable(Robolectric.setupActivity(PaymentPanelActivity.class), recorder(codes), client, transaction,
				prepare, view).run();
		return codes;
	}

	@Test
	public void theVerifyLoopCountsMissingAnswersAndTimesOutShowingTheDelayTextOnce() throws Exception
	{
		List<String> tagLines = new ArrayList<String>();
		int[] calls = { 0 };
		// With no answer at all, the loop gives up after three requests, one more than the error
		// count of 2, and never shows a tag line.
		assertEquals(Arrays.asList(110, 301), verify(null, "0", "60", "60", tagLines, calls));
		assertEquals(3, calls[0]);
		assertEquals(Collections.emptyList(), tagLines);

		// The tag-line list is reused, so the next expectation holds only the texts added by the
		// second run.
		calls[0] = 0;
		// An in-progress answer (23) with a 1-second retry, a 2-second wait and a zero delay posts
		// 110 then 201 after three requests, and shows "slow" once.
		assertEquals(Arrays.asList(110, 201), verify(23, "1", "2", "0", tagLines, calls));
		assertEquals(Arrays.asList("slow"), tagLines);
		assertEquals(3, calls[0]);
	}

	@Test
	public void aTransactionKeepsItsHandsetDataThroughSerialization() throws Exception
	{
		Transaction transaction = new Transaction(PaymentPanel.transaction());
		transaction.setHandsetData(new HandsetData(RuntimeEnvironment.getApplication().getContentResolver(), null));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A round trip through Java serialization must keep the handset data, which appears in the
		// buy URL as the handset-data parameter.
		new ObjectOutputStream(bytes).writeObject(transaction);
		Transaction copy = (Transaction) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(copy.getBuyUrl(), copy.getBuyUrl().contains("handset-data="));
		assertEquals(transaction.getBuyUrl(), copy.getBuyUrl());
	}

	@Test
	public void theTransactionCutsTheDescriptionTo20AndTheParamTo100Characters()
	{
		Intent intent = new Intent();
		intent.putExtra(Transaction.PRODUCT_DESCRIPTION, "A chest of 500 gold coins");
		intent.putExtra(Transaction.PARAM, "p".repeat(150));
		Transaction transaction = new Transaction(intent);
		// The description is cut to its first 20 characters, keeping the trailing space; the
		// 150-character param is cut to 100.
		assertEquals("A chest of 500 gold ", transaction.getProductDescription());
		assertEquals(100, transaction.getParam().length());
	}
}
