package app.payment.http;

import app.response.ResponseStream;
import http.HttpApiClient;
import xml.workflow.WorkflowHandler;
import xml.workflow.WorkflowResponse;

import java.io.InputStream;

/**
 * This class handles the XML Response for the Purchase Call.
 */
public abstract class PurchaseResponseTask extends HttpTask
{
	/**
	 * Tells the super class to process the task normally.
	 */
	protected PurchaseResponseTask(HttpApiClient httpHandler)
	{
		super(httpHandler);
	}
	
	/**
	 * This method processes the XML response and reports
	 * back with the full response or null.
	 */
	@Override
	protected final void onPostExecute(ResponseStream response)
	{
		WorkflowResponse purchaseResponse = null;
		
		if (response != null)
		{
			InputStream in = response.getStream();
			WorkflowHandler handler = new WorkflowHandler();
			// A response that fails to parse counts as none.
			purchaseResponse = parseXml(in, handler) ? handler.getResponse() : null;
		}
		// Always called. A null value means no usable response arrived.
		onPurchaseResult(purchaseResponse);
	}
	
	/**
	 * Report back to the activity the XML response object.
	 * @param purchaseResponse Purchase Response Object
	 */
	protected abstract void onPurchaseResult(WorkflowResponse purchaseResponse);
}
