package display2;

import android.content.Context;
import android.content.res.Configuration;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.garsafen.mobile.api.Result;

import display.DensityProviderFactory;
import display.DisplayMetricsProvider;
import logging.Logger;
import ui.loading.LoadingView;

import java.lang.ref.WeakReference;

/**
 * Abstract base that shows a loading panel, downloads the panel assets in the background, and
 * makes every view change through a handler on the main looper. Subclasses supply finish() and
 * onContinue().
 */
public abstract class PaymentView implements PaymentViewContract {

	/** Utility used to sanitize javascript parameters. */
	private static final UrlQuerySanitizer.IllegalCharacterValueSanitizer sanitizer = new UrlQuerySanitizer.IllegalCharacterValueSanitizer(
			1013);
	
	/**
	 * View management. Panel states: 6 = initial, 1 = payment panel,
	 * 2 = privacy, 3 = terms, 4 = contact, 5 = error.
	 */
	private int panelState = 6;
	/**
	 * Child 0 is the loading view. Message 9 adds the payment panel at 1 and the support panel at
	 * 2; the setDisplayedChild indexes used elsewhere rely on this order.
	 */
	private ViewAnimator viewAnimator;
	private WeakReference<Context> contextRef;
	private Handler viewHandler;
	private AsyncTask<String, String, String> downloadTask;
	
	/** Display stuff. */
	private DisplayMetrics metrics;
	private Orientation orientation;
	private ScreenProfile panelLayout;

	/** Payment panel stuff. */
	private LinearLayout paymentPanel;
	private WebView paymentWebView;
	private String purchaseScript;
	
	/** Supporting panel stuff. */
	private LinearLayout supportPanel;
	private WebView supportWebView;
	/**
	 * Counts events 0, 7, 10, 11, 12 and 13. Once the count passes 5, every further counted event
	 * posts message 8.
	 */
	private int loadedAssets;


	/**
	 * This inner class is used to hold a message handler within a static
	 * context. It holds the view through a weak reference.
	 */
	static final class ViewHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep the view alive; messages that arrive after it
		 * is collected are logged and dropped.
		 */
		private WeakReference<PaymentView> viewRef;

		public ViewHandler(final Looper looper,
				final WeakReference<PaymentView> viewReference) {
			super(looper);
			this.viewRef = viewReference;
		}

