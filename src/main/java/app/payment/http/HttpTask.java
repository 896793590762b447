package app.payment.http;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import app.response.ResponseStream;
import http.HttpApiClient;

import java.io.InputStream;

import org.xml.sax.helpers.DefaultHandler;

/**
 * This abstract class is used to describe the base features used for
 * each HTTP request.
 */
public abstract class HttpTask extends AsyncTask<String,Void,ResponseStream>
{
	private HttpApiClient httpHandler;
	
	/**
	 * Used to make each of the requests asynchronously.
	 */
	@Override
	protected ResponseStream doInBackground(String... uri)
	{
		ResponseStream response = null;
		
		// Only the first URL is fetched. No arguments, or a null first one, returns null, which
		// the subclasses treat as no response.
		if (uri != null && uri.length > 0 && uri[0] != null)
		{
			response = httpHandler.fetch(uri[0]);
			
			// Insecure responses are logged and dropped, so they count as no response.
			if (response != null && !response.getSecure())
			{
				Log.w("Boku HTTP Call", "Insecure Response: " + uri[0]);
				response = null;
			}
		}
		return response;
	}

	/**
	 * Stores the HttpApiClient for this instance of the object.
	 * @param httpHandler Handles the http requests.
	 */
	protected HttpTask(HttpApiClient httpHandler)
	{
		this.httpHandler = httpHandler;
	}
	
	/**
	 * Parses the XML stream into the given handler.
	 * @return false when the response could not be parsed whole.
	 */
	protected static boolean parseXml(InputStream in, DefaultHandler handler)
	{
		// Wrap this in a try block just in case we get a bad response.
		try
		{
			// The stream is always decoded as UTF-8.
			Xml.parse(in, Xml.Encoding.UTF_8, handler);
			return true;
		}
		catch (Exception e)
		{
			// The exception is only logged; callers then drop what the handler had collected.
			Log.e("Boku HTTP Call", "Internal error parsing XML response", e);
			return false;
		}
	}
	
	/**
	 * This method mirrors the functionality of the base class onPostExecute method.
	 * @param responseStream Null or the XML response
	 */
	protected abstract void onPostExecute(ResponseStream responseStream);
}
