/*
 * Connects the game's native code to the Facebook Android SDK: the native side calls login,
 * logout, loadFriends, getUserInfo, sendFeed and sendInvite, and results go back through
 * GluJNI.javaToNativeFacebook as NATIVE_FACEBOOK_EVENT_* codes. The static m_connectionState and
 * m_facebookState fields are shared by the request methods and the DialogListener callbacks, and
 * each callback branches on m_facebookState to pick what to report. setAppID must run before
 * login, because it creates m_facebook and sets the app ID that login checks. A successful
 * authorize ends in onComplete, which marks the user logged in and calls getUserInfo; only after
 * /me succeeds does native code receive the LOGGED_IN status.
 */
package com.nordanix.android;

import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same instance is the listener for authorize and for every dialog, so feed and invite results
 * also arrive in onComplete, onFacebookError, onError and onCancel; there m_facebookState is
 * usually neither LOGGING_IN nor LOGGING_OUT, so only m_connectionState changes.
 */
public class GluFBConnect implements Facebook.DialogListener {

	// Connection Manager values
	public static final int CNGS_CONNECTION_IDLE = 0;
	public static final int CNGS_CONNECTION_CONNECTING = 1;
	public static final int CNGS_CONNECTION_COMPLETE = 2;
	public static final int CNGS_CONNECTION_FAIL = 3;
	public static final int CNGS_CONNECTION_CANCEL = 4;

	// Facebook Constants
	public static final int FACEBOOK_LOGIN_LOGGED_IN = 1;
	public static final int FACEBOOK_LOGIN_LOGGING_IN = 2;
	public static final int FACEBOOK_LOGIN_LOGGING_OUT = 3;
	public static final int FACEBOOK_LOGIN_LOGGED_OUT = 4;
	public static final int FACEBOOK_LOGIN_LOGIN_FAILED = 5;
	public static final int FACEBOOK_LOGIN_LOGOUT_FAILED = 6;

	public static final int FACEBOOK_DIALOG_SUCCESS = 1;
	public static final int FACEBOOK_DIALOG_CANCELLED = 2;
	public static final int FACEBOOK_DIALOG_FAILURE = 3;

	/**
	 * The friend list is flattened into one array with FACEBOOK_NUM_FL_INDEXES slots per friend:
	 * friend i has its uid at 2*i and its name at 2*i+1.
	 */
	public static final int FACEBOOK_FL_UID_INDEX = 0;
	public static final int FACEBOOK_FL_NAME_INDEX = 1;
	public static final int FACEBOOK_NUM_FL_INDEXES = 2;
	
	// Native events reported to game
	public static final int NATIVE_FACEBOOK_EVENT_ERROR_CODE = 1;
	public static final int NATIVE_FACEBOOK_EVENT_ERROR_DESCRIPTION = 2;
	public static final int NATIVE_FACEBOOK_EVENT_ERROR_REASON = 3;
	public static final int NATIVE_FACEBOOK_EVENT_LOGIN_STATUS = 4;
	public static final int NATIVE_FACEBOOK_EVENT_DIALOG_STATUS = 5;
	public static final int NATIVE_FACEBOOK_EVENT_REPORT_UID = 6;
	public static final int NATIVE_FACEBOOK_EVENT_REPORT_SID = 7;
	public static final int NATIVE_FACEBOOK_EVENT_REPORT_USERNAME = 8;
	public static final int NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS = 9;

	//Events from game to system
    public static final int FACEBOOK_EVENT_LOGIN = 1;
    public static final int FACEBOOK_EVENT_LOGOUT = 2; 
    public static final int FACEBOOK_EVENT_REQUEST_USER_INFO = 3;
    public static final int FACEBOOK_EVENT_SEND_FEED = 4;
    public static final int FACEBOOK_EVENT_SEND_INVITE = 5;
    public static final int FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS = 6;
	public static final int FACEBOOK_EVENT_SET_APP_ID = 7;

