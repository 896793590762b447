package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings dialog as native drives it through GluJNICallback.gnsEvent, from the running game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalNavTest
{
	private GameScreen screen;
	private ActivityController<GlobalNavActivity> nav;

	private static int gns(int event, int p1, byte[] p2, String p3)
	{
		return GluJNICallback.gnsEvent(event, p1, p2, p3 == null ? null : p3.toCharArray());
	}

	/** Native sets up the settings page: tabs, default tab, About text, app id and four widgets, then opens. */
	private void openSettings() throws Exception
	{
		screen = GameScreen.playGame();
		gns(3, 0, new byte[] {1, 0, 0, 1}, null);
		gns(4, 0, null, null);
		gns(5, 0, null, "A small game about boats. Version 1.0, all rights kept by its makers.");
		gns(6, 0, "app42".getBytes(), null);
		int selector = gns(9, 0, null, "Difficulty");
		gns(13, (1 << 8) | selector, null, "Easy");
		gns(13, (2 << 8) | selector, null, "Normal");
		gns(13, (3 << 8) | selector, null, "Hard");
		gns(14, (2 << 8) | selector, null, null);
		int slider = gns(10, 60, null, "Volume");
		int sw = gns(12, 1, null, "Vibration");
		int button = gns(11, 0, null, "Reset progress");
		gns(15, (1 << 8) | button, null, "Reset");
		gns(15, (2 << 8) | button, null, "Start over?");
		gns(15, (3 << 8) | button, null, "Yes");
		gns(15, (4 << 8) | button, null, "No");
		assertEquals(0, gns(1, 0, null, null));

		ShadowActivity.IntentForResult started = Shadows.shadowOf(screen.game).getNextStartedActivityForResult();
		assertEquals(103, started.requestCode);
		nav = Robolectric.buildActivity(GlobalNavActivity.class, started.intent).setup();
		screen.frame();
	}

	private Dialog dialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	private Bitmap saveDialogPng(File file) throws Exception
	{
		screen.frame();
		View root = dialog().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	@Test
	public void nativeOpensTheSettingsTabWithItsWidgetsAndAbout() throws Exception
	{
		openSettings();
		assertTrue(GlobalNav.instance.isShowing());
		assertEquals(0, GlobalNav.instance.m_tabView.getSelectedTab());
		GNSWidgetCollection widgets = GNSWidgetCollection.instance;
		assertEquals(GNSWidgetCollection.FONT_SIZE + (GNSWidgetCollection.ROUND_RECT_PADDING << 1)
				+ 4 * widgets.m_widgetHeight, widgets.calculateHeight());
		assertEquals("A small game about boats. Version 1.0, all rights kept by its makers.",
				String.join(" ", GlobalNav.instance.m_mainView.m_wrappedAboutText).replaceAll("\\s+", " ").trim());
		assertEquals("app42", GlobalNav.instance.m_appID);
		// The settings page is drawn: the bottom of the About box is light, not the window's dark.
		Bitmap shot = saveDialogPng(new File("target/globalnav.png"));
		int pixel = shot.getPixel(shot.getWidth() / 2, shot.getHeight() - 30);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) > 200);
	}

	@Test
	public void eventsQueuedBeforeTheActivityAnswerWidgetIdsAndReplayOnce() throws Exception
	{
		screen = GameScreen.playGame();
		assertEquals(0, gns(9, 0, null, "Difficulty"));
		assertEquals(0, gns(13, (1 << 8), null, "Easy"));
		assertEquals(1, gns(10, 50, null, "Volume"));
		assertEquals(2, gns(11, 0, null, "Reset"));
		assertEquals(3, gns(12, 0, null, "Vibration"));
		assertEquals(3, gns(5, 0, null, "About"));
		assertEquals(6, GlobalNavActivity.sm_events.size());
	}
}
