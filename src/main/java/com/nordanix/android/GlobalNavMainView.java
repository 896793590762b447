/*
 * A web view whose contents depend on which tab GlobalNav has selected. On tab 0 it draws a
 * settings page itself instead of web content: a tiled background, the widgets of
 * GNSWidgetCollection, an about header, and a rounded box of centred, wrapped about text. On any
 * other tab it shows the loaded page with a progress bar. Scroll range, touch handling and drawing
 * all branch on isSettings(). setAboutText must run before the settings page is measured or drawn,
 * because the text height reads the wrapped lines.
 */
package com.nordanix.android;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Vector;

public class GlobalNavMainView extends BaseWebView {
	/**
	 * Unscaled base sizes; scaleLayoutConstants passes each through GluUtil.scaleRelativeToG1 into
	 * the matching mutable field.
	 */
	public static final int g1_ROUND_RECT_PADDING =   9;
	public static final int g1_ROUND_RECT_MARGIN =   18;
	public static final int g1_ROUND_EDGE_RADIUS =    6;
	public static final int g1_FONT_SIZE =           15;
		/**
		 * Static fields shared by every instance and overwritten by each constructor, so the
		 * starting values only hold until the first view is built.
		 */
		public static int ROUND_RECT_PADDING = 9;
		public static int ROUND_RECT_MARGIN = 18;
		public static int ROUND_EDGE_RADIUS = 18;
		public static int FONT_SIZE = 18;

	// Settings page
	public Paint m_textPaint = null;
	public Paint m_headerPaint = null;
	public Paint m_headerShadowPaint = null;
	public String		m_aboutText = null;
	public Vector<String> m_wrappedAboutText = null;
	public Paint m_roundRectPaint = null;
	public String m_aboutHeader = null;

	public static final int g1_SECTION_TOP_MARGIN =  20;
	public static int SECTION_TOP_MARGIN = 20;

	public int m_scrollOffset = 0;
	/**
	 * Starts at 1 and is replaced by each computeVerticalScrollExtent call.
	 */
	private int m_visibleViewHeight = 1;





	/**
	 * With no page to go back to, the back key is passed to GlobalNav's own handler.
	 */
	protected @Override void handleBackWithEmptyHistory() {
		GlobalNav.instance.handleBackKey();
	}





	private void scaleLayoutConstants() {
		ROUND_RECT_PADDING = GluUtil.scaleRelativeToG1(g1_ROUND_RECT_PADDING);
		ROUND_RECT_MARGIN = GluUtil.scaleRelativeToG1(g1_ROUND_RECT_MARGIN);
		ROUND_EDGE_RADIUS = GluUtil.scaleRelativeToG1(g1_ROUND_EDGE_RADIUS);
		FONT_SIZE = GluUtil.scaleRelativeToG1(g1_FONT_SIZE);
		SECTION_TOP_MARGIN = GluUtil.scaleRelativeToG1(g1_SECTION_TOP_MARGIN);
	}	// end scaleLayoutConstants()





	public GlobalNavMainView() {
		super(GlobalNavActivity.instance);

		Debug.log("~~ GlobalNavMainView created");
		setId(1201);
		setWebViewClient(new GNWebViewClient());

		// Must run before the paints are built, since FONT_SIZE feeds setTextSize.
		scaleLayoutConstants();

		// Settings page stuff
		m_textPaint = new Paint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTextSize(FONT_SIZE);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_textPaint.setColor(0xff000000);

		// Copying the text paint keeps anti-aliasing and the scaled size; only colour, alignment
		// and boldness differ.
		m_headerPaint = new Paint(m_textPaint);
		m_headerPaint.setColor(0xff303030);
		m_headerPaint.setTextAlign(Paint.Align.LEFT);
		m_headerPaint.setFakeBoldText(true);

		// Same as the header paint but white; drawHeader draws it one pixel lower to form a
		// shadow.
		m_headerShadowPaint = new Paint(m_headerPaint);
		m_headerShadowPaint.setColor(0xffffffff);

		m_roundRectPaint = new Paint();
		m_roundRectPaint.setAntiAlias(true);
		m_roundRectPaint.setColor(0xa0ffffff);

		m_aboutHeader = GluUtil.getString(R.string.IDS_GNS_ABOUT);

		// Later code reaches the collection through GNSWidgetCollection.instance, not through a
		// stored reference.
		new GNSWidgetCollection(GlobalNav.DIALOG_WIDTH - (ROUND_RECT_PADDING << 1),
				SECTION_TOP_MARGIN);
	}





	/**
	 * Wraps to getTextAreaWidth with the text paint; until this runs, m_wrappedAboutText is null.
	 */
	public void setAboutText(String text) {
		m_aboutText = text;
		m_wrappedAboutText = GluUtil.wrapText(
				m_aboutText, getTextAreaWidth(), m_textPaint);
	}





	private class GNWebViewClient extends BaseWebViewClient {

		public @Override boolean shouldOverrideUrlLoading(WebView view, String url) {
			Debug.log("URL: " + url);
			if (url.startsWith("vnd.youtube") || url.contains("market.android.com")) {
				// Hand these URLs to the app that handles them (YouTube or Market)
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GameLet.instance.startActivity(i);
				// After the external app is started, the current page is reloaded rather than the
				// tapped URL.
				view.loadUrl(view.getUrl());
			} else {
				((GlobalNavMainView)view).m_pageLoading = true;
				view.loadUrl(url);
			}

			// The URL is handled above, so the web view does not load it itself.
			return true;
		}