	public static final String NGS_TEMP_FILES[] =
	{
		"Credentials.dat",	// Temp credentials
		"ActiveCred.dat",	// Currently active credentials
		"Session.dat"		// Current Session
	};

	/**
	 * Set by the constructor, so it holds the most recently constructed instance.
	 */
	public static GluFBConnect instance = null;

	/**
	 * Static, so every instance and every callback reads and writes the same two states.
	 */
	public static int m_connectionState;
	public static int m_facebookState;
	public Facebook m_facebook = null;
	private String m_appID = null;
	/**
	 * Each runner is non-null only while its request is in flight and is cleared in wrapUp, which
	 * makes it a one-request-at-a-time guard.
	 */
	private AsyncFacebookRunner m_loadFriendsRunner = null;
	private AsyncFacebookRunner m_getUserInfoRunner = null;
	
    public GluFBConnect() 
    {
        instance = this;
        m_connectionState = CNGS_CONNECTION_IDLE;
        m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    }
   
    public void init()
    {
    	// Clearing the ID makes login fail until setAppID runs again; m_facebook is left as it
    	// was.
    	m_appID = null;
    }
    
    public void setAppID(String appID)
    {
    	m_appID = appID;
    	// Each call builds a new Facebook object, replacing any earlier one and its session.
    	m_facebook = new Facebook(m_appID);
    }
    
    public void login()
    {
    	// Fails at once and leaves both state fields unchanged.
    	if (Settings.ONLINE_PLAY_DISABLED)
    	{
    		Debug.log("FB connect login attempt when online play disabled. (not necessarily a bug)");
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
    		return;
    	}
    	
    	Debug.log("FACEBOOK Login start");
    	
    	// The states are set before the app ID check, so the failure branch below has to overwrite
    	// them.
    	m_connectionState = CNGS_CONNECTION_CONNECTING;
    	m_facebookState = FACEBOOK_LOGIN_LOGGING_IN;
    	
    	if (m_appID == null)
    	{
    		Debug.log("FB cannot login: APP ID not set. Aborting.");
    		m_connectionState = CNGS_CONNECTION_FAIL;
    		m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
    	}
    	else
    	{
    		// The result comes back later through this object's DialogListener callbacks, not from
    		// this call.
    		m_facebook.authorize(GameLet.instance, this);
    		Debug.log("FACEBOOK Login called");
    	}
    	

    }
    
