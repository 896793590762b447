package display2;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.Logger;

/**
 * Turns page loads, link taps and load errors into view-handler message codes.
 */
public class PaymentWebClient extends WebViewClient {

	/** The tag used for logging entries. */
	private static final String TAG = PaymentWebClient.class
			.getCanonicalName();

	/** View message handler. */
	private Handler handler;

	/** Constructor for the web client. */
	public PaymentWebClient(final Handler viewAnimatorHandler) {
		// Set the view animator handler.
		this.handler = viewAnimatorHandler;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		// Sent for every finished page, including support pages, and each one counts as a loaded
		// asset.
		handler.obtainMessage(0, view).sendToTarget();
	}

	/* Set the click events. */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view,
			final String url) {
		// Tokens are matched anywhere in the URL, in this order, and the first match wins. Returns
		// true for every URL, so the web view never navigates by itself and a link with no token
		// does nothing.
		Logger.log(TAG, "shouldOverrideUrlLoading(): user asked for: url=[" + url
				+ "]");

		// check for {token}
		if (url.indexOf(UrlAction.CONTINUE.getAction()) >= 0) {
			handler.obtainMessage(1).sendToTarget();
		} else if (url.indexOf(UrlAction.CANCEL.getAction()) >= 0) {
			handler.obtainMessage(2).sendToTarget();
		} else if (url.indexOf(UrlAction.PRIVACY.getAction()) >= 0) {
			// The page to open is the text before the token, e.g. "a/privacy.html{privacy}" gives
			// "a/privacy.html".
			String urlText = url.substring(0,
					url.indexOf(UrlAction.PRIVACY.getAction()));
			handler.obtainMessage(3, urlText).sendToTarget();
		} else if (url.indexOf(UrlAction.TERMS.getAction()) >= 0) {
			String urlText = url.substring(0,
					url.indexOf(UrlAction.TERMS.getAction()));
			handler.obtainMessage(4, urlText).sendToTarget();
		} else if (url.indexOf(UrlAction.CONTACT.getAction()) >= 0) {
			String urlText = url.substring(0,
					url.indexOf(UrlAction.CONTACT.getAction()));
			handler.obtainMessage(5, urlText).sendToTarget();
		} else if (url.indexOf(UrlAction.OK.getAction()) >= 0) {
			handler.obtainMessage(2).sendToTarget();
		}

		// we handled it, return true
		return true;
	}

	/**
	 * Triggered when an error is received from the web view. Always sends an
	 * error message.
	 */
	@Override
	public void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {
		// Any load error, whatever its code, shows this fixed text and replaces the panels with
		// the error dialog.
		handler.obtainMessage(6,
				"Our service is temporarily unavailable. We're sorry for the inconvenience. Please try again in a few minutes.").sendToTarget();
	}
}
