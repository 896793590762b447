// Stands in for the Facebook Android SDK's Facebook class (sign-in and dialogs). Plain stand-in:
// no network, no web dialog. authorize signs in at once, dialogs complete at once while signed in.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
	
	private final String m_appId;
	private String m_accessToken = null;
	/**
	 * What the dialogs published, in order: each dialog's parameters with its action and post id.
	 */
	public final List<Bundle> m_posts = new ArrayList<Bundle>();
	
	public Facebook(String appId)
	{
		m_appId = appId;
	}
	
	public void authorize(Activity activity, DialogListener listener)
	{
		m_accessToken = "stand-in-token-" + m_appId;
		Bundle values = new Bundle();
		values.putString("access_token", m_accessToken);
		listener.onComplete(values);
	}
	
	public String logout(Context context)
	{
		m_accessToken = null;
		return "true";
	}
	
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		if(!isSessionValid())
		{
			listener.onFacebookError(new FacebookError("Not signed in: " + action));
			return;
		}
		
		Bundle values = new Bundle(parameters);
		values.putString("action", action);
		values.putString("post_id", AsyncFacebookRunner.USER_ID + "_" + (m_posts.size() + 1));
		m_posts.add(values);
		listener.onComplete(values);
	}
	
	/**
	 * authorize never starts an activity here, so no result is ever waited for.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}
	
	boolean isSessionValid()
	{
		return m_accessToken != null;
	}
}
