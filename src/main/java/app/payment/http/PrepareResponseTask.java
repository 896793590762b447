package app.payment.http;

import app.response.ResponseStream;
import http.HttpApiClient;
import xml.mobile.MobileResponse;
import xml.mobile.MobileResponseHandler;

import java.io.InputStream;

/**
 * This class handles the XML Response for the Prepare Call.
 */
public abstract class PrepareResponseTask extends HttpTask
{
	/**
	 * Tells the super class to process the task normally.
	 */
	public PrepareResponseTask(HttpApiClient httpHandler)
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
		MobileResponse prepareResponse = null;
		
		if (response != null)
		{
			InputStream in = response.getStream();
			MobileResponseHandler handler = new MobileResponseHandler();
			// A response that fails to parse counts as none.
			prepareResponse = parseXml(in, handler) ? handler.getResponse() : null;
		}
		// Always called. A null value means no usable response arrived.
		onPrepareResult(prepareResponse);
	}
	
	/**
	 * Report back to the activity the XML response object.
	 * @param prepareResponse Prepare Response Object.
	 */
	protected abstract void onPrepareResult(MobileResponse prepareResponse);
}