    public void logout()
    {
	    m_connectionState = CNGS_CONNECTION_CONNECTING;
	    m_facebookState = FACEBOOK_LOGIN_LOGGING_OUT;
	    try
	    {
	    	// Any exception is caught, so native code is always told the user is logged out.
	    	String response = m_facebook.logout(GameLet.instance);
	    	Debug.log("Logged out with response: " + response);
	    }
	    catch (Exception e)
	    {
	    	Debug.log("FB logout exception (probably harmless): " + e);
	    }

	    // Report the logout right away, without waiting for a completion callback.
     	GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGGED_OUT, null);
     	// Both states are set after the report, so any later callback sees LOGGED_OUT rather than
     	// LOGGING_OUT.
     	m_connectionState = CNGS_CONNECTION_COMPLETE;
     	m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    }
    
    
    public void loadFriends()
    {
         Debug.log("Getting friends");

         // Returns without reporting anything to native code when not logged in.
         if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
        	 return;
         
         // A second call while a load is pending is dropped and sends no event.
         if (m_loadFriendsRunner != null)
         {
        	 Debug.log("Tried to run more than one load friends at a time.");
        	 return;
         }
         
         m_loadFriendsRunner = new AsyncFacebookRunner(m_facebook);         
  
		 m_loadFriendsRunner.request("me/friends", new AsyncRequestListener() {
			 
			 @Override
			 public void wrapUp(boolean isSuccess)
			 {
				 // On failure native code still gets a LOAD_FRIENDS event, with a count of 0 and
				 // no array.
				 if (!isSuccess)
           	     	GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS, 0, null, null);
					
				 // Clearing the runner lets the next loadFriends call start a request.
				 m_loadFriendsRunner = null;

			 }
			 
			 @Override
			 public void onComplete(JSONObject response) {

				 try
				 {
					   JSONArray array = response.getJSONArray("data");
					   int arraySize = array.length();
					   char[][] info = null;
					   
					   // With zero friends info stays null and the loop does not run, so native
					   // code receives a count of 0 and a null array.
					   if (arraySize > 0)
						   info = new char[arraySize * FACEBOOK_NUM_FL_INDEXES][];
					   
					   for (int i = 0; i < array.length(); i++)
					   {
						   JSONObject oneFriend = array.getJSONObject(i);
						   String uid = oneFriend.getString("id");
						   String name = oneFriend.getString("name");
						   
						   Debug.log("uid[" + i + "] = " + uid + ", name[" + i + "] = " + name);
						   
						   // For example, the friend at i = 2 fills slot 4 with the uid and slot 5
						   // with the name; the array length is twice the friend count.
						   info[(i * FACEBOOK_NUM_FL_INDEXES) + FACEBOOK_FL_UID_INDEX] = GluUtil.stringToNativeCharArray(uid);
						   info[(i * FACEBOOK_NUM_FL_INDEXES) + FACEBOOK_FL_NAME_INDEX] = GluUtil.stringToNativeCharArray(name);
					   }
					   
					   // wrapUp runs before the native report, so a load started from native code
					   // in response is not rejected as a duplicate.
					   wrapUp(true);
					   GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS, array.length(), null, info);
				 }
				 catch(Exception e)
				 {
					// getString throws when id or name is missing, so one bad entry drops the
					// whole list and native code is told 0 friends.
					Debug.log("(JSON?)Exception while parsing friends's names", e);
					wrapUp(false);
				 }
			 }
		 });
	    
    }
    
    public void getUserInfo()
    {
        Debug.log("Getting user info");

        if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN)
        {
      	    Debug.log("Cannot get FB user info if not logged in.");
      	    
      	    return;
        }

        
        // Same single-flight rule as loadFriends.
        if (m_getUserInfoRunner != null)
        {
          	 Debug.log("Tried to run two FB get info runners at once.");
          	 return;
        }

		m_getUserInfoRunner = new AsyncFacebookRunner(m_facebook);         
        
		m_getUserInfoRunner.request("/me", new AsyncRequestListener() {
			 
			 @Override
			 public void wrapUp(boolean isSuccess)
			 {
				 // A failed /me request turns the login into a failure even though authorize
				 // succeeded.
				 if (!isSuccess)
				 {
			     	GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
			     	m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
				 }
				 
				 m_getUserInfoRunner = null;
			 }
			 
			 @Override
			 public void onComplete(JSONObject response) {

				 try
				 {
					   // optString returns a default instead of throwing when a field is missing,
					   // so a partial profile still gets reported.
					   String uid = response.optString("id");
					   String name = response.optString("name");
					   
					   Debug.log("uid = " + uid + ", name = " + name);
					   
					   // The uid and username go out before the LOGGED_IN status, so native code
					   // has the identity when it learns of the login.
					   GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_UID, 0, GluUtil.stringToNativeByteArray(uid));
					   GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_USERNAME, 0, GluUtil.stringToNativeByteArray(name));

				       GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGGED_IN, null);
					   
					   wrapUp(true);
				 }
				 catch(Exception e)
				 {
					Debug.log("Exception while getting info", e);
					wrapUp(false);
				 }
			 }
		 });
    }	
    
    
    public void sendFeed(String feed)
    {
        Debug.log("GluFBConnect.sendFeed: " + feed);

    	Bundle params = new Bundle();
        params.putString("message", feed);
        // The dialog result reaches the DialogListener callbacks; in the logged-in state they only
        // update m_connectionState.
        m_facebook.dialog(GameLet.instance, "stream.publish", params, this);

    }
    
    
    public void sendInvite(String feed)
    {
		Debug.log("GluFBConnect.sendInvite: " + feed);
     	
     	// The expected format is "message~uid", split at the first '~'. For "Join me~12345" the
     	// message is "Join me" and the uid is "12345"; any later '~' stays in the uid.
     	int delimIndex = feed.indexOf('~');
     	
     	// Without a '~' no dialog opens and native code gets no event.
     	if (delimIndex == -1)
     	{
     		Debug.log("Facebook error: Cannot parse invite feed.");
     		return;
     	}
    	
    	Bundle params = new Bundle();
        params.putString("message", feed.substring(0, delimIndex));
        params.putString("uid", feed.substring(delimIndex + 1));
        m_facebook.dialog(GameLet.instance, "stream.publish", params, this);
        
    }

    
    /**
     * Completes both authorize and dialogs; m_facebookState tells them apart.
     */
    @Override
    public void onComplete(Bundle values) {
    	
    	Debug.log("facebook ~~onComplete");
    	
    	m_connectionState = CNGS_CONNECTION_COMPLETE;
    	
    	if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    	{
    		
    		m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
    		Debug.log("facebook ~~onComplete getting user info now");
    		// The login is reported to native code from getUserInfo's handler, not here.
    		getUserInfo(); 
    	}
    	else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    	{
     		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGGED_OUT, null);
        	
    		m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    		
    	}


    }
    
	@Override
	public void onFacebookError(FacebookError e) {
		
	    m_connectionState = CNGS_CONNECTION_FAIL;
    	
		Debug.log("facebook ~~onFacebookError");

    	// Errors in other states, such as feed dialogs after login, only set m_connectionState to
    	// FAIL.
    	if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    	{
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
    		m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
    	}
    	else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    	{
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGOUT_FAILED, null);
    		// A failed logout still leaves the state LOGGED_OUT, so a later login starts cleanly.
    		m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    	}
    	
    	
	}


	/**
	 * Handles dialog errors the same way onFacebookError handles SDK errors.
	 */
	@Override
	public void onError(DialogError e)
	{
    	m_connectionState = CNGS_CONNECTION_FAIL; 
    	
		Debug.log("facebook ~~onError");

    	if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    	{
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
    		m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
    	}
    	
    	else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    	{
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGOUT_FAILED, null);
    		m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    	}
		
	
	}


	/**
	 * A cancelled login counts as a failed login, and the WebView databases are also deleted.
	 */
	@Override
	public void onCancel()
	{
    	m_connectionState = CNGS_CONNECTION_CANCEL; 
    	
		Debug.log("FACEBOOK ~~onCancel");
    	
    	if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
    	{
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
    		m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
    		
		    // delete the webview databases next to the cache directory
		    File cacheDir = GameLet.instance.getCacheDir();
		    // The database paths come from the cache directory path by replacing "/cache"; for
		    // example, ".../pkg/cache" becomes ".../pkg/databases/webview.db". String.replace
		    // changes every occurrence of "/cache" in the path.
		    File webviewDB = new File(GluUtil.filePathNoEnder(cacheDir.getAbsolutePath()).replace("/cache", "/databases/webview.db"));
		    File webviewCacheDB = new File(GluUtil.filePathNoEnder(cacheDir.getAbsolutePath()).replace("/cache", "/databases/webviewCache.db"));
		
		    // The delete result is not checked; a missing file is only logged.
		    if(webviewDB.exists()) 
		    	   webviewDB.delete();
		    else
		    	Debug.log("No webview DB to delete.");
		    
		    if(webviewCacheDB.exists())
		    	webviewCacheDB.delete();
		    else
		    	Debug.log("No webview cache DB to delete.");
    		
    	}
    	
    	else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
    	{
    		// A cancel while logging out is reported as LOGOUT_FAILED, but the state still ends
    		// LOGGED_OUT.
    		GluJNI.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGOUT_FAILED, null);
    		m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    	}
 		
		
	}

}
