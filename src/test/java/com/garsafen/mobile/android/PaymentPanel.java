package com.garsafen.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import com.garsafen.mobile.api.Result;
import com.garsafen.mobile.api.Transaction;
import display2.PaymentView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The caller's, the phone's and the web engine's parts around PaymentPanelActivity under
 * Robolectric: starts it with a Transaction intent, idles the main looper, finds the panel's web
 * views and calls their client as the web engine would, hands SMS to the phone and reads the Result.
 */
final class PaymentPanel
{
	static final String API_KEY = "example-api-key";
	static final String PHONE_NUMBER = "+15550100";

	final PaymentPanelActivity activity;

	private PaymentPanel(PaymentPanelActivity activity)
	{
		this.activity = activity;
	}

	static Intent transaction()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentPanelActivity.class);
		intent.putExtra(Transaction.API_KEY, API_KEY);
		intent.putExtra(Transaction.MERCHANT_ID, "merchant-7");
		intent.putExtra(Transaction.SERVICE_ID, "service-42");
		intent.putExtra(Transaction.PRICE_INC_SALES_TAX, "1.99");
		intent.putExtra(Transaction.CURRENCY, "USD");
		intent.putExtra(Transaction.PRODUCT_DESCRIPTION, "100 gold coins");
		return intent;
	}

	/** Gives the phone its number and network, then starts the activity with the intent. */
	static PaymentPanel start(Intent intent)
	{
		return start(intent, PHONE_NUMBER);
	}

	static PaymentPanel start(Intent intent, String phoneNumber)
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(phone).setLine1Number(phoneNumber);
		shadowOf(phone).setNetworkOperator("310260");
		shadowOf(phone).setNetworkCountryIso("us");
		ShadowSmsManager.reset();
		return new PaymentPanel(Robolectric.buildActivity(PaymentPanelActivity.class, intent).setup().get());
	}

	/** Runs the main looper, its clock kept with real time, until the condition holds. */
	void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the payment panel");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The payment panel's web view, or null before the panel has it (message 12). */
	WebView paymentWebView()
	{
		return webView("paymentWebView");
	}

	WebView supportWebView()
	{
		return webView("supportWebView");
	}

	private WebView webView(String name)
	{
		try {
			Field view = PaymentPanelActivity.class.getDeclaredField("view");
			view.setAccessible(true);
			Field web = PaymentView.class.getDeclaredField(name);
			web.setAccessible(true);
			return view.get(activity) == null ? null : (WebView) web.get(view.get(activity));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The web engine's part: the payment page has loaded. Then waits until the panel shows it
	 * (message 9, a second after the page's set-up).
	 */
	void pageLoaded() throws InterruptedException
	{
		until(() -> paymentWebView() != null || activity.isFinishing(), 10000);
		WebView web = paymentWebView();
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://127.0.0.1:18090/webcontent/");
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> activity.isFinishing() || paymentWebView() != null && paymentWebView().isShown(), 10000);
	}

	/** The web engine's part: the user tapped the page's link with this token. */
	void tap(String link)
	{
		WebView web = paymentWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1:18090/webcontent/" + link);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last script the panel ran in its page. */
	String lastScript()
	{
		return shadowOf(paymentWebView()).getLastLoadedUrl();
	}

	/**
	 * The user's and the phone's part of paying: taps continue, waits for the MO text the phone
	 * sends and answers it with an MT from the same short code.
	 */
	ShadowSmsManager.TextSmsParams payByPhone(String mtText) throws InterruptedException
	{
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		tap("?{continue}");
		until(() -> sms.getLastSentTextMessageParams() != null || activity.isFinishing(), 10000);
		ShadowSmsManager.TextSmsParams mo = sms.getLastSentTextMessageParams();
		if (mo != null) {
			receiveSms(mo.getDestinationAddress(), mtText);
		}
		return mo;
	}

	/** The phone's part: an SMS arrives from the given address. */
	void receiveSms(String from, String text)
	{
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", new Object[] { deliverPdu(from, text) });
		intent.putExtra("format", "3gpp");
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU with UCS-2 text. */
	private static byte[] deliverPdu(String from, String text)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(0x04);
		String digits = from.replace("+", "");
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		pdu.write(0);
		pdu.write(0x08);
		pdu.writeBytes(new byte[] { 0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00 });
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	/** The text of the panel's error dialog, or null while it shows none. */
	String errorText()
	{
		Button ok = errorButton(activity.getWindow().getDecorView());
		return ok == null ? null : ((TextView) ((ViewGroup) ok.getParent().getParent()).getChildAt(0)).getText().toString();
	}

	/** The user's part: confirms the error dialog. */
	void confirmError()
	{
		errorButton(activity.getWindow().getDecorView()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button errorButton(View view)
	{
		if (view instanceof Button && view.isShown()) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = errorButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	Result result()
	{
		int code = shadowOf(activity).getResultCode();
		for (Result result : Result.values()) {
			if (result.getCode() == code) {
				return result;
			}
		}
		throw new AssertionError("No Result has the code " + code);
	}

	Intent resultData()
	{
		return shadowOf(activity).getResultIntent();
	}

	void savePng(File file) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
