// Stands in for the request listener that goes with the Facebook Android SDK's
// AsyncFacebookRunner: it turns a Graph response into a JSONObject for onComplete, or reports
// failure through wrapUp(false).
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequestListener
{
	public abstract void wrapUp(boolean isSuccess);
	
	public abstract void onComplete(JSONObject response);
	
	public void onComplete(String response)
	{
		JSONObject json;
		try
		{
			json = new JSONObject(response);
		}
		catch(JSONException e)
		{
			wrapUp(false);
			return;
		}
		onComplete(json);
	}
}
