package app.payment.http;

import android.os.Handler;

import http.HttpApiClient;
import logging.Logger;
import xml.workflow.WorkflowResponse;

/**
 * This class handles the result of the purchase call.
 */
public final class PurchaseTask extends PurchaseResponseTask
{
	private Handler handler;
	
	/**
	 * Stores all the data needed to make the purchase call.
	 * @param httpHandler Handles the http requests.
	 * @param paymentPanelHandler Message handler used to communicate back to the main UI thread.
	 */
	public PurchaseTask(HttpApiClient httpHandler, Handler paymentPanelHandler)
	{
		super(httpHandler);
		handler = paymentPanelHandler;
	}

	/**
	 * This method determines how to handle communication back to the activity before
	 * deciding how the next step of the workflow proceeds.
	 */
	@Override
	protected final void onPurchaseResult(WorkflowResponse purchaseResponse)
	{
		if (purchaseResponse == null) 
		{
			// 301 means no response. The return keeps the null response from being read below.
			handler.obtainMessage(301).sendToTarget();
			return;
		}
		
		// A non-zero code is reported with the server's message. Only a zero code passes the
		// response on with 105.
		if (purchaseResponse.getResultCode() != 0)
		{
			handler.obtainMessage(303, purchaseResponse.getResultMessage()).sendToTarget();
		}
		else
		{
			Logger.info("Boku HTTP Call", purchaseResponse.toString());
			handler.obtainMessage(105, purchaseResponse).sendToTarget();
		}
	}
}
