/*
 * Tests drive the settings page the way the game's native side would, by calling
 * GluJNICallback.gnsEvent with event codes, then check the GlobalNav page, its widgets and what it
 * reports back. Most tests start a game, queue the page setup and the open request, and build the
 * GlobalNavActivity from the intent the game started for a result. The dialog is fetched only
 * after that activity is set up and a frame has run. Touches go to the dialog's decor view, offset
 * by the main view's place in the window. reported() reads gnsCallbackEvent lines from the native
 * call log, so the assertions see the whole history in order.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings dialog as native drives it through GluJNICallback.gnsEvent, from the running game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalNavTest
{
	/**
	 * Set by openSettings or by a test; its frame() and until() run the game between steps.
	 */
	private GameScreen screen;
	/**
	 * Controller of the activity built from the game's result intent; endActivities tears it down.
	 */
	private ActivityController<GlobalNavActivity> nav;
	/**
	 * The latest dialog once the activity is up; its decor view takes the touches, the keys and
	 * the screenshot draw.
	 */
	private Dialog dialog;

	@After
	public void endActivities()
	{
		// Teardown is guarded on a live activity instance; nav stays null in the test that never
		// builds the activity.
		if (GlobalNavActivity.instance != null) {
			nav.pause().stop().destroy();
		}
	}

	private static int gns(int event, int p1, byte[] p2, String p3)
	{
		// The text goes as a char array, or null. The return value is whatever the event answers,
		// such as a new widget's id.
		return GluJNICallback.gnsEvent(event, p1, p2, p3 == null ? null : p3.toCharArray());
	}

	private void openSettings() throws Exception
	{
		screen = GameScreen.playGame();
		queueSettingsAndOpen();
	}

	/** Native sets up the settings page: tabs, default tab, About text, app id and four widgets, then opens. */
	private void queueSettingsAndOpen() throws Exception
	{
		// A tab mask with tabs 0 and 3 set; tabThreeIsAlwaysClearedAndRedirectedToSettings shows
		// that tab 3 is cleared whatever is passed.
		gns(3, 0, new byte[] {1, 0, 0, 1}, null);
		gns(4, 0, null, null);
		gns(5, 0, null, "A small game about boats. Version 1.0, all rights kept by its makers.");
		gns(6, 0, "app42".getBytes(), null);
		// The returned widget id is needed to address the selector's options below.
		int selector = gns(9, 0, null, "Difficulty");
		// The option index sits above the low eight bits and the widget id in them: with selector
		// 0, Easy is 1<<8|0 = 256.
		gns(13, (1 << 8) | selector, null, "Easy");
		gns(13, (2 << 8) | selector, null, "Normal");
		gns(13, (3 << 8) | selector, null, "Hard");
		gns(14, (2 << 8) | selector, null, null);
		gns(10, 60, null, "Volume");
		gns(12, 1, null, "Vibration");
		// The button's id addresses its four texts, indices 1 to 4; index 2 is the message its
		// prompt shows, as the widget test checks.
		int button = gns(11, 0, null, "Reset progress");
		gns(15, (1 << 8) | button, null, "Reset");
		gns(15, (2 << 8) | button, null, "Start over?");
		gns(15, (3 << 8) | button, null, "Yes");
		gns(15, (4 << 8) | button, null, "No");
		// The open request answers 0; the game then starts the settings activity for a result.
		assertEquals(0, gns(1, 0, null, null));

		// Robolectric records the started activity without launching it, so the test builds it
		// from the recorded intent and request code.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(screen.game).getNextStartedActivityForResult();
		assertEquals(GameLet.GLOBALNAV_ACTIVITY_REQUEST, started.requestCode);
		nav = Robolectric.buildActivity(GlobalNavActivity.class, started.intent).setup();
		// A frame lets the game show the dialog before it is fetched.
		screen.frame();
		dialog = ShadowDialog.getLatestDialog();
	}

	/**
	 * Draws the dialog's whole decor view into an ARGB bitmap after one frame, writes it as a PNG,
	 * and returns it for pixel checks. A view that was never laid out has a zero size, and
	 * createBitmap throws on that.
	 */
	private Bitmap saveDialogPng(File file) throws Exception
	{
		screen.frame();
		View root = dialog.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/** A finger on the settings page at page point x, y: action 0 down, 1 up, 2 move. */
	private void touch(int action, int x, int y)
	{
		// A page point becomes a window point by adding the main view's offset in the window,
		// because the event goes to the decor view, which covers the window.
		int[] at = new int[2];
		GlobalNav.instance.m_mainView.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
		// A frame after each event lets the game act on it before the next one is sent.
		screen.frame();
	}

	private void tap(int x, int y)
	{
		// A down and an up at the same point, each followed by a frame.
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** What the settings page reported to native, in order. */
	private static String reported() throws Exception
	{
		// Keeps each native call line that names gnsCallbackEvent, cut to start at that name, e.g.
		// "gnsCallbackEvent 2 0". The log covers the whole run, so the list grows across a test.
		return Arrays.toString(GameScreen.nativeCalls().lines().filter(l -> l.contains("gnsCallbackEvent"))
				.map(l -> l.substring(l.indexOf("gnsCallbackEvent"))).toArray());
	}

	@SuppressWarnings("unchecked")
	private static <T> T widget(int id) throws Exception
	{
		// Widget ids are positions in the private list, in creation order. With the setup above, 0
		// is the selector, 1 the slider, 2 the switch and 3 the button.
		Field widgets = GNSWidgetCollection.class.getDeclaredField("m_widgets");
		widgets.setAccessible(true);
		return (T) ((Vector<?>) widgets.get(GNSWidgetCollection.instance)).elementAt(id);
	}

	/** Presses the prompt button (DialogInterface.BUTTON_POSITIVE etc.) of the alert that shows. */
	private void pressPrompt(int which)
	{
		// Polls for up to 5 s until an alert is showing, presses the chosen button, then waits
		// until the alert is gone so the next step sees the answer handled.
		screen.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(which).performClick();
		screen.until(() -> !prompt.isShowing(), 5000);
	}

	@Test
	public void nativeOpensTheSettingsTabWithItsWidgetsAndAbout() throws Exception
	{
		openSettings();
		assertTrue(GlobalNav.instance.isShowing());
		assertEquals(0, GlobalNav.instance.m_tabView.getSelectedTab());
		GNSWidgetCollection widgets = GNSWidgetCollection.instance;
		// The expected height is the font size, plus twice the rounded-rect padding (the shift by
		// one), plus four widget rows.
		assertEquals(GNSWidgetCollection.FONT_SIZE + (GNSWidgetCollection.ROUND_RECT_PADDING << 1)
				+ 4 * widgets.m_widgetHeight, widgets.calculateHeight());
		// The About text is stored as wrapped lines; joining them and collapsing whitespace must
		// give back the text native sent.
		assertEquals("A small game about boats. Version 1.0, all rights kept by its makers.",
				String.join(" ", GlobalNav.instance.m_mainView.m_wrappedAboutText).replaceAll("\\s+", " ").trim());
		assertEquals("app42", GlobalNav.instance.m_appID);
		// The settings page is drawn: the bottom of the About box is light, not the window's dark.
		Bitmap shot = saveDialogPng(new File("target/globalnav.png"));
		// Samples 30 px above the bottom centre. Red and blue over 200 mean a light colour; the
		// hex value is the failure message.
		int pixel = shot.getPixel(shot.getWidth() / 2, shot.getHeight() - 30);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) > 200);

		// The page's links: the view loads each itself or hands it to its app; the web engine loads none.
		GlobalNavMainView page = GlobalNav.instance.m_mainView;
		WebViewClient client = Shadows.shadowOf(page).getWebViewClient();
		// An http link returns true and is loaded by the view itself, so the shadow records it as
		// the last loaded URL.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://localhost/news.html"));
		assertEquals("http://localhost/news.html", Shadows.shadowOf(page).getLastLoadedUrl());
		// A vnd.youtube link is handed to an activity started from the game, which carries the URL
		// as its data.
		assertTrue(client.shouldOverrideUrlLoading(page, "vnd.youtube:trailer"));
		assertEquals("vnd.youtube:trailer", Shadows.shadowOf(screen.game).getNextStartedActivity().getDataString());
	}

	@Test
	public void eventsQueuedBeforeTheActivityAnswerWidgetIdsAndReplayOnce() throws Exception
	{
		screen = GameScreen.playGame();
		// No settings activity exists yet, and each event still answers an id: widgets count from
		// 0 in creation order, and an option answers its selector's id.
		assertEquals(0, gns(9, 0, null, "Difficulty"));
		assertEquals(0, gns(13, (1 << 8), null, "Easy"));
		assertEquals(1, gns(10, 50, null, "Volume"));
		assertEquals(2, gns(11, 0, null, "Reset"));
		assertEquals(3, gns(12, 0, null, "Vibration"));
		// The About text answers 3, the last widget id handed out.
		assertEquals(3, gns(5, 0, null, "About"));
		// All six events, the option and the About text included, are held in sm_events.
		assertEquals(6, GlobalNavActivity.sm_events.size());
	}

	@Test
	public void tabThreeIsAlwaysClearedAndRedirectedToSettings() throws Exception
	{
		openSettings();
		byte[] tabs = {1, 1, 1, 1};
		gns(3, 0, tabs, null);
		// Tab 3 is marked invalid on the page and also zeroed in the caller's own array, as the
		// check on tabs[3] shows.
		assertEquals("[true, true, true, false]", Arrays.toString(GlobalNav.instance.m_tabView.m_validTabs));
		assertEquals(0, tabs[3]);
		gns(4, 1, null, null);
		assertEquals(1, GlobalNav.instance.m_tabView.getSelectedTab());
		// Asking for tab 3 selects tab 0 instead.
		gns(4, 3, null, null);
		assertEquals(0, GlobalNav.instance.m_tabView.getSelectedTab());
	}

	@Test
	public void eachWidgetReportsItsChangeToNative() throws Exception
	{
		openSettings();
		GNSWidgetCollection.GNSSwitch sw = widget(2);
		// A point 5 px inside the switch's top-left corner lands on it; the switch was created on,
		// with 1.
		tap(sw.m_switchX + 5, sw.m_switchY + 5);
		GNSWidgetCollection.GNSSlider slider = widget(1);
		// The slider's vertical middle, the average of m_y and m_dy.
		int ballY = (slider.m_y + slider.m_dy) >> 1;
		// Grabs the ball where it is, drags it to a quarter of the slider's width and lets go;
		// native then hears 25.
		touch(MotionEvent.ACTION_DOWN, slider.m_sliderX + slider.m_position, ballY);
		touch(MotionEvent.ACTION_MOVE, slider.m_sliderX + GNSWidgetCollection.SLIDER_WIDTH / 4, ballY);
		touch(MotionEvent.ACTION_UP, slider.m_sliderX + GNSWidgetCollection.SLIDER_WIDTH / 4, ballY);
		// The selector's list keeps its options in text order: Easy, Hard, Normal.
		GNSWidgetCollection.GNSSelector selector = widget(0);
		tap(selector.m_buttonRect.centerX(), selector.m_buttonRect.centerY());
		Rect list = ReflectionHelpers.getField(selector, "m_selectorRect");
		// 1.5 row heights below the list's top is the middle of the second row. In text order that
		// row is Hard, and native hears 3, Hard's index from the setup.
		tap(list.centerX(), list.top + selector.m_buttonRect.height() * 3 / 2);
		GNSWidgetCollection.GNSButton button = widget(3);
		tap(button.m_buttonRect.centerX(), button.m_buttonRect.centerY());
		// The first press answers no and reports nothing; the second, after reopening, answers yes
		// and reports the button.
		pressPrompt(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Start over?", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tap(button.m_buttonRect.centerX(), button.m_buttonRect.centerY());
		pressPrompt(DialogInterface.BUTTON_POSITIVE);

		// Each report is the widget id, then a value: switch 2 to 0, slider 1 to 25, selector 0 to
		// option 3, then button 3 with 0.
		assertEquals("[gnsCallbackEvent 2 0, gnsCallbackEvent 1 25, gnsCallbackEvent 0 3, gnsCallbackEvent 3 0]", reported());
	}

	@Test
	public void touchesAtTheLowerEdgeOfAWidgetReachIt() throws Exception
	{
		openSettings();
		GNSWidgetCollection.GNSSelector selector = widget(0);
		// bottom - 1 is the last pixel row inside the rect, because a Rect's bottom edge is
		// exclusive.
		tap(selector.m_buttonRect.centerX(), selector.m_buttonRect.bottom - 1);
		assertTrue(selector.m_touchFocusGrabbed);
		// A tap near the page's top-left corner, away from the open list, before the button is
		// tried.
		tap(1, 1);
		GNSWidgetCollection.GNSButton button = widget(3);
		tap(button.m_buttonRect.centerX(), button.m_buttonRect.bottom - 1);
		pressPrompt(DialogInterface.BUTTON_POSITIVE);
		// Only the button reports; the selector was opened but nothing was picked.
		assertEquals("[gnsCallbackEvent 3 0]", reported());
	}

	@Test
	public void backOrNativeClosesTheDialogAndEndsTheActivity() throws Exception
	{
		openSettings();
		// Event 8 answers 1 while the page is up and 0 after it has closed.
		assertEquals(1, gns(8, 0, null, null));
		View root = dialog.getWindow().getDecorView();
		// A back press, sent as a down and then an up, closes the page, finishes the activity and
		// reports event 256 with 0.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		screen.frame();
		assertEquals(0, gns(8, 0, null, null));
		assertTrue(nav.get().isFinishing());
		nav.pause().stop().destroy();
		assertEquals("[gnsCallbackEvent 256 0]", reported());

		// A second round on the same game, this time closed by native event 2; the list now holds
		// both closings.
		queueSettingsAndOpen();
		assertEquals(1, gns(8, 0, null, null));
		gns(2, 0, null, null);
		screen.frame();
		assertEquals(0, gns(8, 0, null, null));
		assertTrue(nav.get().isFinishing());
		nav.pause().stop().destroy();
		assertEquals("[gnsCallbackEvent 256 0, gnsCallbackEvent 256 0]", reported());
	}
}