		/**
		 * Codes: 0 asset loaded, 1 continue, 2 finish, 3 privacy, 4 terms, 5 contact, 6 error, 7
		 * panel text set, 8 final config, 9 show payment panel, 10 to 13 panels and web views
		 * ready, 14 back to payment panel. Runs on the main looper, so views are touched directly.
		 */
		@Override
		public final void handleMessage(final Message message) {
			if (viewRef == null) {
				Logger.log("Boku View", "View Handler Reference Null");
				return;
			}
			
			PaymentView view = viewRef.get();
			if (view == null) {
				Logger.log("Boku View", "View Handler Null");
				return;
			}

			switch (message.what) {
			case 0:
				// Log an asset has been downloaded.
				Logger.log("Boku View", "Finished Asset Download");
				view.loadedAssets++;
				if (view.loadedAssets > 5) {
					this.obtainMessage(8)
							.sendToTarget();
				}
				break;
			case 1:
				// Handle the case that the customer wants to continue.
				Logger.log("Boku View", "User Pressed Continue");
				view.onContinue();
				break;
			case 2:
				// Handle the case that the customer is finished.
				Logger.log("Boku View", "ViewChange - Finish");
				// Interrupts the asset download if it is still running. Purging the queued codes
				// then stops them from touching panels after finish().
				view.downloadTask.cancel(true);
				this.removeMessages(2);
				this.removeMessages(10);
				this.removeMessages(11);
				this.removeMessages(12);
				this.removeMessages(13);
				this.removeMessages(0);
				this.removeMessages(7);
				this.removeMessages(8);
				this.removeMessages(9);
				this.removeMessages(1);
				this.removeMessages(14);
				this.removeMessages(3);
				this.removeMessages(4);
				this.removeMessages(5);
				this.removeMessages(6);
				view.viewAnimator.setBackgroundDrawable(null);
				view.finish();
				break;
			case 10:
				Logger.log("Boku View", "Adding Payment Panel");
				view.paymentPanel = (LinearLayout) message.obj;
				view.loadedAssets++;
				if (view.loadedAssets > 5) {
					this.obtainMessage(8)
							.sendToTarget();
				}
				break;
			case 8:
				// All assets are in place, configure the payment panel.
				Logger.log("Boku View", "Panel Final Config");
				// Needs purchaseScript from setPurchaseDescription and the web view from message
				// 12; both count toward the six events that lead here.
				view.paymentWebView.loadUrl(view.purchaseScript);
				view.paymentWebView
						.loadUrl("javascript: setContinueButtonEnabled(true);");
				// The panel is shown one second later by message 9.
				sendMessageDelayed(this.obtainMessage(9),
						1000L);
				break;
			case 9:
				Logger.log("Boku View", "Payment Panel Showing");
				view.panelState = 1;
				view.viewAnimator.addView(view.paymentPanel, 1);
				view.viewAnimator.addView(view.supportPanel, 2);
				// panelState is already 1 here, so applyOrientation sizes the panels instead of
				// only recording the orientation.
				if (view.orientation == Orientation.PORTRAIT) {
					view.applyOrientation(Configuration.ORIENTATION_PORTRAIT);
				} else {
					view.applyOrientation(Configuration.ORIENTATION_LANDSCAPE);
				}
				view.viewAnimator.setDisplayedChild(1);
				break;
			case 11:
				Logger.log("Boku View", "Adding Support Panel");
				view.supportPanel = (LinearLayout) message.obj;
				view.loadedAssets++;
				if (view.loadedAssets > 5) {
					this.obtainMessage(8)
							.sendToTarget();
				}
				break;
			case 12:
				Logger.log("Boku View", "Adding Payment Panel View");
				view.paymentWebView = (WebView) message.obj;
				view.loadedAssets++;
				if (view.loadedAssets > 5) {
					this.obtainMessage(8)
							.sendToTarget();
				}
				break;
			case 13:
				Logger.log("Boku View", "Adding Support Panel View");
				view.supportWebView = (WebView) message.obj;
				view.loadedAssets++;
				if (view.loadedAssets > 5) {
					this.obtainMessage(8)
							.sendToTarget();
				}
				break;
			case 14:
				Logger.log("Boku View", "ViewChange - Payment Panel");
				view.panelState = 1;
				view.viewAnimator.setDisplayedChild(1);
				// Blanks the support web view so its last page does not show when a support page
				// is next opened.
				view.supportWebView.loadData(
						"<html><body><div></div></body><html>", "text/html",
						"utf-8");
				break;
			case 6:
				Logger.log("Boku View", "ViewChange - Error");
				String errorMessage = (String) message.obj;
				view.panelState = 5;
				final ErrorDialog ed = new ErrorDialog(view.contextRef.get(),
						errorMessage, "OK") {
					@Override
					public final void onConfirm() {
						// Confirming the error dialog finishes the view through message 2.
						obtainMessage(2).sendToTarget();
					}
				};
				// Removes the loading, payment and support panels, leaving only the dialog.
				view.viewAnimator.removeAllViews();
				view.viewAnimator.addView(ed.getView());
				view.viewAnimator.setDisplayedChild(ed.getView().getId());
				break;
			case 3:
				Logger.log("Boku View", "ViewChange - Privacy");
				view.viewAnimator.setDisplayedChild(2);
				view.supportWebView.loadUrl((String) message.obj);
				// State 2 makes the back key return to the payment panel.
				view.panelState = 2;
				break;
			case 7:
				Logger.log("Boku View", "Setting Panel Text");
				view.loadedAssets++;
				if (view.loadedAssets > 5) {
					this.obtainMessage(8)
							.sendToTarget();
				}
				break;
			case 4:
				Logger.log("Boku View", "ViewChange - Terms");
				view.viewAnimator.setDisplayedChild(2);
				view.supportWebView.loadUrl((String) message.obj);
				view.panelState = 3;
				break;
			case 5:
				Logger.log("Boku View", "ViewChange - Contact");
				view.viewAnimator.setDisplayedChild(2);
				view.supportWebView.loadUrl((String) message.obj);
				view.panelState = 4;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Web View Constructor >>> Start of Lifecycle <<<
	 *
	 * @param contextReference
	 *            Reference to a context.
	 * @param displayMetrics
	 *            The display metrics.
	 */
	public PaymentView(
			final WeakReference<Context> contextReference,
			final DisplayMetrics displayMetrics) {
		// Set metrics.
		this.contextRef = contextReference;
		this.metrics = displayMetrics;

		// Reset loaded assets.
		loadedAssets = 0;
		// The reference must still hold a live Context here, because the result is dereferenced.
		final Context context = contextRef.get();

		// Set up the view queue.
		viewAnimator = new ViewAnimator(context);
		viewAnimator.setInAnimation(AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in));
		viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out));
		// Bound to the main looper so that messages from the download task and the web clients run
		// on the UI thread.
		viewHandler = new ViewHandler(context.getMainLooper(),
				new WeakReference<PaymentView>(this));

