package app.payment.http;

import android.util.Log;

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
			// parseXml only logs parse errors, so the handler's result is still read after a
			// failed parse.
			parseXml(in, handler);
			prepareResponse = handler.updateIndent();
			
			// An insecure response is still parsed and passed on. It is only logged.
			if (!response.getSecure())
			{
				Log.w("Boku HTTP Call", "Verify Response was Insecure");
			}
		}
		// Always called. A null value means no response stream arrived.
		onPrepareResult(prepareResponse);
	}
	
	/**
	 * Report back to the activity the XML response object.
	 * @param prepareResponse Prepare Response Object.
	 */
	protected abstract void onPrepareResult(MobileResponse prepareResponse);
}
