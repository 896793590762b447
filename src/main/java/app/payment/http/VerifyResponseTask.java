package app.payment.http;

import app.response.ResponseStream;
import http.HttpApiClient;
import xml.payment.PaymentHandler;
import xml.payment.PaymentResponse;

import java.io.InputStream;

/**
 * This class handles the XML Response for the Verify Call.
 */
public abstract class VerifyResponseTask extends HttpTask
{
	/**
	 * Tells the super class to process the task normally.
	 */
	public VerifyResponseTask(HttpApiClient httpHandler)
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
		PaymentResponse verifyResponse = null;
		
		if (response != null)
		{
			InputStream in = response.getStream();
			PaymentHandler handler = new PaymentHandler();
			// A response that fails to parse counts as none.
			verifyResponse = parseXml(in, handler) ? handler.getResponse() : null;
		}
		// Always called. A null value means no usable response was received.
		onVerifyResult(verifyResponse);
	}
	
	/**
	 * Report back to the activity the XML response object.
	 * @param verifyResponse Verify Response Object.
	 */
	protected abstract void onVerifyResult(PaymentResponse verifyResponse);
}
