// Stands in for the Facebook Android SDK's AsyncFacebookRunner (Graph API requests). Plain
// stand-in: no network; it answers "me" and "me/friends" from a small in-memory profile, on a
// thread of its own as the SDK does.
package com.facebook.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner
{
	static final String USER_ID = "100001";
	static final String USER_NAME = "Test Player";
	static final String[][] FRIENDS = {
		{"100002", "First Friend"},
		{"100003", "Second Friend"},
	};
	
	private final Facebook m_facebook;
	
	public AsyncFacebookRunner(Facebook facebook)
	{
		m_facebook = facebook;
	}
	
	public void request(final String graphPath, final AsyncRequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String response = m_facebook.isSessionValid() ? answer(graphPath) : null;
				if(response == null)
				{
					listener.wrapUp(false);
				}
				else
				{
					listener.onComplete(response);
				}
			}
		}.start();
	}
	
	/**
	 * The Graph response for the path, or null for a path this stand-in does not know.
	 */
	private static String answer(String graphPath)
	{
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try
		{
			if(path.equals("me"))
			{
				return person(USER_ID, USER_NAME).toString();
			}
			if(path.equals("me/friends"))
			{
				JSONArray data = new JSONArray();
				for(int i = 0; i < FRIENDS.length; i++)
				{
					data.put(person(FRIENDS[i][0], FRIENDS[i][1]));
				}
				return new JSONObject().put("data", data).toString();
			}
		}
		catch(JSONException e)
		{
		}
		return null;
	}
	
	private static JSONObject person(String id, String name) throws JSONException
	{
		return new JSONObject().put("id", id).put("name", name);
	}
}