		protected @Override void handlePageFinished() {
			Debug.log("~~ handlePageFinished (GlobalNav web view)");

			// Clear previous web history
			if (GlobalNav.instance != null && GlobalNav.instance.m_destroyHistory) {
				clearHistory();
				GlobalNav.instance.m_destroyHistory = false;
			}
		}	// end handlePageFinished()

	}	// end class GNWebViewClient





	protected @Override int computeVerticalScrollRange() {
		// Reports the drawn settings height as the scroll range so the page scrolls through
		// everything onDraw paints.
		return isSettings() ? calculateSettingsViewHeight(): super.computeVerticalScrollRange();
	}	// end computeVerticalScrollRange()





	protected @Override int computeVerticalScrollOffset() {
		// Cached so other code can read the latest offset without recomputing it.
		m_scrollOffset = super.computeVerticalScrollOffset();
		return m_scrollOffset;
	}	// end computeVerticalScrollOffset()





	protected @Override int computeVerticalScrollExtent() {
		m_visibleViewHeight = super.computeVerticalScrollExtent();
		return m_visibleViewHeight;
	}	// end computeVerticalScrollExtent()





	/**
	 * With unscaled sizes, fixed space is 18+36+40 = 94, plus 15 per wrapped line (3 lines gives
	 * 139), plus the widget height; the result is never less than the view height.
	 */
	public int calculateSettingsViewHeight() {
		int ret = (ROUND_RECT_PADDING << 1) + (ROUND_RECT_MARGIN << 1)
				+ (SECTION_TOP_MARGIN << 1) + getTextAreaHeight();
		ret += GNSWidgetCollection.instance.calculateHeight();
		return Math.max(ret, getHeight());
	}	// end calculateSettingsViewHeight()





	private final int getTextAreaHeight() {
		return FONT_SIZE * m_wrappedAboutText.size();
	}	// end getTextAreaHeight()





	private final int getTextAreaWidth() {
		// Dialog width minus padding and margin on both sides, e.g. 320 - 18 - 36 = 266 at base
		// sizes.
		return GlobalNav.DIALOG_WIDTH - (ROUND_RECT_PADDING << 1) - (ROUND_RECT_MARGIN << 1);
	}	// end getTextAreaWidth()





	protected final boolean isSettings() {
		// Tab 0 is the settings page; returns false when GlobalNav does not exist yet.
		return (GlobalNav.instance == null) ? false:
			GlobalNav.instance.m_tabView.getSelectedTab() == 0;
	}	// end isSettings()





	public @Override boolean onTouchEvent(MotionEvent event) {
		// The y coordinate is shifted by the scroll offset into page coordinates; only when the
		// widgets do not consume the event does the web view handle it.
		return (isSettings() && GNSWidgetCollection.instance.touchReceived(event.getAction(),
				(int)event.getX(), (int)event.getY() + computeVerticalScrollOffset()))
			? true: super.onTouchEvent(event);
	}	// end onTouchEvent()





	public void drawHeader(Canvas canvas, String text, int y) {
		// The baseline sits half a font size below y, e.g. y + 7 for size 15, with the shadow at y
		// + 8 underneath.
		canvas.drawText(text,
				ROUND_RECT_PADDING + GNSWidgetCollection.SETTINGS_INSIDE_MARGIN,
				y + (FONT_SIZE >> 1) + 1, m_headerShadowPaint);
		canvas.drawText(text,
				ROUND_RECT_PADDING + GNSWidgetCollection.SETTINGS_INSIDE_MARGIN,
				y + (FONT_SIZE >> 1), m_headerPaint);
	}	// end drawHeader()





	public @Override void onDraw(Canvas canvas) {
		if (isSettings()) {
			// Refreshed every frame so the widgets span the current view width minus padding on
			// both sides.
			GNSWidgetCollection.instance.setCollectionWidth(
					getWidth() - (ROUND_RECT_PADDING << 1));

			final int trueHeight = calculateSettingsViewHeight();
			Drawable tileImg = GlobalNav.instance.GNS_IMAGES[8];
			// Drawing below the widgets starts from their height plus the section margin.
			int settingsHeight = GNSWidgetCollection.instance.calculateHeight()
					+ SECTION_TOP_MARGIN;
			GluUtil.drawImageTiled(canvas, tileImg, 0, 0, getWidth(), calculateSettingsViewHeight());

			settingsHeight += ROUND_RECT_MARGIN;

			drawHeader(canvas, m_aboutHeader, settingsHeight);
			settingsHeight += FONT_SIZE;	// One headers' worth of space

			// Box spans from below the header to twice the padding above the page bottom.
			canvas.drawRoundRect(
					new RectF(ROUND_RECT_PADDING, settingsHeight,
							getWidth() - (ROUND_RECT_PADDING << 1),
							trueHeight - (ROUND_RECT_PADDING << 1)),
					ROUND_EDGE_RADIUS, ROUND_EDGE_RADIUS, m_roundRectPaint);
			// ascent() is negative, so subtracting it moves down to the first line's baseline.
			settingsHeight += ROUND_RECT_PADDING - (int) m_textPaint.ascent();

			int centerW = getWidth() >> 1;
			for (int i = 0; i < m_wrappedAboutText.size(); i++) {
				canvas.drawText(m_wrappedAboutText.elementAt(i), centerW,
						settingsHeight + FONT_SIZE * i, m_textPaint);
			}	// end for()

			// Draw all current widgets
			GNSWidgetCollection.instance.paint(canvas);

			// Schedules another draw, so the settings page repaints continuously while shown.
			invalidate();
		} else {
			super.onDraw(canvas);
			drawProgressBar(canvas);
		}
	}	// end onDraw()

}	// end class GlobalNavMainView
