/*
 * Lays out a vertical list of settings widgets (buttons, sliders, switches and option selectors)
 * in one rounded panel under a header, and routes touches and paint calls to them. Widgets are
 * created and configured by index-based callbacks; each widget's index in the list is also the id
 * it reports back through GluJNI.gnsCallbackEvent when the user changes it. The constructor must
 * run before any widget is created, because every widget constructor reads the static instance for
 * width and row height. Touch handling gives priority first to a widget holding touch focus, then
 * to the widget that received the last ACTION_DOWN, and only then hit-tests rows.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.Vector;

public class GNSWidgetCollection {

	///////////////////////////////////////////////////////////////////////////
	///// constants
	///////////////////////////////////////////////////////////////////////////

	private static final int BASE_SETTINGS_INSIDE_MARGIN = 5;
	private static final int BASE_ROUND_RECT_PADDING = 9;
	private static final int BASE_ROUND_RECT_MARGIN = 18;
	private static final int BASE_ROUND_EDGE_RADIUS = 6;
	private static final int BASE_FONT_SIZE = 15;
	private static final int BASE_TYPICAL_WIDGET_HEIGHT = 50;
	private static final int BASE_SLIDER_WIDTH = 140;
	private static final int BASE_SLIDER_HEIGHT = 14;
	private static final int BASE_SLIDER_RR_RADIUS = 6;
	private static final int BASE_SLIDER_TOUCH_EXTENSION = 20;
	private static final int BASE_SLIDER_PADDING = 13;
	private static final int BASE_SWITCH_TOUCH_EXTENSION = 10;
	private static final int BASE_SELECTOR_SCROLL_THRESHOLD = 16;
	private static final int BASE_SELECTOR_ROUND_RECT_THICKNESS = 2;
	private static final int BASE_SELECTOR_ROUND_RECT_RADIUS = 2;
	
	/**
	 * Scratch rectangle reused by every open selector's outline paint instead of allocating one
	 * per frame; being static, it is shared by all selectors.
	 */
	public static RectF sm_tmpRectF = new RectF();
	
	/**
	 * The public layout values below start with fixed defaults and are overwritten by
	 * adjustLayoutConstants, which scales the matching BASE_ constants above; code read before
	 * that call sees the defaults.
	 */
	public static int SETTINGS_INSIDE_MARGIN = 5;
	public static int ROUND_RECT_PADDING = 9;
	public static int ROUND_RECT_MARGIN = 18;
	public static int ROUND_EDGE_RADIUS = 18;
	public static int FONT_SIZE = 18;
	public static int TYPICAL_WIDGET_HEIGHT = 50;

	public static int SLIDER_WIDTH = 100;
	public static int SLIDER_HEIGHT = 14;
	public static int SLIDER_RR_RADIUS = 6;
	public static int SLIDER_TOUCH_EXTENSION = 6;
	public static int SLIDER_PADDING = 9;
	
	public static int SWITCH_TOUCH_EXTENSION = 9;
	
	public static int SELECTOR_SCROLL_THRESHOLD = 20;
	public static int SELECTOR_ROUND_RECT_THICKNESS = 4;
	public static int SELECTOR_ROUND_RECT_RADIUS = 2;
	
	/**
	 * Colours passed to drawGradientRoundRect for the slider bar.
	 */
	public final static int[] SLIDER_GRADIENT_COLORS = { 0xFF787878, 0xFF989898, 0xFFA0A0A0, 0xFFB8B8B8 };
	
	/**
	 * Event ids pack two bytes: the low byte is the widget id and the next byte is a field code or
	 * option id. For example 0x0203 decodes to field 2 and widget 3.
	 */
	public final static int GNS_SELECTOR_ID_SHIFT     = 0;
	public final static int GNS_SELECTOR_ID_MASK      = 255 << GNS_SELECTOR_ID_SHIFT;	
	public final static int GNS_SELECTOR_DEFAULT_SHIFT     = 8;
	public final static int GNS_SELECTOR_DEFAULT_MASK      = 255 << GNS_SELECTOR_DEFAULT_SHIFT;

	public final static int GNS_BUTTON_ID_SHIFT     = 0;
	public final static int GNS_BUTTON_ID_MASK      = 255 << GNS_BUTTON_ID_SHIFT;	
	public final static int GNS_BUTTON_MESSAGE_SHIFT     = 8;
	public final static int GNS_BUTTON_MESSAGE_MASK      = 255 << GNS_BUTTON_MESSAGE_SHIFT;	
	/**
	 * Field codes carried in the second byte of a button event id, telling doButtonAddText which
	 * prompt string the text fills.
	 */
	public final static int GNS_BUTTON_PROMPT_TITLE = 1;
	public final static int GNS_BUTTON_PROMPT_TEXT = 2;
	public final static int GNS_BUTTON_PROMPT_POSITIVE_TEXT = 3;
	public final static int GNS_BUTTON_PROMPT_NEGATIVE_TEXT = 4;
	public final static int GNS_BUTTON_PROMPT_AFTER_TEXT = 5;
	
	/**
	 * Option row gradients: SELECTED is used only for the row currently under a press, NORMAL for
	 * all others.
	 */
	public final static int[] SELECTOR_GRADIENT_NORMAL = { 0xFFEFEFEF, 0xFFDFDFDF, 0xFFDFDFDF, 0xFFEFEFEF};
	public final static int[] SELECTOR_GRADIENT_SELECTED = { 0xFFEFEF8F, 0xFFDFDF6F, 0xFFDFDF6F, 0xFFEFEF8F};
	///////////////////////////////////////////////////////////////////////////
	///// members
	///////////////////////////////////////////////////////////////////////////
	
	public static GNSWidgetCollection instance = null;
	
	/**
	 * Shared paints read by the inner widget classes through the static instance;
	 * m_buttonLabelPaint is a centred copy of m_labelPaint.
	 */
	public Paint m_labelPaint = null;
	public Paint m_buttonLabelPaint = null;
	public Paint m_lineSeparatorPaint = null;
	public Paint m_selectorRoundRectPaint = null;
	
	/**
	 * Panel geometry in pixels; these placeholder values are replaced in the public constructor.
	 */
	public int m_collectionX = 1;
	public int m_collectionWidth = 1;
	public int m_collectionY = 1;
	public int m_widgetHeight = 1;
	public int m_firstWidgetY = 1;

	/**
	 * The position of a widget in this vector is its widget id, so widgets are only appended and
	 * never removed or reordered.
	 */
	private Vector<GNSWidget> m_widgets = new Vector<GNSWidget>();

	public String m_settingsHeader = null;
	
	/**
	 * Index of the widget that took the last ACTION_DOWN and receives every event until ACTION_UP;
	 * -1 when none.
	 */
	public int m_touchActiveWidget = -1;
	///////////////////////////////////////////////////////////////////////////
	///// methods
	///////////////////////////////////////////////////////////////////////////
	
	private GNSWidgetCollection() {
		
	}
	
	/**
	 * Builds the panel for a given width and top y, publishes itself as the static instance,
	 * scales the layout constants and creates the shared paints.
	 */
	public GNSWidgetCollection(int width, int y) {
		
		// Set first, since widget constructors and paint code reach the shared paints and sizes
		// through this static.
		instance = this;
		
		m_collectionWidth = width;
		// Must precede the position maths below, which read FONT_SIZE, ROUND_RECT_PADDING and
		// TYPICAL_WIDGET_HEIGHT.
		adjustLayoutConstants();

		// Centres the panel horizontally: a 320 pixel screen and a 300 pixel panel give x = 10.
		m_collectionX = (GluUtil.getScreenWidth() - m_collectionWidth) >> 1;
		m_collectionY = y;
		
		// Rows start below the header text and padding; y = 20 with FONT_SIZE 15 and padding 9
		// gives 44.
		m_firstWidgetY = m_collectionY + FONT_SIZE + ROUND_RECT_PADDING;
		m_widgetHeight = TYPICAL_WIDGET_HEIGHT;
		
		m_labelPaint = new Paint();
		m_labelPaint.setAntiAlias(true);
		m_labelPaint.setFilterBitmap(true);
		m_labelPaint.setTextSize(FONT_SIZE);
		m_labelPaint.setColor(0xFF000000);
		m_labelPaint.setTextAlign(Paint.Align.LEFT);
		m_labelPaint.setFakeBoldText(true);

		// Copies every label setting and changes only the alignment, so button text is centred on
		// its x coordinate.
		m_buttonLabelPaint = new Paint(m_labelPaint);
		m_buttonLabelPaint.setTextAlign(Paint.Align.CENTER);

		m_lineSeparatorPaint = new Paint();
		m_lineSeparatorPaint.setAntiAlias(true);
		m_lineSeparatorPaint.setColor(0xFF000000);
		m_lineSeparatorPaint.setStrokeWidth(1.5f);

		m_selectorRoundRectPaint = new Paint();
		m_selectorRoundRectPaint.setAntiAlias(true);
		m_selectorRoundRectPaint.setColor(0xFF000000);
		m_selectorRoundRectPaint.setStrokeWidth(SELECTOR_ROUND_RECT_THICKNESS);
		m_selectorRoundRectPaint.setStyle(Paint.Style.STROKE);
		
		m_settingsHeader = GluUtil.getString(R.string.IDS_GNS_SETTINGS);
	}
	
	/**
	 * Recomputes each scaled layout value from its BASE_ constant via GluUtil.scaleRelativeToG1.
	 * Paint sizes are taken from these values only when the constructor builds them, so paints
	 * already built do not follow later calls.
	 */
	public void adjustLayoutConstants() {
		SETTINGS_INSIDE_MARGIN = GluUtil.scaleRelativeToG1( BASE_SETTINGS_INSIDE_MARGIN );
		ROUND_RECT_PADDING = GluUtil.scaleRelativeToG1( BASE_ROUND_RECT_PADDING );
		ROUND_RECT_MARGIN = GluUtil.scaleRelativeToG1( BASE_ROUND_RECT_MARGIN );
		ROUND_EDGE_RADIUS = GluUtil.scaleRelativeToG1( BASE_ROUND_EDGE_RADIUS );
		FONT_SIZE = GluUtil.scaleRelativeToG1( BASE_FONT_SIZE );
		TYPICAL_WIDGET_HEIGHT = GluUtil.scaleRelativeToG1( BASE_TYPICAL_WIDGET_HEIGHT );
		SLIDER_WIDTH = GluUtil.scaleRelativeToG1( BASE_SLIDER_WIDTH );
		SLIDER_HEIGHT = GluUtil.scaleRelativeToG1( BASE_SLIDER_HEIGHT );
		SLIDER_RR_RADIUS = GluUtil.scaleRelativeToG1( BASE_SLIDER_RR_RADIUS );
		SLIDER_TOUCH_EXTENSION = GluUtil.scaleRelativeToG1( BASE_SLIDER_TOUCH_EXTENSION );
		SLIDER_PADDING = GluUtil.scaleRelativeToG1( BASE_SLIDER_PADDING );
		SWITCH_TOUCH_EXTENSION = GluUtil.scaleRelativeToG1( BASE_SWITCH_TOUCH_EXTENSION );
		SELECTOR_SCROLL_THRESHOLD = GluUtil.scaleRelativeToG1( BASE_SELECTOR_SCROLL_THRESHOLD );
		SELECTOR_ROUND_RECT_THICKNESS = GluUtil.scaleRelativeToG1( BASE_SELECTOR_ROUND_RECT_THICKNESS );
		SELECTOR_ROUND_RECT_RADIUS = GluUtil.scaleRelativeToG1( BASE_SELECTOR_ROUND_RECT_RADIUS );
	}
	
	/**
	 * Linear search by label returning the first matching index, or -1. Labels act as the identity
	 * that keeps create calls from adding duplicates.
	 */
	private int findExistingWidget(String label) {
		for (int i = 0; i < m_widgets.size(); i++) {
			if (m_widgets.elementAt( i ).getLabel().equals( label )) {
				return i;
			}
		}
		return -1;
	}
	
	public boolean shouldPaint() {
		return (m_widgets.size() > 0);
	}
	
	/**
	 * Header text, padding above and below, plus one row per widget; FONT_SIZE 15, padding 9 and
	 * three rows of 50 give 15 + 18 + 150 = 183. An empty panel takes no height.
	 */
	public int calculateHeight() {
		return !shouldPaint() ? 0 : (FONT_SIZE + (ROUND_RECT_PADDING << 1) + m_widgets.size() * m_widgetHeight);
	}

	/**
	 * Draws the header, the rounded background spanning every row, separators between rows, then
	 * each widget.
	 */
	public void paint(Canvas g) {
		if (!shouldPaint()) return;
		
		// Both the header baseline and the running y start one padding below the panel top; y then
		// moves past the header text.
		final int txtY = m_collectionY + ROUND_RECT_PADDING;
		int y = m_collectionY + ROUND_RECT_PADDING;
		
		GlobalNav.instance.m_mainView.drawHeader(g , m_settingsHeader, txtY);
		
		y += FONT_SIZE;
		
		//draw mod options round rect background
		g.drawRoundRect( new RectF(ROUND_RECT_PADDING, y, m_collectionWidth, y + m_widgets.size() * m_widgetHeight), ROUND_EDGE_RADIUS, ROUND_EDGE_RADIUS, GlobalNav.instance.m_mainView.m_roundRectPaint);
		//draw horiz lines in rounded rect
		for (int i = 1; i < m_widgets.size(); i++) {
			// Loop starts at 1, so n rows get n - 1 separators and none on the outer edges.
			g.drawLine(ROUND_RECT_PADDING, y + m_widgetHeight * i, m_collectionWidth, y + m_widgetHeight * i, m_lineSeparatorPaint);
		}
		
		//paint widgets, the one holding touch focus last so it is drawn on top
		int skip = -1;
		for (int i = 0; i < m_widgets.size(); i++) {
			if (m_widgets.elementAt( i ).m_touchFocusGrabbed) {
				skip = i;
			}
			else m_widgets.elementAt( i ).paint( g );
		}
		if (skip != -1) m_widgets.elementAt(skip).paint( g );
	}
	
	/**
	 * Propagates a new width to every widget; setWidth must come before
	 * postWidthChangedCalculations because the latter reads m_width and m_dx.
	 */
	public void setCollectionWidth(int width) {
		m_collectionWidth = width;
		for (int i = 0; i < m_widgets.size(); i++) {
			m_widgets.elementAt( i ).setWidth( width );
			m_widgets.elementAt( i ).postWidthChangedCalculations();
		}
	}

	/**
	 * Returns true when a widget consumed the event. Routing order: a widget holding touch focus
	 * takes everything; else the widget that took the last ACTION_DOWN takes everything until
	 * ACTION_UP; else an ACTION_DOWN inside the row area picks a row by y.
	 */
	public boolean touchReceived(int eventType, int x, int y) {
		boolean ret = false;
		if (!shouldPaint()) return ret;
		
		// A focus-grabbing widget, such as an open selector list, gets events even outside its
		// row, and m_touchActiveWidget is left as is.
		int override = -1;
		for (int i = 0; i < m_widgets.size(); i++) {
			if (m_widgets.elementAt( i ).m_touchFocusGrabbed) {
				override = i;
				break;
			}
		}
		if (override != -1) return m_widgets.elementAt( override ).handleTouch( eventType, x, y );
		
		final int minY = m_firstWidgetY;
		final int maxY = minY + m_widgets.size() * m_widgetHeight;
		
		// Once a row has taken ACTION_DOWN it keeps receiving move and up events even if the
		// finger leaves the panel; ACTION_UP ends the capture.
		if (m_touchActiveWidget != -1) {
			ret = m_widgets.elementAt( m_touchActiveWidget ).handleTouch( eventType, x, y );
			if (eventType == MotionEvent.ACTION_UP) {
				m_touchActiveWidget = -1;
			}
			return ret;
		}
		else if (eventType == MotionEvent.ACTION_DOWN && y >= minY && y < maxY) {
			// Presses left or right of the panel are ignored without capturing a row.
			if (x < m_collectionX || x >= m_collectionX + m_collectionWidth) return ret;
			// The row index comes from y. With minY 44 and a row height of 50, y = 150 gives row
			// 2.
			int num = (y - minY) / m_widgetHeight;
			if (num >= 0 && num < m_widgets.size()) {
				ret = m_widgets.elementAt( num ).handleTouch( eventType, x, y );
				m_touchActiveWidget = num;
				return ret;
			}
			else {
				ret = false;
			}
		}
		
		return ret;
	}
	
	///////////////////////////////////////////////////////////////////////////
	///// GNS callback methods
	///////////////////////////////////////////////////////////////////////////

	public int createButtonWidget(String modName) {
		
		// Returns the existing index when the label is already present, whatever kind of widget
		// holds it, so repeated calls do not add rows.
		int widgetId = findExistingWidget(modName);
		
		if (widgetId == -1) {
			//must create the widget
			widgetId = m_widgets.size();
			// The new widget's top comes from its index: with first row at 44 and rows of 50,
			// index 2 sits at y = 144.
			m_widgets.addElement(new GNSButton(modName, m_firstWidgetY + (m_widgetHeight * widgetId), widgetId));
		}
		return widgetId;
	}

	/**
	 * Same find-or-append rule as createButtonWidget; defaultValue is on the 0 to 100 slider
	 * scale.
	 */
	public int createSliderWidget(String title, int defaultValue) {
		
		int widgetId = findExistingWidget(title);
		
		if (widgetId == -1) {
			//must create the widget
			widgetId = m_widgets.size();
			m_widgets.addElement(new GNSSlider(title, m_firstWidgetY + (m_widgetHeight * widgetId), defaultValue, widgetId));
		}
		return widgetId;
		
	}

	/**
	 * Same find-or-append rule; defaultValue sets the switch's initial on state.
	 */
	public int createSwitchWidget(String title, boolean defaultValue) {
		
		int widgetId = findExistingWidget(title);
		
		if (widgetId == -1) {
			//must create the widget
			widgetId = m_widgets.size();
			m_widgets.addElement(new GNSSwitch(title, m_firstWidgetY + (m_widgetHeight * widgetId), defaultValue, widgetId));
		}
		return widgetId;
		
	}

	/**
	 * Same find-or-append rule; options are added afterwards with addSelectorOption.
	 */
	public int createSelectorWidget(String title) {

		int widgetId = findExistingWidget(title);
		
		if (widgetId == -1) {
			//must create the widget
			widgetId = m_widgets.size();
			m_widgets.addElement(new GNSSelector(title, m_firstWidgetY + (m_widgetHeight * widgetId), widgetId));
		}
		return widgetId;
		
	}
	
	/**
	 * Fills one prompt string of the button named by the low byte. For example 0x0301 sets the
	 * positive text of widget 1. Field codes outside 1 to 4 change nothing; code 5 only logs.
	 */
	public void doButtonAddText(int buttonEventId, String text ) {
		final int field = (buttonEventId & GNS_BUTTON_MESSAGE_MASK) >> GNS_BUTTON_MESSAGE_SHIFT;
		final int widgetId = buttonEventId & GNS_BUTTON_ID_MASK;
		
		// The cast accepts plain buttons and selectors, which extend GNSButton.
		GNSButton b = (GNSWidgetCollection.GNSButton) m_widgets.elementAt( widgetId );
		if (field == GNS_BUTTON_PROMPT_TITLE) b.m_modalTitle = text;
		else if (field == GNS_BUTTON_PROMPT_TEXT) b.m_modalText = text;
		else if (field == GNS_BUTTON_PROMPT_POSITIVE_TEXT) b.m_modalPositive = text;
		else if (field == GNS_BUTTON_PROMPT_NEGATIVE_TEXT) b.m_modalNegative = text;
		else if (field == GNS_BUTTON_PROMPT_AFTER_TEXT) Debug.log( "GNS Warning: After text not implemented yet. (but not critical) Text is: " + text );
	}
	
	/**
	 * Adds an option to the selector in the low byte, using the second byte as the option's native
	 * id; 0x0501 adds an option with native id 5 to widget 1.
	 */
	public void addSelectorOption(int selectorEventId, String option) {
		final int field = (selectorEventId & GNS_SELECTOR_DEFAULT_MASK) >> GNS_SELECTOR_DEFAULT_SHIFT;
		final int widgetId = selectorEventId & GNS_SELECTOR_ID_MASK;
		
		if (widgetId >= 0 && widgetId < m_widgets.size()) {
			GNSSelector sel = (GNSSelector)m_widgets.elementAt( widgetId );
			sel.addOption(field, option);
		}
		else {
			Debug.log("addSelectorOption(" + selectorEventId + ", " + option + ") widgetId invalid: " + widgetId);
		}
	}

	/**
	 * The second byte is a native option id, mapped to a list index by nativeSetSelectedOption; an
	 * unknown id leaves the selection unchanged.
	 */
	public void setSelectorDefaultOption(int selectorEventId) {
		final int field = (selectorEventId & GNS_SELECTOR_DEFAULT_MASK) >> GNS_SELECTOR_DEFAULT_SHIFT;
		final int widgetId = selectorEventId & GNS_SELECTOR_ID_MASK;
		
		if (widgetId >= 0 && widgetId < m_widgets.size()) {
			GNSSelector sel = (GNSSelector)m_widgets.elementAt( widgetId );
			sel.nativeSetSelectedOption(field);
		}
		else {
			Debug.log("setSelectorDefaultOption(" + selectorEventId + ") widgetId invalid: " + widgetId);
		}
	}
	
	/**
	 * True while any widget holds touch focus, which openSelectionDialog sets for the time its
	 * option list is open.
	 */
	public boolean hasTouchFocus() {
		for (int i = 0; i < m_widgets.size(); i++) {
			if (m_widgets.elementAt( i ).m_touchFocusGrabbed) return true;
		}
		return false;
	}
	///////////////////////////////////////////////////////////////////////////
	///// inner classes
	///////////////////////////////////////////////////////////////////////////
	
	///// base widget class
	
	public abstract static class GNSWidget {
		
		/**
		 * Bounds are inclusive: m_dx and m_dy are the last pixel column and row, so m_dx = m_x +
		 * m_width - 1.
		 */
		public int m_width = -1;
		public int m_height = -1;
		public int m_x = -1;
		public int m_y = -1;
		public int m_dx = -1;
		public int m_dy = -1;
		public int m_widgetId = -1;
		
		public String m_label = null;
		/**
		 * While true, the collection sends this widget every touch and paints it after all others.
		 */
		public boolean m_touchFocusGrabbed = false;
		
		public abstract void paint(Canvas g);
		public abstract boolean handleTouch(int eventType, int x, int y);
		public abstract void differentWidgetTouched(GNSWidget other, int eventType);
		public abstract void postWidthChangedCalculations();

		
		/**
		 * Every widget's left edge is ROUND_RECT_PADDING, matching the panel background's left
		 * edge in paint.
		 */
		public void setWidth(int width) {
			m_width = width;
			m_x = ROUND_RECT_PADDING;
			m_dx = m_x + m_width - 1;
		}
		
		/**
		 * Order matters: setY runs while m_height is still -1, so setHeight must follow to
		 * recompute m_dy correctly.
		 */
		public GNSWidget(int width, int height, int y, int id) {
			
			setWidth(width);
			m_widgetId = id;
			setY(y);
			setHeight(height);
		}
		
		public void triggerCallback(int extraData) {
			triggerCallback(extraData, null);
		}
		
		public void triggerCallback(String stringData) {
			triggerCallback(0, stringData);
		}

		/**
		 * Sends the widget id, the integer and the string as a native byte array, or null when no
		 * string is given; an id of -1 only logs.
		 */
		public void triggerCallback(int extraData, String stringData) {
			if (m_widgetId == -1) Debug.log("GNS callback triggered for invalid widget.");
			else GluJNI.gnsCallbackEvent(m_widgetId, extraData, (stringData == null ? null : GluUtil.stringToNativeByteArray(stringData)));
		}
	
		/**
		 * Centres the label vertically in the row: m_y 44 and m_dy 93 give a centre of 68, and a
		 * 15 pixel text size puts the baseline at 75.5.
		 */
		public void drawStandardLabel(Canvas g) {
			if (m_label != null) {
				final float height = instance.m_labelPaint.getTextSize();
				final float startY = m_y + ((m_dy - m_y) / 2);
				g.drawText(m_label, m_x + SETTINGS_INSIDE_MARGIN, startY + (height / 2), instance.m_labelPaint);
			}
		}

		public final void setLabel(String label) {
			m_label = label;
		}
		
		public final String getLabel() {
			return m_label;
		}

		/**
		 * Both setters keep m_dy = m_y + m_height - 1 so the bottom edge stays in step.
		 */
		public void setY(int y) {
			m_y = y;
			m_dy = m_y + m_height - 1;
		}
		
		public void setHeight(int h) {
			m_height = h;
			m_dy = m_y + m_height - 1;
		}
	}
	
	///// button class

	public static class GNSButton extends GNSWidget {
		
		/**
		 * m_selected is true from an ACTION_DOWN on the button until release, and selects the
		 * pressed look when painting.
		 */
		public boolean m_selected = false;
		public Rect m_buttonRect = new Rect();
		/**
		 * Records which button opened the modal prompt, so the static buttonPromptCallback knows
		 * whose callback to fire; only one prompt is tracked at a time.
		 */
		public static GNSButton m_dialogActiveButton = null;
		
		public String m_modalTitle = null;
		public String m_modalText = null;
		public String m_modalPositive = null;
		public String m_modalNegative = null;
		
		public GNSButton(String text, int y, int id) {
			super(instance.m_collectionWidth, instance.m_widgetHeight, y, id);
			
			setLabel( text );
			calculateButtonPos();
		}
		
		/**
		 * The button fills the right half of the row inset by margins: width 300, margin 5 and
		 * padding 9 give left 155 and right 308 - 18 = 290.
		 */
		private void calculateButtonPos() {
			m_buttonRect.left = (m_width >> 1) + SETTINGS_INSIDE_MARGIN;
			m_buttonRect.right = m_dx - (ROUND_RECT_PADDING << 1);
			m_buttonRect.top = m_y + SETTINGS_INSIDE_MARGIN;
			m_buttonRect.bottom = m_dy - SETTINGS_INSIDE_MARGIN;
		}
		
		@Override
		public void paint(Canvas g) {
			doPaint(g, m_label);
		}
		
		protected void doPaint(Canvas g, String label) {
			GluUtil.paintButton(g, m_buttonRect, (m_selected ? GluUtil.CF_BUTTON_SELECTED : null), label, instance.m_buttonLabelPaint);
		}
		
		/**
		 * A press must start inside the button rect; releasing inside it opens the prompt,
		 * releasing outside cancels. Events while pressed return true so they are not passed on.
		 */
		@Override
		public boolean handleTouch(int eventType, int x, int y) {
			
			final boolean inBounds = GluUtil.isInRect( m_buttonRect, x, y );
			boolean ret = false;
			
			if (eventType == MotionEvent.ACTION_DOWN && inBounds == true) {
				m_selected = true;
				ret = true;
			}
			else if (eventType == MotionEvent.ACTION_MOVE && m_selected) {
				ret = true;
			}
			else if (eventType == MotionEvent.ACTION_UP) {
				if (inBounds && m_selected) {
					m_dialogActiveButton = this;
					// The dialog result arrives at buttonPromptCallback, looked up by class and
					// method name, so renaming that method breaks the prompt.
					GluUtil.openModalDialog(m_modalTitle, m_modalText, m_modalPositive, m_modalNegative, GluUtil.getMethod("GNSWidgetCollection", "buttonPromptCallback"));
				}
				m_selected = false;
				ret = true;
			}
			else if (m_selected) {
				// Covers other event types such as ACTION_CANCEL while pressed.
				ret = true; //cannot pass event through.
			}
			
			return ret;
		}

		@Override
		public void differentWidgetTouched(GNSWidget other, int eventType) {
			// A touch elsewhere drops the pressed look.
			if (eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_UP) m_selected = false;
		}
		
		@Override
		public void postWidthChangedCalculations() {
			calculateButtonPos();
		}
	}
	
	///// slider class
	
	public static class GNSSlider extends GNSWidget {
		
		public Drawable m_sliderBall = null;
		/**
		 * m_position is the ball's pixel offset from the bar's left end, in 0 to SLIDER_WIDTH, not
		 * the 0 to 100 value.
		 */
		public int m_position = 0;
		public int m_sliderX = 0;
		public int m_sliderY = 0;
		public boolean m_sliderGrabbed = false;
		
		public final static int SLIDER_VALUE_MIN = 0;
		public final static int SLIDER_VALUE_MAX = 100;
		
		public GNSSlider(String label, int y, int defaultValue, int id) {
			super(instance.m_collectionWidth, instance.m_widgetHeight, y, id);
			
			setLabel( label );

			// Converts the 0 to 100 default to pixels: 50 with a 140 pixel bar gives 70. Integer
			// division truncates, so 33 becomes 46 and reports back as 32.
			m_position = (SLIDER_WIDTH * defaultValue) / SLIDER_VALUE_MAX;
			m_sliderBall = GluUtil.getDrawable(R.drawable.gns_slider);
			// Centres the bar vertically in the row.
			m_sliderY = ((m_dy + m_y) >> 1) - (SLIDER_HEIGHT >> 1);
			
			postWidthChangedCalculations();
		}
		
		@Override
		public void paint(Canvas g) {

			drawStandardLabel(g);
			
			// The ball image is drawn centred on the bar position and the row's vertical centre.
			final int ballX = m_sliderX + m_position;
			final int ballY = (m_dy + m_y) >> 1;
			
			//draw bar
			GluUtil.drawGradientRoundRect(g, SLIDER_GRADIENT_COLORS, true, m_sliderX, m_sliderY, m_sliderX + SLIDER_WIDTH - 1, m_sliderY + SLIDER_HEIGHT - 1, SLIDER_RR_RADIUS, 1);
			
			//draw ball on bar
			GluUtil.drawImage(g, m_sliderBall, ballX - (m_sliderBall.getIntrinsicWidth() >> 1), ballY - (m_sliderBall.getIntrinsicHeight() >> 1));
		}
		
		@Override
		public boolean handleTouch(int eventType, int x, int y) {
			
			if (eventType == MotionEvent.ACTION_DOWN) {

				final int ballX = m_sliderX + m_position;
				final int ballY = (m_dy + m_y) >> 1;

				// The grab area is the ball image extended by SLIDER_TOUCH_EXTENSION on every
				// side; a press elsewhere on the row returns false and does not move the ball.
				if (x >= ballX - SLIDER_TOUCH_EXTENSION - (m_sliderBall.getIntrinsicWidth() >> 1) &&
					x < ballX + (m_sliderBall.getIntrinsicWidth() >> 1) + SLIDER_TOUCH_EXTENSION &&
					y >= ballY - SLIDER_TOUCH_EXTENSION - (m_sliderBall.getIntrinsicHeight() >> 1) &&
					y < ballY + (m_sliderBall.getIntrinsicHeight() >> 1) + SLIDER_TOUCH_EXTENSION) {
					//pressing slider
					m_sliderGrabbed = true;
					return true;
				}
			}
			else if (eventType == MotionEvent.ACTION_MOVE && m_sliderGrabbed) {
				// Dragging follows the finger's x and clamps to the bar: a bar starting at 147
				// with width 140 and x = 400 gives 253, clamped to 140.
				m_position = x - m_sliderX;	
				if (m_position < 0) m_position = 0;
				else if (m_position > SLIDER_WIDTH) m_position = SLIDER_WIDTH;
				return true;
			}
			else if (eventType == MotionEvent.ACTION_UP && m_sliderGrabbed) {
				handleSliderDone();
				return true;
			}
			
			return false;
		}

		private void handleSliderDone() {
			m_sliderGrabbed = false;
			// The value is reported only on release, scaled back to 0 to 100: 70 of 140 pixels
			// gives 50.
			triggerCallback( (m_position * SLIDER_VALUE_MAX) / SLIDER_WIDTH );
		}
		
		@Override
		public void differentWidgetTouched(GNSWidget other, int eventType) {
			// Finishes a drag and still reports the value if the release is delivered to another
			// widget.
			if (eventType == MotionEvent.ACTION_UP && m_sliderGrabbed) {
				handleSliderDone();
			}
		}
		
		@Override
		public void postWidthChangedCalculations() {
			// Right-aligns the bar inside the row: width 300, padding 13 and bar 140 give x = 147.
			// Measured from 0, not m_x.
			m_sliderX = m_width - SLIDER_PADDING - SLIDER_WIDTH;
			
		}
	}
	
	///// switch class
	
	public static class GNSSwitch extends GNSWidget {
		
		public boolean m_on = false;
		public Drawable m_switchOn = null;
		public Drawable m_switchOff = null;
		public Drawable m_switchOnH = null;
		public Drawable m_switchOffH = null;
		public int m_switchX = 0;
		public int m_switchY = 0;
		/**
		 * True between a press on the switch and its release; selects the highlighted images.
		 */
		public boolean m_pressing = false;
		
		public GNSSwitch(String label, int y, boolean defaultOn, int id) {
			super(instance.m_collectionWidth, instance.m_widgetHeight, y, id);
			
			setLabel( label );

			m_on = defaultOn;
			
			m_switchOn = GluUtil.getDrawable( R.drawable.gns_switch_on );
			m_switchOff = GluUtil.getDrawable( R.drawable.gns_switch_off );
			m_switchOnH = GluUtil.getDrawable( R.drawable.gns_switch_on_highlight );
			m_switchOffH = GluUtil.getDrawable( R.drawable.gns_switch_off_highlight );
			// Centres the switch image vertically; all four images are assumed to share the on
			// image's size, which sizes both layout and hit area.
			m_switchY = ((m_dy + m_y) >> 1) - (m_switchOn.getIntrinsicHeight() >> 1);
			
			postWidthChangedCalculations();
		}
		
		@Override
		public void paint(Canvas g) {
			drawStandardLabel(g);
			
			Drawable d = null;
			if (m_on) d = m_pressing ? m_switchOnH : m_switchOn;
			else d = m_pressing ? m_switchOffH : m_switchOff;
			
			GluUtil.drawImage(g, d, m_switchX, m_switchY);
		}
		
		@Override
		public boolean handleTouch(int eventType, int x, int y) {
			boolean pressedArea = false;
			// The hit area is the switch image grown by SWITCH_TOUCH_EXTENSION on each side.
			if (x >= m_switchX - SWITCH_TOUCH_EXTENSION && x < m_switchX + m_switchOn.getIntrinsicWidth() + SWITCH_TOUCH_EXTENSION &&
				y >= m_switchY - SWITCH_TOUCH_EXTENSION && y < m_switchY + m_switchOn.getIntrinsicHeight() + SWITCH_TOUCH_EXTENSION) {
				
				pressedArea = true;
			}
			
			
			if (pressedArea && eventType == MotionEvent.ACTION_DOWN) {
				m_pressing = true;
				return true;
			}
			else if (m_pressing && eventType == MotionEvent.ACTION_MOVE) {
				// Keeps move events while pressed so they are not passed on, even outside the hit
				// area.
				return true;
			}
			else if (m_pressing && eventType == MotionEvent.ACTION_UP) {
				// The state toggles and reports 1 for on or 0 for off only when the release is
				// inside the hit area; releasing elsewhere cancels.
				m_pressing = false;
				if (pressedArea) {
					m_on = !m_on;
					triggerCallback(m_on ? 1 : 0);
				}
				return true;
			}
			
			return false;
		}
		
		@Override
		public void differentWidgetTouched(GNSWidget other, int eventType) {
			if (eventType == MotionEvent.ACTION_UP) m_pressing = false;
		}
		
		@Override
		public void postWidthChangedCalculations() {
			// Right-aligns the switch two paddings in from the row's right edge.
			m_switchX = m_x + m_width - (ROUND_RECT_PADDING << 1) - m_switchOn.getIntrinsicWidth();
		}
	}
	
	///// mod options selector picker class

	public static class GNSSelector extends GNSButton {
		
		/**
		 * Parallel vectors: the display text at index i pairs with its native id at the same
		 * index, and both stay sorted by text.
		 */
		private Vector<String> m_options = new Vector<String>();
		private Vector<Integer> m_nativeIds = new Vector<Integer>();
		private int m_selectedOption = 0;
		
		private boolean m_listOpen = false;
		
		private boolean m_selectorHasScroll = false;
		/**
		 * Scroll state of the open list: full content height, current offset in pixels from the
		 * first option, and the press origin used to tell a tap from a drag.
		 */
		private int m_selectorFullHeight = 1;
		private int m_selectorScrollOffset = 0;
		private Rect m_selectorRect = new Rect();
		private int m_pressedOption = -1;
		private boolean m_selectorPressed = false;
		private boolean m_selectorScrolling = false;
		private int m_selectorPressedX = -1;
		private int m_selectorPressedY = -1;
		
		public GNSSelector(String label, int y, int id) {
			super(label, y, id);
		}
		
		/**
		 * Selects the first option with matching text; no match leaves the selection alone.
		 */
		public void setSelectedOption(String option) {
			for (int i = 0; i < m_options.size(); i++) {
				if (m_options.elementAt(i).equals(option)) {
					setSelectedOption(i);
					break;
				}
			}
		}
		
		public void setSelectedOption(int option) {
			m_selectedOption = option;
		}
		
		/**
		 * Maps a native option id to its sorted list index; the Integer is unboxed for the
		 * comparison.
		 */
		public void nativeSetSelectedOption(int option) {
			for (int i = 0; i < m_nativeIds.size(); i++) {
				if (m_nativeIds.elementAt(i) == option) {
					setSelectedOption(i);
					break;
				}
			}
		}
		
		/**
		 * Returns the literal text "null" when the selection index is past the end of the list.
		 */
		public String getSelectedOptionText() {
			return (m_options.size() <= m_selectedOption ? "null" : m_options.elementAt( m_selectedOption ));
		}
		
		/**
		 * Inserts in ascending compareTo order and ignores text already present, keeping its first
		 * native id. For example adding "Medium" to [Easy, Hard] inserts it at index 1 with its
		 * id.
		 */
		public void addOption(int nativeId, String option) {
			
			for (int i = 0; i < m_options.size(); i++) {
				if (m_options.elementAt(i).equals(option)) return;
				else if (m_options.elementAt(i).compareTo( option ) > 0) {
					m_options.insertElementAt(option, i);
					m_nativeIds.insertElementAt(new Integer(nativeId), i);
					return;
				}
			}
			m_options.addElement(option);
			m_nativeIds.addElement(new Integer(nativeId));
		}
		
		private void openSelectionDialog() {
			m_listOpen = true;
			
			//position selector vertical rect
			int selectorHeight = Math.min( (m_buttonRect.bottom - m_buttonRect.top) * m_options.size(), (m_buttonRect.bottom - m_buttonRect.top) * 55 / 10 );
			// The list is kept within the visible settings area, from the main view's scroll
			// offset down by the settings view height.
			final int mnvScroll = GlobalNav.instance.m_mainView.m_scrollOffset;
			final int idealTop = mnvScroll;
			final int idealBottom = idealTop + GlobalNav.instance.m_mainView.calculateSettingsViewHeight();
			final int center = m_buttonRect.top + ((m_buttonRect.bottom - m_buttonRect.top) >> 1);
			// The list height is the option count times the button height, capped at five and a
			// half rows, and centred on the button: rows of 40 with 8 options give min(320, 220) =
			// 220.
			m_selectorRect.top = center - (selectorHeight >> 1);
			m_selectorRect.bottom = m_selectorRect.top + selectorHeight;
			m_selectorRect.left = m_buttonRect.left;
			m_selectorRect.right = m_buttonRect.right;
			
			// Shifts the list down or up, keeping its height, if it would cross the visible top or
			// bottom.
			if (m_selectorRect.top < idealTop) {
				//off edge, bring back
				m_selectorRect.top = idealTop;
				m_selectorRect.bottom = m_selectorRect.top + selectorHeight;
			}
			else if (m_selectorRect.bottom > idealBottom) {
				//off edge, bring back
				m_selectorRect.bottom = idealBottom;
				m_selectorRect.top = m_selectorRect.bottom - selectorHeight;
			}
			
			//determine selector operation (on some selectors use a scrollbar)
			m_selectorHasScroll = (m_options.size() > 5 ? true : false);
			// More than five options enables scrolling over the full content height; the initial
			// offset puts the selection in the fifth visible row.
			if (m_selectorHasScroll) {
				m_selectorFullHeight = (m_buttonRect.bottom - m_buttonRect.top) * m_options.size();
				if (m_selectedOption > 4) {
					// For example rows of 40, 8 options and a 220 list: selection 6 gives offset
					// 80, within the limit of 320 - 220 = 100; selection 7 gives 120, clamped to
					// 99.
					m_selectorScrollOffset = (m_buttonRect.bottom - m_buttonRect.top) * (m_selectedOption - 4);
					if (m_selectorScrollOffset >= m_selectorFullHeight - (m_selectorRect.bottom - m_selectorRect.top)) {
						m_selectorScrollOffset = m_selectorFullHeight - (m_selectorRect.bottom - m_selectorRect.top) - 1;
					}
				}
				else {
					m_selectorScrollOffset = 0;
				}
			}
			
			//now show the selector dialog
			m_pressedOption = -1;
			m_selectorPressed = false;
			m_selectorScrolling = false;
			// Grabbing focus makes the collection send this selector every touch and paint it on
			// top while the list is open.
			m_touchFocusGrabbed = true;
		}
		
		/**
		 * Closes the list and, when asked, reports the selected option's native id rather than its
		 * list index.
		 */
		private void closeSelectionDialog(boolean doCallback) {
		
			m_listOpen = false;
			if (doCallback) {
				triggerCallback(m_nativeIds.elementAt( m_selectedOption ));
			}
			m_touchFocusGrabbed = false;
			
		}
		
		private void handleSelectorScroll(int y) {
			
			if (m_selectorHasScroll) {
				// Dragging up raises the offset; the result is clamped between 0 and the full
				// height minus the visible height, less one.
				m_selectorScrollOffset += m_selectorPressedY - y;
				m_selectorPressedY = y;
				if (m_selectorScrollOffset < 0) m_selectorScrollOffset = 0;
				else if (m_selectorScrollOffset >= m_selectorFullHeight - (m_selectorRect.bottom - m_selectorRect.top)) {
					m_selectorScrollOffset = m_selectorFullHeight - (m_selectorRect.bottom - m_selectorRect.top) - 1;
				}
			}
		}
		
		@Override
		public void paint(Canvas g) {
			
			drawStandardLabel(g);
			
			if (m_listOpen) {
				//paint selector dialog menu
				g.save();
				
				// Clipped so partially scrolled rows do not draw outside the list.
				g.clipRect(m_selectorRect);
				//paint each option, the correct portion with scrolling
				int optionHeight = m_buttonRect.bottom - m_buttonRect.top;
				// Only rows that can be visible are drawn: offset 80 with rows of 40 gives first
				// row 2, and up to six more since five and a half visible rows can touch seven.
				int startOption = m_selectorScrollOffset / optionHeight;
				int endOption = Math.min(m_options.size() - 1, startOption + 6);
				// Row i is drawn at its unscrolled position shifted up by the offset.
				int startY = (m_selectorRect.top - m_selectorScrollOffset);
				int x1 = m_selectorRect.left;
				int width = m_selectorRect.right - m_selectorRect.left;
				final Paint labelPaint = instance.m_buttonLabelPaint;
				int y1;
				
				for (int i = startOption; i <= endOption; i++) {
					y1 = startY + (i * optionHeight);
					GluUtil.drawGradientRect(g, (i == m_pressedOption ? SELECTOR_GRADIENT_SELECTED : SELECTOR_GRADIENT_NORMAL), true, x1, y1, x1 + width, y1+optionHeight);
					g.drawText(m_options.elementAt(i), x1 + (width >> 1), y1 + (optionHeight >> 1) + (labelPaint.getTextSize() / 2), labelPaint);
				}
				
				g.restore();
				
				// The outline is drawn after restore so the clip does not cut it, grown by half
				// the radius on each side.
				sm_tmpRectF.top = m_selectorRect.top - ((float)SELECTOR_ROUND_RECT_RADIUS / 2);
				sm_tmpRectF.left = m_selectorRect.left - ((float)SELECTOR_ROUND_RECT_RADIUS / 2);
				sm_tmpRectF.bottom = m_selectorRect.bottom + ((float)SELECTOR_ROUND_RECT_RADIUS / 2);
				sm_tmpRectF.right = m_selectorRect.right + ((float)SELECTOR_ROUND_RECT_RADIUS / 2);
				g.drawRoundRect(sm_tmpRectF, SELECTOR_ROUND_RECT_RADIUS, SELECTOR_ROUND_RECT_RADIUS, instance.m_selectorRoundRectPaint);
			}
			else {
				//paint button w/ currently selected text
				doPaint( g, m_options.elementAt( m_selectedOption ) );
			}
		}
		
		@Override
		public boolean handleTouch(int eventType, int x, int y) {
			
			// While open, every event is consumed so no other widget reacts.
			if (m_listOpen) {
				
				boolean inBounds = GluUtil.isInRect( m_selectorRect, x, y );
				int pressedOption = -1;
				if (inBounds) {
					// Maps y to an option through the scroll offset: top 100, offset 80, rows of
					// 40 and y = 130 give (130 - 100 + 80) / 40 = 2.
					pressedOption = ((y - m_selectorRect.top + m_selectorScrollOffset) / (m_buttonRect.bottom - m_buttonRect.top));
					if (pressedOption < 0) pressedOption = 0;
					else if (pressedOption >= m_options.size()) pressedOption = m_options.size() - 1;
				}
				
				if (eventType == MotionEvent.ACTION_DOWN) {
					if (!inBounds) {
						// A press outside the list closes it without reporting a change.
						closeSelectionDialog(false);
					}
					else {
						m_selectorPressed = true;
						m_selectorPressedX = x;
						m_selectorPressedY = y;
						m_pressedOption = pressedOption;
					}
				}
				else if (m_selectorPressed && eventType == MotionEvent.ACTION_MOVE) {
					if (m_selectorScrolling) {
						handleSelectorScroll( y );
					}
					else {
						// Moving at least SELECTOR_SCROLL_THRESHOLD vertically turns the press
						// into a scroll and clears the highlighted row.
						if (Math.abs(y - m_selectorPressedY) >= SELECTOR_SCROLL_THRESHOLD) {
							m_selectorScrolling = true;
							m_pressedOption = -1;
							handleSelectorScroll( y );							
						}
					}
				}
				else if (m_selectorPressed && eventType == MotionEvent.ACTION_UP) {
					if (m_selectorScrolling) {
						handleSelectorScroll( y );
						m_selectorScrolling = false;
					}
					else {
						// A release counts as a choice only when it never started scrolling and
						// stayed within the threshold in both axes; otherwise the list stays open.
						if (Math.abs(y - m_selectorPressedY) < SELECTOR_SCROLL_THRESHOLD && Math.abs(x - m_selectorPressedX) < SELECTOR_SCROLL_THRESHOLD) {
							setSelectedOption(m_pressedOption);
							closeSelectionDialog(true);
						}
					}
					m_selectorPressed = false;
				}
				return true; //cannot pass to another widget while open
			}
			else {
				//normal selector button
				final boolean inBounds = GluUtil.isInRect( m_buttonRect, x, y );
				boolean ret = false;
				
				if (eventType == MotionEvent.ACTION_DOWN && inBounds == true) {
					m_selected = true;
					ret = true;
				}
				else if (eventType == MotionEvent.ACTION_MOVE && m_selected) {
					ret = true;
				}
				else if (eventType == MotionEvent.ACTION_UP) {
					if (inBounds && m_selected) {
						m_dialogActiveButton = this;
						// The same press-and-release rule as GNSButton, but the release opens the
						// option list instead of a modal prompt.
						openSelectionDialog();
					}
					m_selected = false;
					ret = true;
				}
				else if (m_selected) {
					ret = true; //cannot pass event through.
				}
				
				return ret;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	///// static prompt callbacks
	///////////////////////////////////////////////////////////////////////////

	public static void buttonPromptCallback(int selected) {
		Debug.log("buttonPromptCallback: " + selected);
		// Fires the active button's callback with 0 only when the dialog reports -1; in all cases
		// the active button is cleared and the dialog closed.
		if (selected == -1) {
			GNSWidgetCollection.GNSButton.m_dialogActiveButton.triggerCallback(0);
		}
		GNSWidgetCollection.GNSButton.m_dialogActiveButton = null;
		GlobalNavActivity.instance.handlerCloseModalDialog();
	}
}
