package app.payment.http;

import android.os.Handler;

import com.garsafen.mobile.api.Transaction;

import http.HttpApiClient;
import logging.Logger;
import xml.mobile.MobileResponse;

/**
 * This class handles the result of the prepare mobile call.
 */
public final class PrepareCallTask extends PrepareResponseTask
{
	private Transaction transaction;
	private Handler handler;

	/**
	 * Stores all of the data needed to make the initial mobile call.
	 * @param httpHandler Handles the http requests.
	 * @param transaction Transaction Object
	 * @param paymentPanelHandler Message handler used to communicate back to the main UI thread.
	 */
	public PrepareCallTask(HttpApiClient httpHandler, Transaction transaction, Handler paymentPanelHandler)
	{
		super(httpHandler);
		this.transaction = transaction;
		handler = paymentPanelHandler;
	}

	/**
	 * This method determines how to handle communication back to the activity before
	 * deciding how the next step of the workflow proceeds.
	 */
	@Override
	protected final void onPrepareResult(MobileResponse prepareResponse)
	{
		if(prepareResponse == null)
		{
			// 301 means no response at all, as opposed to 302 for a failure reported by the
			// server.
			handler.obtainMessage(301).sendToTarget();
		}
		else
		{
			Logger.info("Boku HTTP Call", prepareResponse.toString());

			// Keep track of the trxID because we are going to need it for the verify call.
			transaction.setTrxId(prepareResponse.getTrxId());
			
			// The trxId was stored above before this check, so it is kept even when the prepare
			// fails.
			if (prepareResponse.getResultCode() != 0)
			{
				handler.obtainMessage(302, prepareResponse.getResultMessage()).sendToTarget();
			}
			else
			{
				// Get the url that we want to use.
				Logger.info("Boku HTTP Call", "Verify Hostname: " + prepareResponse.getVerifyUrl());
				// Stored on the transaction before 102 is posted, so it is in place when the
				// handler reacts.
				transaction.setVerifyHostname(prepareResponse.getVerifyUrl());
				// The handler receives the full prepare response, including the verify codes and
				// timings.
				handler.obtainMessage(102, prepareResponse).sendToTarget();
			}
		}
	}
}
