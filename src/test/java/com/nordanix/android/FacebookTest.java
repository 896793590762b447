/*
 * Checks the Facebook bridge by feeding native events through the JNI callback and reading back
 * the native calls and the posts it records. The event helper sends one event, then renders one
 * frame so the game handles it. The loggedIn helper sets the app id, logs in and waits for native
 * to receive the login result. The tests cover friend loading, user info, feed and invite posts,
 * logout, and the refusal to log in with online play disabled.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private static void event(GameScreen screen, int event, String text)
	{
		// Text is passed as a char array, or as null when there is none.
		GluJNICallback.facebookEvent(event, 0, null, text == null ? null : text.toCharArray());
		screen.frame();
	}

	/** The running game, with native having set the app id and logged in. */
	private static GameScreen loggedIn() throws Exception
	{
		GameScreen screen = NativeDriver.runningGame();
		event(screen, GluFBConnect.FACEBOOK_EVENT_SET_APP_ID, "4321");
		event(screen, GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		screen.until(() -> NativeDriver.reached("javaToNativeFacebook 4 1"), 5000);
		return screen;
	}

	@Test
	public void nativeLogsInLoadsFriendsPostsInvitesAndLogsOut() throws Exception
	{
		GameScreen screen = loggedIn();
		String calls = GameScreen.nativeCalls();
		int uid = calls.indexOf("javaToNativeFacebook 6 0 100001");
		int name = calls.indexOf("javaToNativeFacebook 8 0 Test Player");
		// The user id must reach native before the name, and the name before the login result.
		assertTrue(calls, uid >= 0 && name > uid && calls.indexOf("javaToNativeFacebook 4 1") > name);

		event(screen, GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		screen.until(() -> NativeDriver.reached("javaToNativeFacebook 9 2 |100002 |First Friend |100003 |Second Friend"), 5000);

		event(screen, GluFBConnect.FACEBOOK_EVENT_REQUEST_USER_INFO, "ignored");
		// Asking for user info again sends the uid a second time.
		screen.until(() -> NativeDriver.count("javaToNativeFacebook 6 0 100001") == 2, 5000);

		event(screen, GluFBConnect.FACEBOOK_EVENT_SEND_FEED, "Level 3 cleared");
		// The invite text splits into a message and a uid at the tilde.
		event(screen, GluFBConnect.FACEBOOK_EVENT_SEND_INVITE, "Join me~100002");
		List<Bundle> posts = GluFBConnect.instance.m_facebook.m_posts;
		assertEquals(2, posts.size());
		assertEquals("Level 3 cleared", posts.get(0).getString("message"));
		assertEquals("Join me", posts.get(1).getString("message"));
		assertEquals("100002", posts.get(1).getString("uid"));

		event(screen, GluFBConnect.FACEBOOK_EVENT_LOGOUT, null);
		assertTrue(NativeDriver.reached("javaToNativeFacebook 4 4"));
	}

	@Test
	public void inviteTextSplitsAtTheFirstTildeAndLoginIsRefusedWithOnlinePlayDisabled() throws Exception
	{
		GameScreen screen = loggedIn();

		// Text without a tilde makes no post; "Hi~1~2" splits only at its first tilde.
		event(screen, GluFBConnect.FACEBOOK_EVENT_SEND_INVITE, "no delimiter");
		event(screen, GluFBConnect.FACEBOOK_EVENT_SEND_INVITE, "Hi~1~2");
		List<Bundle> posts = GluFBConnect.instance.m_facebook.m_posts;
		assertEquals(1, posts.size());
		assertEquals("Hi", posts.get(0).getString("message"));
		assertEquals("1~2", posts.get(0).getString("uid"));

		event(screen, GluFBConnect.FACEBOOK_EVENT_LOGOUT, null);
		// The flag is set only around this login and is reset in finally so later tests are not
		// affected.
		Settings.ONLINE_PLAY_DISABLED = true;
		try {
			event(screen, GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		} finally {
			Settings.ONLINE_PLAY_DISABLED = false;
		}
		assertTrue(NativeDriver.reached("javaToNativeFacebook 4 5"));
		// Only the first login ever reached the logged-in result.
		assertEquals(1, NativeDriver.count("javaToNativeFacebook 4 1"));
		assertFalse(GluFBConnect.m_facebookState == GluFBConnect.FACEBOOK_LOGIN_LOGGING_IN);
	}
}
