package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;


/** The game itself, once the data is present: the native loop, input, lifecycle and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest
{
	/** The calls that reached the native stand-in, without their prefix. */
	static List<String> calls() throws Exception
	{
		// Each non-empty log line is assumed to start with "glujni: "; those eight characters are
		// cut off unchecked, so "glujni: tickAndDraw 40 1" becomes "tickAndDraw 40 1".
		List<String> calls = new ArrayList<>();
		for (String line : GameScreen.nativeCalls().split("\n")) {
			if (!line.isEmpty()) {
				calls.add(line.substring("glujni: ".length()));
			}
		}
		return calls;
	}

	/**
	 * Matches by prefix, so "tickAndDraw" counts every tick whatever its arguments, and a full
	 * string such as "systemEvent 9 0" counts that call and any longer line beginning with it.
	 */
	static int count(List<String> calls, String prefix)
	{
		return (int) calls.stream().filter(c -> c.startsWith(prefix)).count();
	}

	/** Plays until native has ticked that many times in all. */
	static void untilTicks(GameScreen screen, int ticks)
	{
		// BooleanSupplier cannot throw checked exceptions, so a failure reading the log becomes an
		// AssertionError that escapes the wait at once instead of running out the 10 s.
		screen.until(() -> {
			try {
				// The target is a total for the whole run, not a count from this call, so callers
				// that want more ticks pass the current count plus a margin.
				return count(calls(), "tickAndDraw") >= ticks;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
	}

	/**
	 * The running game, ticking, alone. Robolectric reports the window as gone, so the run plays the
	 * window's part of a device: the game view is told its window is visible, as on attaching.
	 */
	static GameScreen play() throws Exception
	{
		GameScreen screen = GameScreen.playGame();
		// Dispatched on the decor view so the change travels down to the game view inside the
		// window; the wait for one tick then shows the loop is running.
		screen.game.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		untilTicks(screen, 1);
		return screen;
	}

	static void touch(GameScreen screen, int action, int x, int y)
	{
		// Down time and event time are equal and the meta state is 0; dispatching on the decor
		// view routes the event through the window's hit testing, as a real touch would be.
		long now = SystemClock.uptimeMillis();
		screen.game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void key(GameScreen screen, int action, int code, int repeat)
	{
		long now = SystemClock.uptimeMillis();
		// Sent through the activity, so the activity's key handling decides what reaches native; a
		// repeat count above 0 marks an auto-repeated press.
		screen.game.dispatchKeyEvent(new KeyEvent(now, now, action, code, repeat));
	}

	/** The calls after the first n, without the ticks. */
	static List<String> callsAfter(int n) throws Exception
	{
		// n is a count taken before the action; ticks are dropped because the GL thread adds them
		// at its own pace, between the action's calls.
		List<String> calls = calls();
		calls = new ArrayList<>(calls.subList(n, calls.size()));
		calls.removeIf(c -> c.startsWith("tickAndDraw"));
		return calls;
	}

	@Test
	public void theGameViewInitsNativeOnceThenTicksAtTheThrottledRate() throws Exception
	{
		GameScreen screen = GameScreen.playGame();
		untilTicks(screen, 3);
		int before = count(calls(), "tickAndDraw");
		long start = System.currentTimeMillis();
		// One real second of refreshes; each frame() idles the main looper 16 ms and sleeps 16 ms,
		// so at most about 60 refreshes fit.
		while (System.currentTimeMillis() - start < 1000) {
			screen.frame();
		}
		int perSecond = count(calls(), "tickAndDraw") - before;

		List<String> calls = calls();
		// Both init calls must appear exactly once in the whole run, however many frames were
		// drawn.
		assertEquals(1, count(calls, "initResPaths"));
		assertEquals(1, count(calls, "initNativeLibrary"));
		// "initGLAttributes 565 1 1 16 0" must come before the paths, and the library init and the
		// first tick must fill the next two places right after them.
		int paths = calls.indexOf("initResPaths");
		assertTrue(calls.toString(), calls.indexOf("initGLAttributes 565 1 1 16 0") < paths
				&& calls.get(paths + 1).startsWith("initNativeLibrary") && calls.get(paths + 2).startsWith("tickAndDraw"));
		// The GL thread draws every 16 ms; the throttle holds native to a tick per 40 ms or more.
		for (String tick : calls.subList(paths + 2, calls.size())) {
			// The second field of a tick line is its delta, and a tick line must also end in " 1".
			// With every delta at least 40 ms, one second holds at most 1000 / 40 = 25 ticks.
			int delta = Integer.parseInt(tick.split(" ")[1]);
			assertTrue(tick, tick.endsWith(" 1") && delta >= 40 && delta <= 333);
		}
		// The upper bound of 26 leaves one tick of slack over the 25 that a 40 ms spacing allows
		// in a second.
		assertTrue("ticks in a second: " + perSecond, perSecond >= 5 && perSecond <= 26);
	}

	@Test
	public void touchesAndKeysOnTheGameViewReachNative() throws Exception
	{
		GameScreen screen = play();
		// Everything before this index belongs to start-up and the first tick.
		int n = calls().size();
		touch(screen, MotionEvent.ACTION_DOWN, 100, 200);
		touch(screen, MotionEvent.ACTION_MOVE, 160, 230);
		touch(screen, MotionEvent.ACTION_UP, 160, 230);
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0);
		// KEYCODE_A is 29 and KEYCODE_MENU is 82, the numbers in the key lines; a MENU press also
		// yields "systemEvent 8 0" between its press and its release.
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
		// GluView sends (x, y, slot) in every pointer call.
		assertEquals(Arrays.asList("pointerPressed 100 200 0", "pointerDragged 160 230 0", "pointerReleased 160 230 0",
				"keyPressed 29", "keyReleased 29", "keyPressed 82", "systemEvent 8 0", "keyReleased 82"), callsAfter(n));
	}

	@Test
	public void keyRulesDropRepeatsBlockMenuKeysWhileTouchingAndWaitForNative() throws Exception
	{
		// A device whose menu keys sit where a thumb rests while playing.
		ShadowBuild.setModel("GT-I9000 aries");
		GameScreen screen = play();
		int n = calls().size();
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0);
		// Repeat count 1 marks an auto-repeat of the held B (keycode 30), which must not reach
		// native: only one keyPressed 30 is expected.
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 1);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0);
		touch(screen, MotionEvent.ACTION_DOWN, 50, 50);
		// MENU pressed while a finger is down: neither its press nor its release, which comes
		// after the finger lifts, may reach native.
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
		touch(screen, MotionEvent.ACTION_UP, 50, 50);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
		// BACK (keycode 4) is not held back: both its press and its release are expected.
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
		assertEquals(Arrays.asList("keyPressed 30", "keyReleased 30", "pointerPressed 50 50 0", "pointerReleased 50 50 0",
				"keyPressed 4", "keyReleased 4"), callsAfter(n));

		// Native asks to be destroyed: from then on nothing more is sent to it.
		GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_QUEUE_DESTROY, 0, null);
		// A fresh mark: the C key and the touch below must add nothing, apart from a "systemEvent
		// 3 0" line, which the filter allows whether or not it is recorded yet.
		n = calls().size();
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0);
		touch(screen, MotionEvent.ACTION_DOWN, 50, 50);
		assertEquals(Arrays.asList(), callsAfter(n).stream().filter(c -> !c.equals("systemEvent 3 0")).toList());
	}

	@Test
	public void pauseSavesAndSuspendsResumeResumesAndNativesQueuedDestroyEndsTheGame() throws Exception
	{
		GameScreen screen = play();
		int n = calls().size();
		// Paused while the GL thread sleeps its throttle in a frame, before that frame's tick.
		long end = System.currentTimeMillis() + 5000;
		// Spins for at most 5 s until a stack snapshot shows the GL thread sleeping inside
		// onDrawFrame; if that never shows, the pause goes ahead anyway.
		while (!glThreadSleepsInAFrame() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		screen.controller.pause();
		// Half a second of real time while paused, longer than the 333 ms a tick may be told, so
		// the first tick after resume must show the clamped value.
		Thread.sleep(500);
		screen.controller.resume();
		// Three more ticks after the resume give the loop time to record the tick that follows the
		// pause.
		untilTicks(screen, count(calls(), "tickAndDraw") + 3);

		List<String> calls = calls().subList(n, calls().size());
		// Across the whole pause and resume, "systemEvent 9 0" is recorded exactly once.
		assertEquals(calls.toString(), 1, count(calls, "systemEvent 9 0"));
		int resume = calls.indexOf("systemEvent 2 0");
		assertTrue(calls.toString(), calls.indexOf("systemEvent 1 0") < resume);
		// "systemEvent 1 0" must come before "systemEvent 2 0" with no tick between them: nothing
		// ticks while paused, not even the frame that was asleep when the pause came.
		assertEquals(calls.toString(), 0, count(calls.subList(calls.indexOf("systemEvent 1 0"), resume), "tickAndDraw"));
		// The first tick after the pause is told the clamped gap.
		List<String> after = calls.subList(resume, calls.size());
		assertEquals(calls.toString(), "tickAndDraw 333 1", after.stream().filter(c -> c.startsWith("tickAndDraw")).findFirst().get());

		GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_QUEUE_DESTROY, 0, null);
		// Native queuing its destroy must finish the activity without any lifecycle call from the
		// test.
		screen.until(() -> screen.game.isFinishing(), 5000);
		// Gives the GL thread time to record whatever follows the finish before the last line is
		// read.
		Thread.sleep(200);
		calls = calls();
		// "systemEvent 3 0" must be the very last call, so nothing reaches native after it.
		assertEquals(calls.toString(), "systemEvent 3 0", calls.get(calls.size() - 1));
	}

	private static boolean glThreadSleepsInAFrame()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			if (stack.length > 0 && stack[0].getMethodName().startsWith("sleep") && Arrays.stream(stack).anyMatch(
					f -> f.getClassName().equals(GameRenderer.class.getName()) && f.getMethodName().equals("onDrawFrame"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void destroyWhileTheSaveWaitsForATickSavesThenDestroys() throws Exception
	{
		GameScreen screen = play();
		// Pause until the GL thread stopped before the tick that was to save.
		for (;;) {
			screen.controller.pause();
			Thread.sleep(100);
			if (GameRenderer.instance.m_immediateSaveAfterTick) {
				break;
			}
			screen.controller.resume();
			untilTicks(screen, count(calls(), "tickAndDraw") + 1);
		}
		GameRenderer renderer = GameRenderer.instance;
		// If destroy blocked on the pending save's tick, this thread would release it after 3 s by
		// clearing the flag; being a daemon, it cannot keep the JVM alive.
		Thread watchdog = new Thread(() -> {
			GluUtil.sleep(3000);
			renderer.m_immediateSaveAfterTick = false;
		});
		watchdog.setDaemon(true);
		watchdog.start();
		int n = calls().size();
		long start = System.currentTimeMillis();
		screen.controller.stop().destroy();
		// Under 2500 ms shows destroy returned on its own, before the watchdog's 3 s release could
		// have freed it.
		assertTrue("destroy waited for a paused renderer", System.currentTimeMillis() - start < 2500);
		// Exactly two non-tick calls are expected, in this order.
		assertEquals(Arrays.asList("systemEvent 9 0", "systemEvent 3 0"), callsAfter(n));
	}

	@Test
	public void aLostSurfaceQueuesADestroy() throws Exception
	{
		GameScreen screen = play();
		// Losing the surface must mark native as not ready at once, before a new surface arrives.
		GluView.instance.surfaceDestroyed(GluView.instance.getHolder());
		assertTrue(screen.game.nativeNotReady());
		// A new surface does not bring the game back: the activity must finish, and the record
		// must hold "systemEvent 3 0".
		GluView.instance.surfaceCreated(GluView.instance.getHolder());
		screen.until(() -> screen.game.isFinishing(), 5000);
		assertTrue(calls().contains("systemEvent 3 0"));
	}

	@Test
	public void theDataFileGoneDuringPlayAsksToRetryOrQuit() throws Exception
	{
		GameScreen screen = play();
		File data = new File(GameScreen.saveDirectory(), GameLet.RESOURCE_FILENAME);
		// Only the marker file is removed and the pack files stay; the game must notice during
		// play and open a modal prompt within 5 s.
		assertTrue(data.delete());
		screen.until(GluUtil::isModalDialogOpen, 5000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(GluUtil.getString(R.string.IDS_SD_EJECTED_PROMPT), shadowOf(dialog).getMessage().toString());
		// Ticks recorded while the prompt is open; the wait below needs two more after the retry.
		int ticks = count(calls(), "tickAndDraw");

		// The marker must be back before the positive button is clicked, so the retry finds the
		// data; row 0 matches what playGame() placed.
		GameScreen.placeGameData(GameScreen.saveDirectory(), 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.until(() -> !GluUtil.isModalDialogOpen(), 5000);
		untilTicks(screen, ticks + 2);

		// A second removal, this time answered with the negative button, must finish the activity.
		assertTrue(data.delete());
		screen.until(GluUtil::isModalDialogOpen, 5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		screen.until(() -> screen.game.isFinishing(), 5000);
	}

	static int systemEvent(int event, int p1, String p2)
	{
		// Native passes strings as bytes; String.getBytes() uses the platform's default charset,
		// and null is passed on as null. The callback's int answer is returned.
		return GluJNICallback.systemEvent(event, p1, p2 == null ? null : p2.getBytes());
	}

	@Test
	public void nativesSystemCallbacksReachTheDevice() throws Exception
	{
		GameScreen screen = play();
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK, 0, null);
		// Enable and disable act on the most recent wake lock the power manager handed out.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK, 0, null);
		assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());

		InputMethodManager keyboard = (InputMethodManager) screen.game.getSystemService(Context.INPUT_METHOD_SERVICE);
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD, 0, null);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD, 0, null);
		assertTrue(!shadowOf(keyboard).isSoftInputVisible());

		long now = System.currentTimeMillis() / 1000;
		// Seconds since the epoch, allowed to differ by 1 from the test's own reading, since the
		// two readings can fall on either side of a second boundary.
		assertTrue(Math.abs(systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_GET_TIME_SECONDS, 0, null) - now) <= 1);
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_SET_IN_GAME_STATUS, 1, null);
		assertTrue(screen.game.m_isInGame);
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_SET_IN_GAME_STATUS, 0, null);
		assertTrue(!screen.game.m_isInGame);
		String dir = GameScreen.saveDirectory() + "/";
		// IS_RESOURCE_FILE answers 1 for the marker and for the first name in GameLet's special
		// list, and 0 for another file in the same directory.
		assertEquals(1, systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE, 0, dir + GameLet.RESOURCE_FILENAME));
		assertEquals(1, systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE, 0, dir + GameLet.SPECIAL_RES_FILENAME_ARRAY[0]));
		assertEquals(0, systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE, 0, dir + "save.dat"));
		int n = calls().size();
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME, 100, null);
		// The first non-tick call after the event must be "updateTime" with a value of at least
		// the 100 passed in.
		assertTrue(Integer.parseInt(callsAfter(n).get(0).substring("updateTime ".length())) >= 100);

		// The quit prompt: No keeps playing, Yes ends the game through native.
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT, 0, null);
		screen.until(GluUtil::isModalDialogOpen, 5000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(GluUtil.getString(R.string.IDS_QUIT_PROMPT), shadowOf(dialog).getMessage().toString());
		// No must close the dialog and leave the game ticking: two more ticks are required before
		// checking that it is not finishing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		screen.until(() -> !GluUtil.isModalDialogOpen(), 5000);
		untilTicks(screen, count(calls(), "tickAndDraw") + 2);
		assertTrue(!screen.game.isFinishing());
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT, 0, null);
		screen.until(GluUtil::isModalDialogOpen, 5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.until(() -> screen.game.isFinishing(), 5000);
		assertTrue(calls().contains("systemEvent 3 0"));
	}

	/** Native opens a page in the game: the web view shows once the overlay is laid out again. */
	static void openWebView(GameScreen screen)
	{
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_OPEN_URL, 0, "http://localhost/news.html");
		screen.until(() -> GluWebView.instance.getVisibility() == View.VISIBLE, 2000);
	}

	@Test
	public void aUrlOpensInTheGameWebViewOverTheLowerTwoThirdsAndBackClosesIt() throws Exception
	{
		GameScreen screen = play();
		openWebView(screen);
		assertEquals("http://localhost/news.html", shadowOf(GluWebView.instance).getLastLoadedUrl());
		// A link the user follows loads once, through the view; the web engine does not load it too.
		assertTrue(shadowOf(GluWebView.instance).getWebViewClient().shouldOverrideUrlLoading(GluWebView.instance, "http://localhost/more.html"));
		assertEquals("http://localhost/more.html", shadowOf(GluWebView.instance).getLastLoadedUrl());
		int height = screen.game.getWindow().getDecorView().getHeight();
		// With a window 480 high, for example, the page spans 160 to 480, and the top third stays
		// the game's.
		assertEquals(height / 3, GluWebView.instance.getTop());
		assertEquals(height, GluWebView.instance.getBottom());

		// Keys go to the page, not to native. Robolectric's web engine hands none back to the view;
		// a device's hands back BACK, which the page did not use.
		int n = calls().size();
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
		// Called directly, as a device's engine hands back an unused BACK; the overlay must stop
		// showing at once, while the view turns INVISIBLE only after further refreshes.
		GluWebView.instance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(!GluWebView.instance.isShowing());
		screen.until(() -> GluWebView.instance.getVisibility() == View.INVISIBLE, 2000);

		// The overlay lies over the game: a press on the page stays on the page, a press above it
		// only closes it; neither reaches native. The web engine takes presses on its page, as on a
		// device (Robolectric's does not).
		openWebView(screen);
		// Consuming every touch plays the part of a device's engine taking presses on its page.
		GluWebView.instance.setOnTouchListener((view, event) -> true);
		// Two thirds down lies inside the page, which starts at one third.
		screen.tap(160, height * 2 / 3);
		assertTrue(GluWebView.instance.isShowing());
		// One sixth down lies above the page, over the game.
		screen.tap(160, height / 6);
		assertTrue(!GluWebView.instance.isShowing());
		// Neither the keys nor the taps may have sent a pointer or key line to native.
		assertEquals(Arrays.asList(), callsAfter(n).stream().filter(c -> c.startsWith("pointer") || c.startsWith("key")).toList());
	}

	@Test
	public void upgradeAndMoreGamesGoToTheSystemBrowserAndUpgradeEndsTheGame() throws Exception
	{
		GameScreen screen = play();
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_MORE_GAMES, 0, null);
		// The browser is a started ACTION_VIEW intent whose data is the more-games URL from the
		// game's native properties.
		Intent browser = shadowOf(screen.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(screen.game.m_nativeProperties.get(GameLet.KEY_MORE_GAMES_URL), browser.getDataString());
		// More games leaves the game running; the forced upgrade below must finish it.
		assertTrue(!screen.game.isFinishing());
		systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_FORCED_UPGRADE, 0, null);
		browser = shadowOf(screen.game).getNextStartedActivity();
		assertEquals(screen.game.m_nativeProperties.get(GameLet.KEY_FORCED_UPGRADE_URL), browser.getDataString());
		assertTrue(screen.game.isFinishing());
	}

	@Test
	public void withNoAdNetworkAdEventsAnswerAsAdsOffTheAdViewsStayHiddenAndTheOtherServicesAnswerZero() throws Exception
	{
		GameScreen screen = play();
		// The second recorded call must begin "setJavaGeneratedConstants 0 "; the loops below
		// visit every int between their end constants, so those constants must form unbroken
		// ranges.
		assertTrue(calls().get(1).startsWith("setJavaGeneratedConstants 0 "));
		for (int event = GluAds.AD_EVENT_SET_BANNER_XY; event <= GluAds.AD_EVENT_SET_AD_ANCHOR; event++) {
			// Only "are ads disabled" says yes.
			int answer = GluJNICallback.adEvent(event, GluAds.AD_STATE_SHOW_FULLSCREEN, null);
			assertEquals("adEvent " + event, event == GluAds.AD_EVENT_ARE_ADS_DISABLED ? 1 : 0, answer);
		}
		// Two ticks pass before the overlay is checked, so any view change the events queued has
		// had time to show.
		untilTicks(screen, count(calls(), "tickAndDraw") + 2);
		for (int view = GluCanvasOverlayGroup.VIEW_BANNER_AD; view <= GluCanvasOverlayGroup.VIEW_LARGE_AD_CLOSE_BUTTON; view++) {
			assertTrue(!GluCanvasOverlayGroup.instance.isViewVisible(view));
			// Both the group's own flag and the real view's visibility must say hidden, for every
			// view from the banner ad to the large ad's close button.
			assertEquals(View.INVISIBLE, GluCanvasOverlayGroup.instance.m_views.elementAt(view).m_view.getVisibility());
		}
		// Arbitrary arguments; each of the three other services answers 0.
		assertEquals(0, GluJNICallback.tapjoyEvent(1, 1, null, null));
		assertEquals(0, GluJNICallback.gameCenterEvent(1, 1, 1));
		assertEquals(0, GluJNICallback.gameSpecificEvent(1, 1, null));
	}

	@Test
	public void anAdNetworkEnabledInTheSettingsKeepsItsSlot() throws Exception
	{
		play();
		try {
			// Each pass turns on only the network of that number, and numbers between the two turn
			// both flags off. There is no assertion: a pass succeeds if no call throws.
			for (int network = GluAds.AD_NETWORK_ADSENSE; network <= GluAds.AD_NETWORK_ADMARVEL; network++) {
				Settings.ADSENSE = network == GluAds.AD_NETWORK_ADSENSE;
				Settings.ADMARVEL = network == GluAds.AD_NETWORK_ADMARVEL;
				// As the game's start, download screen and stop call them.
				GluAds.initializeInstance();
				GluAds.onAppStart();
				GluAds.createResViewAds();
				GluAds.onAppStop();
			}
		} finally {
			// The Settings flags are static and outlive this test, so they are reset and the ad
			// instance rebuilt even when a pass fails.
			Settings.ADSENSE = Settings.ADMARVEL = false;
			GluAds.initializeInstance();
		}
	}
}
