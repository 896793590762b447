package display2;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import billing.EnvironmentConfig;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Downloads the payment page from the web content server and builds the payment panel (header and
 * the page) and the support panel (header, the support pages and a footer with a button back to
 * the payment panel). It hands both panels and web views to the view handler (messages 10 to 13).
 * If the page cannot be downloaded, the web view is given its URL to load, and reports the outcome.
 */
public class AssetDownloadTask extends AsyncTask<String, String, String> {

	private static final int HEADER_COLOR = Color.rgb(0, 70, 140);

	private WeakReference<Context> contextRef;
	private Handler viewHandler;
	private ScreenProfile panelLayout;
	private String baseUrl;

	public AssetDownloadTask(WeakReference<Context> contextRef, Handler viewHandler,
			Orientation orientation, ScreenProfile panelLayout) {
		this.contextRef = contextRef;
		this.viewHandler = viewHandler;
		this.panelLayout = panelLayout;
		baseUrl = EnvironmentConfig.getInstance().getWebcontentUrl() + "/";
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			InputStream in = new URL(baseUrl + "payment.html").openStream();
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					page.write(buffer, 0, n);
				}
				return page.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Logger.warn("Boku Assets", "Payment page download failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String page) {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		WebView paymentWebView = new WebView(context);
		paymentWebView.getSettings().setJavaScriptEnabled(true);
		paymentWebView.setWebViewClient(new PaymentWebClient(viewHandler));
		if (page != null) {
			paymentWebView.loadDataWithBaseURL(baseUrl, page, "text/html", "utf-8", null);
		} else {
			paymentWebView.loadUrl(baseUrl + "payment.html");
		}
		LinearLayout paymentPanel = newPanel(context);
		paymentPanel.addView(paymentWebView);

		WebView supportWebView = new WebView(context);
		supportWebView.setWebViewClient(new WebViewClient());
		LinearLayout supportPanel = newPanel(context);
		supportPanel.addView(supportWebView);
		Button back = new Button(context);
		back.setText("Back");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHandler.obtainMessage(14).sendToTarget();
			}
		});
		supportPanel.addView(back, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, panelLayout.getFooterHeight()));

		viewHandler.obtainMessage(12, paymentWebView).sendToTarget();
		viewHandler.obtainMessage(10, paymentPanel).sendToTarget();
		viewHandler.obtainMessage(13, supportWebView).sendToTarget();
		viewHandler.obtainMessage(11, supportPanel).sendToTarget();
	}

	private LinearLayout newPanel(Context context) {
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		View header = new View(context);
		header.setBackgroundColor(HEADER_COLOR);
		panel.addView(header, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, panelLayout.getHeaderHeight()));
		return panel;
	}
}