		// Add the loading panel.
		viewAnimator.addView(new LoadingView(context).getView());

		// Calculate the screen display profile for the payment panel.
		final DensityProviderFactory factory = new DensityProviderFactory(
				Integer.parseInt(Build.VERSION.SDK));
		final DisplayMetricsProvider provider = factory.createProvider();
		final int density = provider.getDensity(metrics);
		// Taking the min and max makes the profile independent of the current rotation. For
		// example, 480x800 and 800x480 both give min 480 and max 800.
		final int minDimension = (metrics.widthPixels < metrics.heightPixels) ?
				metrics.widthPixels : metrics.heightPixels;
		final int maxDimension = (metrics.widthPixels < metrics.heightPixels) ?
				metrics.heightPixels : metrics.widthPixels;
		panelLayout = ScreenProfile.forDisplay(density, minDimension,
				maxDimension);

		// Set the initial orientation.
		if (metrics.widthPixels <= metrics.heightPixels) {
			orientation = Orientation.PORTRAIT;
		} else {
			orientation = Orientation.LANDSCAPE;
		}

		// Connect and download web assets.
		downloadTask = new AssetDownloadTask(contextRef, viewHandler,
				orientation, panelLayout);
		downloadTask.execute("");
	}

	/**
	 * Returns the payment view after it has been constructed.
	 *
	 * @return The payment view.
	 */
	@Override
	public final View getView() {
		return viewAnimator;
	}

	/**
	 * This is called when the payment has a new status. This updates the
	 * status displays for the customer.
	 *
	 * @param status
	 *            The status of the transaction.
	 */
	@Override
	public final void setPaymentStatus(final PaymentStatus status) {
		// Valid only after message 12 has set paymentWebView. The text is passed through the
		// sanitizer before it goes inside a quoted JavaScript string.
		Logger.log("Boku View", "Changing Payment status to "
				+ status.getStatusText());
		// Update status messages.
		paymentWebView.loadUrl("javascript: setPaymentStatus(\""
				+ sanitizer.sanitize(status.getStatusText()) + "\");");
	}

	/**
	 * This is called when the payment has new progress. This updates the
	 * progress displays for the customer.
	 *
	 * @param progress
	 *            The progress of the transaction.
	 */
	@Override
	public final void setPaymentProgress(final PaymentProgress progress) {
		Logger.log("Boku View",
				"Changing Payment progress to " + progress.getCode());
		// Update status messages.
		paymentWebView.loadUrl("javascript: setPaymentProgress(\""
				+ sanitizer.sanitize(progress.getCode()) + "\");");
	}

	/**
	 * This sets the description for the purchase.
	 *
	 * @param text
	 *            The main text.
	 * @param option1
	 *            The first highlighted option.
	 * @param option2
	 *            The second highlighted option.
	 * @param terms
	 *            The terms text.
	 */
	@Override
	public final void setPurchaseDescription(final String text,
			final String option1, final String option2, final String terms) {
		// Generate and save script.
		StringBuilder scriptBuilder = new StringBuilder();
		// Each argument is sanitized and placed in its own quoted argument. The script is only
		// stored here and runs in message 8.
		scriptBuilder.append("javascript: setPurchaseDescriptionText(");
		scriptBuilder.append("\"");
		scriptBuilder.append(sanitizer.sanitize(text));
		scriptBuilder.append("\",\"");
		scriptBuilder.append(sanitizer.sanitize(option1));
		scriptBuilder.append("\",\"");
		scriptBuilder.append(sanitizer.sanitize(option2));
		scriptBuilder.append("\",\"");
		scriptBuilder.append(sanitizer.sanitize(terms));
		scriptBuilder.append("\");");
		purchaseScript = scriptBuilder.toString();
		Logger.log("Boku View", purchaseScript);
		
		// Trigger javascript load.
		// Counts as one of the six events needed before message 8.
		viewHandler.obtainMessage(7).sendToTarget();
	}

	@Override
	public final void applyConfiguration(Configuration config) {
		// Orientation values other than portrait or landscape are ignored.
		applyOrientation(config.orientation);
	}
	
	protected final void applyOrientation(int newOrientation) {
		Logger.log("Boku View", "Configuration Change");
		// In state 5 the panels have been removed, so no sizing is done. In state 6 they do not
		// exist yet, so only the orientation is recorded and message 9 applies it later.
		if (panelState != 5) {
			if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				orientation = Orientation.LANDSCAPE;
				if (panelState != 6) {
					// Calculate the payment panel layout.
					final int pWidth = panelLayout.getViewHeight();
					final int pHeight = panelLayout.getViewWidth()
							- panelLayout.getHeaderHeight();
					final LinearLayout.LayoutParams pLayout = new LinearLayout.LayoutParams(
							pWidth, pHeight);

					// Set the layout.
					paymentPanel.updateViewLayout(paymentWebView, pLayout);

					// Calculate the support panel layout.
					final int sWidth = panelLayout.getViewHeight();
					final int sHeight = panelLayout.getViewWidth()
							- panelLayout.getHeaderHeight()
							- panelLayout.getFooterHeight();
					final LinearLayout.LayoutParams sLayout = new LinearLayout.LayoutParams(
							sWidth, sHeight);

					// Set the layout.
					supportPanel.updateViewLayout(supportWebView, sLayout);

					// Calculate the sizing for the content container.
					final int width = panelLayout.getViewHeight();
					final int height = panelLayout.getViewWidth();

					// Set the layout.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
							height);
					viewAnimator.updateViewLayout(paymentPanel, params);
					viewAnimator.updateViewLayout(supportPanel, params);
				}
			} else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
				orientation = Orientation.PORTRAIT;
				if (panelState != 6) {
					// Calculate the payment panel layout.
					final int pWidth = panelLayout.getViewWidth();
					final int pHeight = panelLayout.getViewHeight()
							- panelLayout.getHeaderHeight();
					final LinearLayout.LayoutParams pLayout = new LinearLayout.LayoutParams(
							pWidth, pHeight);

					// Set the layout.
					paymentPanel.updateViewLayout(paymentWebView, pLayout);

					// Calculate the support panel layout.
					final int sWidth = panelLayout.getViewWidth();
					final int sHeight = panelLayout.getViewHeight()
							- panelLayout.getHeaderHeight()
							- panelLayout.getFooterHeight();
					final LinearLayout.LayoutParams sLayout = new LinearLayout.LayoutParams(
							sWidth, sHeight);

					// Set the layout.
					supportPanel.updateViewLayout(supportWebView, sLayout);

					// Calculate the sizing for the content container.
					final int width = panelLayout.getViewWidth();
					final int height = panelLayout.getViewHeight();

					// Set the layout.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
							height);
					viewAnimator.updateViewLayout(paymentPanel, params);
					viewAnimator.updateViewLayout(supportPanel, params);
				}
			}
		}
	}

	/**
	 * This method handles the back key press.
	 *
	 * @param keyCode
	 *            The key pressed.
	 *
	 * @return False if the view handled the back press by returning to the
	 *         payment panel, true otherwise.
	 */
	@Override
	public final boolean handleBackKey(final int keyCode) {
		boolean result = true;

		// Back is consumed only on the support pages (states 2 to 4), returning to the payment
		// panel through message 14. In states 1, 5 and 6 it is left to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& this.panelState != 1
				&& this.panelState != 5
				&& this.panelState != 6) {
			result = false;
			viewHandler.obtainMessage(14)
					.sendToTarget();
		}

		return result;
	}

	/**
	 * This is called to display an error message to the customer.
	 *
	 * @param msg
	 *            The message to display in the failure dialog.
	 */
	@Override
	public final void showErrorMessage(final String msg) {
		Logger.log("Boku View", "Display error message dialog: " + msg);
		Message message = viewHandler.obtainMessage(6, msg);
		// Posted at the front so the error dialog comes before any queued panel changes.
		viewHandler.sendMessageAtFrontOfQueue(message);
	}

	/**
	 * This method shows error message for a given result.
	 *
	 * @param result
	 *            The result object.
	 */
	@Override
	public final void showResult(final Result result) {
		// Every result is shown through the error dialog.
		showErrorMessage(result.getMessage());
	}

	/**
	 * This method is used to load tag line text within the payment panel.
	 *
	 * @param text
	 *            The tag line text.
	 */
	@Override
	public final void setTagLineText(final String text) {
		// Valid only after message 12 has set paymentWebView.
		Logger.log("Boku View", "Setting Tag Text: " + text);
		// Update status messages.
		paymentWebView.loadUrl("javascript: setPurchaseTagLineText(\""
				+ sanitizer.sanitize(text) + "\");");
	}	
}
