/*
 * Runs a carrier-billed purchase with the billing server in three stages. onCreate fills the
 * Transaction from the intent and the phone's telephony and network data, then starts the prepare
 * call. The user's continue starts the purchase call, and a verify stage follows. Every background
 * task and worker thread reports back through the handler, so onPaymentMessage, on the UI thread,
 * is the one place the flow advances and the outcome is stored in result and resultMessage. end()
 * hands that outcome to the caller, while demo mode skips all network and SMS work and runs a
 * local countdown instead.
 */
package com.garsafen.mobile.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.garsafen.mobile.api.Result;
import com.garsafen.mobile.api.Transaction;

import app.payment.http.OfflineCountdown;
import app.payment.http.PrepareCallTask;
import app.payment.http.PurchaseTask;
import app.payment.http.TimeoutTimer;
import app.payment.http.VerifyRetryTask;
import app.payment.runnables.OptInRunnable;
import app.payment.runnables.VerifyRunnable;
import billing.HandsetData;
import display2.PaymentProgress;
import display2.PaymentStatus;
import display2.PaymentView;
import http.HttpApiClient;
import sms.SmsSenderFactory;
import xml.mobile.MobileResponse;
import xml.workflow.WorkflowResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The payment panel. A caller starts it for a result with the Transaction extras; it returns the
 * Result's code as the result code, with the Result's (or the server's) message under
 * RESULT_MESSAGE and the transaction id under Transaction.BOKU_TRANSACTION_ID.
 */
public class PaymentPanelActivity extends Activity {

	public static final String RESULT_MESSAGE = "com.garsafen.mobile.android.result-message";

	private Transaction transaction;
	private PaymentView view;
	private HttpApiClient client;
	private MobileResponse prepareResponse;
	private boolean demoMode;
	private Result result = Result.Cancelled;
	private String resultMessage;
	private boolean ended;
	private TimeoutTimer timeoutTimer;
	private Thread worker;
	/**
	 * The SMS receiver adds to this list on the UI thread and a worker thread reads from it, which
	 * is why the list is synchronized.
	 */
	private final List<String> mtMessages = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Starts with no permits, and each received SMS body releases one, so a waiting worker wakes
	 * once per message.
	 */
	private final Semaphore mtReceived = new Semaphore(0);
	private BroadcastReceiver smsReceiver;

	/**
	 * Built with the activity on the UI thread, so the no-argument Handler binds to the main
	 * looper and onPaymentMessage runs there even when background tasks post to it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onPaymentMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transaction = new Transaction(getIntent());
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		transaction.setMsisdn(phone.getLine1Number());
		String operator = phone.getNetworkOperator();
		// The network operator string is the MCC followed by the MNC, so "310260" gives MCC "310"
		// and MNC "260". Requiring more than three characters keeps the MNC non-empty.
		if (operator != null && operator.length() > 3) {
			transaction.setMcc(operator.substring(0, 3));
			transaction.setMnc(operator.substring(3));
		}
		transaction.setCountry(phone.getNetworkCountryIso());
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		transaction.setHandsetData(new HandsetData(getContentResolver(), connectivity.getActiveNetworkInfo()));
		// An invalid transaction returns InvalidArguments before view is built, which is why
		// onKeyDown and onConfigurationChanged check view for null.
		if (!transaction.isValid()) {
			result = Result.InvalidArguments;
			end();
			return;
		}

		demoMode = getIntent().getBooleanExtra(Transaction.OFFLINE_DEMO_MODE, false);
		view = new PaymentView(new WeakReference<Context>(this), getResources().getDisplayMetrics()) {
			@Override
			public void finish() {
				end();
			}

			@Override
			public void onContinue() {
				pay();
			}
		};
		setContentView(view.getView());
		// Demo mode shows the description without terms and never registers the SMS receiver or
		// creates the client, so smsReceiver and client stay null.
		if (demoMode) {
			showDescription(null);
			return;
		}
		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
					mtMessages.add(sms.getMessageBody());
					mtReceived.release();
				}
			}
		};
		registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		client = new HttpApiClient(transaction.getApiKey());
		new PrepareCallTask(client, transaction, handler).execute(transaction.getPrepareUrl());
	}

	private void showDescription(String terms) {
		view.setPurchaseDescription(transaction.getProductDescription(),
				transaction.getPriceIncSalesTax() + " " + transaction.getCurrency(), transaction.getMsisdn(), terms);
	}

	private void pay() {
		view.setPaymentStatus(PaymentStatus.IN_PROGRESS);
		view.setPaymentProgress(PaymentProgress.START);
		if (demoMode) {
			new OfflineCountdown(view).start();
			return;
		}
		view.setPaymentProgress(PaymentProgress.PURCHASE_CALL);
		new PurchaseTask(client, handler).execute(transaction.getBuyUrl());
	}

	private void onPaymentMessage(Message msg) {
		if (ended) {
			return;
		}
		switch (msg.what) {
		// The prepare response is kept because later stages read its timings and messages, so
		// cases 109, 106, 108 and 112 rely on this case having run first.
		case 102:
			prepareResponse = (MobileResponse) msg.obj;
			showDescription(prepareResponse.getTerms());
			break;
		case 105:
			WorkflowResponse purchaseResponse = (WorkflowResponse) msg.obj;
			view.setPaymentProgress(PaymentProgress.PURCHASE_RESPONSE);
			startWorker(new OptInRunnable(this, purchaseResponse.getMoMessages(), handler, new SmsSenderFactory(),
					null, mtReceived, purchaseResponse, transaction, client, mtMessages));
			break;
		case 109:
			view.setPaymentProgress(PaymentProgress.SENT_CONFIRM_SMS);
			// The server gives these times in seconds as strings, so "60" becomes 60000 ms. A
			// non-numeric value throws NumberFormatException here.
			timeoutTimer = new TimeoutTimer(Long.parseLong(prepareResponse.getVerifyTimeToWait()) * 1000,
					Long.parseLong(prepareResponse.getVerifyTimeToDelay()) * 1000, handler);
			timeoutTimer.start();
			// The first verify attempt counts from 0, and case 106 resends with the count carried
			// in msg.obj.
			new VerifyRetryTask(handler, prepareResponse, client, 0).execute(transaction.getVerifyUrl());
			break;
		case 106:
			new VerifyRetryTask(handler, prepareResponse, client, (Integer) msg.obj).execute(transaction.getVerifyUrl());
			break;
		case 108:
			startWorker(new VerifyRunnable(this, handler, client, transaction, prepareResponse, view));
			break;
		case 110:
			view.setPaymentProgress(PaymentProgress.VERIFY_CALL);
			break;
		case 111:
			// Success stops the timer and worker but leaves ended false, so the panel returns OK
			// only once the view calls finish().
			stopWork();
			result = Result.OK;
			view.setPaymentStatus(PaymentStatus.SUCCESS);
			break;
		case 112:
			view.setTagLineText(prepareResponse.getVerifyDelayMessage());
			break;
		case 201:
			fail(Result.VerifyCallTimeout, msg.obj);
			break;
		case 301:
			fail(Result.NetworkError, null);
			break;
		case 302:
			fail(Result.PrepareCallFailure, msg.obj);
			break;
		case 303:
			fail(Result.TransactionFailed, msg.obj);
			break;
		case 305:
			fail(Result.InvalidResponseSignature, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the failure (the server's message if it gave one) in the panel's error dialog, whose OK
	 * returns it to the caller.
	 */
	private void fail(Result failure, Object message) {
		stopWork();
		result = failure;
		// msg.obj must be a String or null, because any other type throws ClassCastException here.
		resultMessage = (String) message;
		if (resultMessage != null) {
			view.showErrorMessage(resultMessage);
		} else {
			view.showResult(failure);
		}
		// From here on, queued task messages are dropped. end() ignores this flag, so closing the
		// dialog still returns the recorded failure.
		ended = true;
	}

	private void startWorker(Runnable work) {
		worker = new Thread(work, "Payment");
		worker.start();
	}

	private void stopWork() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		if (worker != null) {
			// Interrupting only signals the worker thread and does not wait for it to stop.
			worker.interrupt();
		}
	}

	private void end() {
		stopWork();
		ended = true;
		Intent data = new Intent();
		// With no server message, the Result's own message is sent instead. Backing out before any
		// outcome returns Cancelled, the initial value of result.
		data.putExtra(RESULT_MESSAGE, resultMessage != null ? resultMessage : result.getMessage());
		data.putExtra(Transaction.BOKU_TRANSACTION_ID, transaction.getTrxId());
		setResult(result.getCode(), data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && view != null) {
			// Back is always consumed while the view exists, but the panel closes only when the
			// view's handleBackKey returns true.
			if (view.handleBackKey(keyCode)) {
				end();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (view != null) {
			view.applyConfiguration(newConfig);
		}
	}

	@Override
	protected void onDestroy() {
		stopWork();
		// This is null in demo mode and on the invalid-arguments path, where no receiver was
		// registered.
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		super.onDestroy();
	}
}
