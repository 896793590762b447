package com.nordanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the test run (like StartGame): plays the game with the data present, has native open
 * a page in the game's web view and writes what the window shows to target/webview.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewScreen
{
	@Test
	public void webView() throws Exception
	{
		GameScreen screen = GamePlayTest.play();
		GamePlayTest.openWebView(screen);
		// The web engine's part, which Robolectric does not play: the page starts loading and its
		// white background is painted over the view.
		GluWebView view = GluWebView.instance;
		shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
		view.setBackground(new ColorDrawable(Color.WHITE));
		File png = new File("target/webview.png");
		screen.savePng(png);
		System.out.println("The game's screen with the web view open is in " + png.getAbsolutePath());
	}
}
