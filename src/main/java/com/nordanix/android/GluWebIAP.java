/*
 * Shows a modal payment-choice dialog with the item's name, price and description above two
 * touchable service buttons. A tap on a button rewrites the paymentVendorId parameter of m_url and
 * loads the result in the shared GluWebView. init builds the vertical layout and must run before
 * showPaymentSelectionDialog: the IAPTextView gets the top share of the height and a
 * PaymentServiceViewGroup gets the rest. The group places, draws and routes touches for its two
 * PaymentServiceView children itself. Sizes flow through the outer fields DIALOG_PARAMS and
 * m_psvViewHeight and the static scaled constants, which the nested views read during drawing and
 * hit testing.
 */
package com.nordanix.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * The constructor uses GameLet.instance as the dialog's context and stores the new object in the
 * static instance field.
 */
public class GluWebIAP extends Dialog
{
	
	// Appearance/Size constants
	public static final int     GLU_COLOR                                         =  0xFFF6AF22;
	/**
	 * The alpha byte is zero, so the master layout is fully transparent and only the gradients
	 * painted by the child views show.
	 */
	public static final int     VIEW_COLOR                                        =  0x00FFFFFF;  
	private static final int    g1_TITLE_PRICE_MAX_FONT_SIZE                      =  32;
	private static final int    g1_DESCRIPTION_MAX_FONT_SIZE                      =  18;
	private static final int    g1_IAP_TEXT_VIEW_PADDING                          =  10;  
	private static final int    g1_PADDING                                        =  4;
	/**
	 * These start at the unscaled base values and are overwritten by scaleLayoutConstants on every
	 * construction; being static, the latest dialog's scaling applies to every reader.
	 */
	public  static int          TITLE_PRICE_MAX_FONT_SIZE                         =  g1_TITLE_PRICE_MAX_FONT_SIZE; // pixels
	public  static int          DESCRIPTION_MAX_FONT_SIZE                         =  g1_DESCRIPTION_MAX_FONT_SIZE; // pixels
	public  static int    IAP_TEXT_VIEW_PADDING                             =  g1_IAP_TEXT_VIEW_PADDING; // pixels
	public  static int          PADDING                                           =  g1_PADDING;
	/**
	 * Share of the dialog height given to the text area, both in init and in getITVHeight; a
	 * 420-pixel dialog gives a 210-pixel text area.
	 */
	private static final int    TEXT_AREA_PERCENTAGE                              =  50;
	
	// Payment Service ID Constants
	public static final int     SERVICE_COUNT                                     =  2;
	
	/**
	 * These IDs are the values written into the paymentVendorId parameter by serviceEvent.
	 */
	private static final int    SERVICE_PAYPAL                                    =  1;
	private static final int    SERVICE_GOOGLE_CHECKOUT                           =  2;
	
	// Preloading
	public static GluWebIAP instance = null;
	
	// Gradients
	public static final int[]   FULL_BACKGROUND_GRADIENT                          =  { 0xFF7DC7ED, 0xFF3488C2 };
	  
	// Fields
	public FrameLayout.LayoutParams    DIALOG_PARAMS                                     =  null;
	public LinearLayout         m_layout                                          =  null;
	public PaymentServiceView   m_googleCheckoutView                              =  null;
	public PaymentServiceView   m_paypalView                                      =  null;
	public PaymentServiceViewGroup m_psvGroup                                     =  null;
	public IAPTextView          m_textArea                                        =  null;
	/**
	 * Height of one service cell, recomputed by createOrRecalculateServiceViews and read during
	 * drawing and touch routing.
	 */
	public int                  m_psvViewHeight                                   =  1;
	public Paint                m_dialogEdgePaint                                 =  null;
	public String               m_url                                             =  null;
	public String               m_itemName                                        =  null;
	public String               m_itemDescription                                 =  null;
	public String               m_itemPrice                                       =  null;
	/**
	 * Countdown shared by both service views: set to 2 on show, and each service-view draw lowers
	 * it by one. At 2 the layout is recomputed, and buttons are drawn only once it reaches 0.
	 */
	public int                  recalculateLayout                                 =  0;

	// Constructor
	public GluWebIAP()
	{
		super(GameLet.instance);
		
		m_dialogEdgePaint = new Paint();
		m_dialogEdgePaint.setAntiAlias(false);
		m_dialogEdgePaint.setColor(0xFFFFFFFF);
		m_dialogEdgePaint.setStrokeWidth(1);
		
		// Scaling runs before IAPTextView is created, because its paints read the scaled font
		// sizes at construction.
		scaleLayoutConstants();
		
		instance = this; // Allows static access
	}
	
	// Screen density scaling
	private void scaleLayoutConstants()
	{
		TITLE_PRICE_MAX_FONT_SIZE = GluUtil.scaleRelativeToG1(g1_TITLE_PRICE_MAX_FONT_SIZE);
		DESCRIPTION_MAX_FONT_SIZE = GluUtil.scaleRelativeToG1(g1_DESCRIPTION_MAX_FONT_SIZE);
		IAP_TEXT_VIEW_PADDING     = GluUtil.scaleRelativeToG1(g1_IAP_TEXT_VIEW_PADDING);
		PADDING                   = GluUtil.scaleRelativeToG1(g1_PADDING);
	}
	
	// Layout calculations
	public int getDialogWidth()                            {  return DIALOG_PARAMS.width;  }
	/**
	 * DIALOG_PARAMS is assigned only in init, so these size getters depend on init having run.
	 */
	public int getDialogHeight()                           {  return DIALOG_PARAMS.height; } 
	
	public int getPSVViewHeight()                          {  return m_psvViewHeight;  }
	/**
	 * In landscape the two service cells sit side by side, so each gets half the width; a
	 * 420-pixel dialog gives 210.
	 */
	public int getPSVViewWidth()                           {  return GluUtil.isPortraitMode()?getDialogWidth():getDialogWidth()>>1;  }
	
	// Service view layout
	public void createOrRecalculateServiceViews()
	{
		m_textArea.invalidate(); // No automatic layout, so we have to do this for it
		// Since its layout does not depend on outside stuff, this is OK,
		// and since the parameters of this group depend on the text area's size,
		// there is no other way to do it. To avoid  problems, this call must
		// precede it.
		
		int psvGroupHeight = getDialogHeight()-m_textArea.getHeight();
		// Portrait stacks the cells, so each gets half the group height. In landscape
		// SERVICE_COUNT/2 is 1, so each cell is the full group height. Example: dialog 420 tall
		// with a 210-pixel text area gives 210 for the group and 105 per portrait cell.
		m_psvViewHeight = GluUtil.isPortraitMode()?(psvGroupHeight/SERVICE_COUNT):(psvGroupHeight/(SERVICE_COUNT/2));
		
		// Only the first call builds the group. Later calls just update m_psvViewHeight and
		// re-layout, which the group reads when drawing.
		if (m_psvGroup == null)
		{
			m_psvGroup = new PaymentServiceViewGroup(GameLet.instance);
						
			int viewW = getPSVViewWidth(), viewH = getPSVViewHeight(); 
			
			if (m_googleCheckoutView == null) m_googleCheckoutView = new PaymentServiceView(SERVICE_GOOGLE_CHECKOUT,
																							R.drawable.google_checkout);
			else m_psvGroup.removeView(m_googleCheckoutView);
			// Insertion order fixes the child index: Google Checkout is child 0 and PayPal child
			// 1. dispatchDraw and touch routing place cells by that index.
			m_psvGroup.addView(m_googleCheckoutView, viewW, viewH);
			
			if (m_paypalView == null) m_paypalView         = new PaymentServiceView(SERVICE_PAYPAL,
																							R.drawable.paypal_up,
																							R.drawable.paypal_down);
			else m_psvGroup.removeView(m_paypalView);
			m_psvGroup.addView(m_paypalView, viewW, viewH);
			
			// Added after the text area, so the vertical layout puts the service group below it
			// with the remaining height.
			m_layout.addView(m_psvGroup, getDialogWidth(), psvGroupHeight);
		}
		else
		{
			m_psvGroup.setVisibility(View.VISIBLE);
			m_psvGroup.forceLayout();
		}
	}
	
	/**
	 * Must run before showPaymentSelectionDialog, which dereferences m_textArea that is created
	 * only here.
	 */
	public void init()
	{
		Debug.log("~~ GluWebIAP.init()");
		int intendedWidth, intendedHeight;
		if (GluUtil.isPortraitMode())
		{
			intendedWidth = 260;
			intendedHeight = 420;
		}
		else
		{
			intendedWidth = 420;
			intendedHeight = 260;
		}
		// Each axis takes the smaller of the scaled intended size and the screen minus 30. A
		// scaled width of 520 on a 480-pixel screen becomes 450.
		intendedWidth = Math.min(GluUtil.scaleRelativeToG1(intendedWidth), GluUtil.getScreenWidth()-30);
		intendedHeight= Math.min(GluUtil.scaleRelativeToG1(intendedHeight), GluUtil.getScreenHeight()-30);
		DIALOG_PARAMS = new FrameLayout.LayoutParams(intendedWidth, intendedHeight);
		// Android requires window features to be requested before content is added, so this must
		// precede addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // No title bar
		
		// Master Linear Layout
		m_layout = new LinearLayout(GameLet.instance);
		m_layout.setOrientation(LinearLayout.VERTICAL);
		m_layout.setBackgroundColor(VIEW_COLOR);
		
		// Text area (item name, price, description)
		m_textArea = new IAPTextView(getContext());
		// Height is dialog height × 50 / 100, the same value getITVHeight computes, so the wrap
		// budget matches the real view.
		m_layout.addView(m_textArea, getDialogWidth(), getDialogHeight()*TEXT_AREA_PERCENTAGE/100);
		
		// Add services
		createOrRecalculateServiceViews();		
		
		addContentView(m_layout, DIALOG_PARAMS);
	}
	
	/**
	 * Copies m_itemPrice, m_itemName and m_itemDescription into the text view, then shows the
	 * dialog if init has built the layout.
	 */
	public void showPaymentSelectionDialog()
	{
		// Take data given, pass it to our text view and show dialog for payment service
		// selection.
		//    $24.99
		// Level 2 Scroll
		//       -- - -- -
		// Please select
		// your payment
		//      service.
		
		m_textArea.setItemPriceString("$"+GluUtil.safeString(m_itemPrice));
		m_textArea.setItemNameString(GluUtil.safeString(m_itemName));
		
		String description = "";
		// When GluUtil.safeStringNullCheck returns false for the description, it goes on its own
		// line ahead of the localized service prompt. Otherwise only the prompt is shown.
		if (!GluUtil.safeStringNullCheck(m_itemDescription)) description += (GluUtil.safeString(m_itemDescription)+"\n");
		description += GluUtil.getString(R.string.IDS_IAP_MULTIPLE_SERVICES);
		m_textArea.setItemDescriptionString(description);
		
		if (m_layout != null)
		{
			// Makes the next service-view draws recompute the group layout against the text area's
			// real height before any button is drawn.
			recalculateLayout = 2;
			
			show();
		}
	}
	
	@Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Debug.log("~~ GluWebIAP.onCreate()");
   }

	
	// --------------------------------- EVENTS ----------------------------------
	private void serviceEvent(int serviceID)
	{
		// Closes the dialog before switching to the web view; m_url must be set, since it is
		// copied with new String.
		Debug.log("~~serviceEvent("+serviceID+")");
		dismiss();
		
		String tmpURL = new String(m_url);
		final String paymentID = "paymentVendorId=";
		// Only the first occurrence is rewritten, and exactly one character after it is replaced.
		// For example, "a?paymentVendorId=0&b=1" with ID 2 becomes "a?paymentVendorId=2&b=1".
		// Without the parameter the URL loads unchanged.
		final int idx = tmpURL.indexOf(paymentID);
		if (idx != -1)
		{
			// Replace the single character following the parameter name with the service ID
			tmpURL = tmpURL.substring(0, idx+paymentID.length()) + serviceID + tmpURL.substring(idx+paymentID.length()+1);
		}
		Debug.log("Launching: "+tmpURL);
		// The URL is loaded into the shared GluWebView before GameLet.openWebView is asked to
		// display it.
		GluWebView.instance.loadUrl(tmpURL);
		GameLet.instance.openWebView();
	}
	
	public void dismissDialog()
	{
		dismiss();
	}
	
                                    
	// ----------------------------------- SUBCLASS DEFINITIONS ----------------------------------
	private class IAPTextView extends View
   {
		
		
		/**
		 * Per-instance copy of the gradient, because onDraw overwrites its second color.
		 */
		public    int[] TTV_GRADIENT         = { FULL_BACKGROUND_GRADIENT[0], FULL_BACKGROUND_GRADIENT[1] };
		private String  m_itemNameTV         = null;
		private String  m_itemPriceTV        = null;
		/**
		 * Description after wrapping, one string per drawn line.
		 */
		private Vector<String> m_itemDescriptionTV = null;
		private Paint   m_namePaint          = null;
		private Paint   m_pricePaint         = null;
		private Paint   m_descriptionPaint   = null;
			
		public IAPTextView(Context context)
		{
			super(context);
			
			// All three paints are centered, so the x passed to drawText is the horizontal middle
			// of the text.
			m_namePaint = new Paint();
			m_namePaint.setAntiAlias(true);
			m_namePaint.setFilterBitmap(true);
			m_namePaint.setTextSize(TITLE_PRICE_MAX_FONT_SIZE);
			m_namePaint.setColor(0xFF000000);
			m_namePaint.setTextAlign(Paint.Align.CENTER);
			m_namePaint.setFakeBoldText(true);
			
			m_pricePaint = new Paint();
			m_pricePaint.setAntiAlias(true);
			m_pricePaint.setFilterBitmap(true);
			m_pricePaint.setTextSize(TITLE_PRICE_MAX_FONT_SIZE);	
			m_pricePaint.setColor(0xFF000000);
			m_pricePaint.setTextAlign(Paint.Align.CENTER);
			m_pricePaint.setFakeBoldText(true);
			
			m_descriptionPaint = new Paint();
			m_descriptionPaint.setAntiAlias(true);
			m_descriptionPaint.setFilterBitmap(true);
			m_descriptionPaint.setTextSize(GluWebIAP.DESCRIPTION_MAX_FONT_SIZE);	
			m_descriptionPaint.setColor(0xFF000000);
			m_descriptionPaint.setTextAlign(Paint.Align.CENTER);
			m_descriptionPaint.setFakeBoldText(true);
		}
		
		private int getITVWidth()  {  return GluWebIAP.this.getDialogWidth();  }
		private int getITVHeight() {  return GluWebIAP.this.getDialogHeight()*TEXT_AREA_PERCENTAGE/100;  }
		
		public void setItemPriceString(String txt) { m_itemPriceTV = new String(txt); } // no wrap necessary
		
		public void setItemNameString(String txt)  
		{ 			
			m_itemNameTV = txt; 
			
			// Scale
			m_namePaint.setTextSize(TITLE_PRICE_MAX_FONT_SIZE);
			// The size is reset to the maximum first, so scalePaintToFitText starts from the same
			// size on every call. The fit width is the view width minus padding on both sides;
			// with 260 and 10 that is 240.
			GluUtil.scalePaintToFitText(txt, m_namePaint, getITVWidth()-(IAP_TEXT_VIEW_PADDING<<1));
			
			// No wrap
		}
		
		/**
		 * Wrapping is limited to the view width minus padding and to a height budget. The budget
		 * is the view height minus two paddings, the name size and twice the price size. With 210,
		 * 10, 32 and 32 that leaves 94 pixels.
		 */
		public void setItemDescriptionString(String txt) 
		{  
			// Scale
			m_descriptionPaint.setTextSize(DESCRIPTION_MAX_FONT_SIZE);
			
			// Wrap to fit in box
			m_itemDescriptionTV = GluUtil.wrapText(txt, getITVWidth()-(IAP_TEXT_VIEW_PADDING<<1), 
					                                                    m_descriptionPaint, 
					                                                    getITVHeight()-(int)((IAP_TEXT_VIEW_PADDING<<1)+
					                                                    		                m_namePaint.getTextSize()+
					                                                    		                 m_pricePaint.getTextSize()+ // extra space for price
					                                                    		                 m_pricePaint.getTextSize())); // tends to be behind/below text
		}
		
		// Callback
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Find gradient
			TTV_GRADIENT[1] = GluUtil.findMedianColor(getHeight()-1, 0, GluWebIAP.this.getDialogHeight()-1, 
	                FULL_BACKGROUND_GRADIENT[0], FULL_BACKGROUND_GRADIENT[1]);
		
			// Background
			GluUtil.drawGradientRect(canvas, TTV_GRADIENT, true, 0, 0, getWidth(), getHeight());
					
			// Text
			if (    m_itemPriceTV == null 
				|| m_itemNameTV == null 
				|| m_itemDescriptionTV == null )
			{
				// Text and edges are drawn only when all three strings are set; this branch also
				// skips scheduling the 5-second redraw.
				Debug.log("Warning: Necessary text is null.");
				Debug.log("Price: " + GluUtil.safeString(m_itemPriceTV));
				Debug.log("Name: " + GluUtil.safeString(m_itemNameTV));
				Debug.log("Desc: " + (m_itemDescriptionTV==null?"null":"not null"));
			}
			else
			{
				// Example with height 210, padding 10, sizes 32/32/18 and three description lines:
				// extraVerticalSpace is 210 − (20+32+32+32+54) = 40. The name baseline falls at
				// 62, the price at 110, and description lines at 144, 162 and 180.
				int namePaintHeight = (int)m_namePaint.getTextSize(),
					pricePaintHeight = (int)m_pricePaint.getTextSize(),
				descriptionPaintHeight = (int)m_descriptionPaint.getTextSize(),
				spaceBetweenText = pricePaintHeight>>1,
				    // Offset the name and description to create appearance of space around price.
				extraVerticalSpace = getHeight() - (2*IAP_TEXT_VIEW_PADDING + 
						                                   namePaintHeight + 
						                                  pricePaintHeight +
						                                  pricePaintHeight + // description centers behind price
						                        m_itemDescriptionTV.size()*descriptionPaintHeight);
				// Content starts below the top padding plus half the spare height, which centers
				// the block vertically.
				int x = getITVWidth()>>1, 
					y = IAP_TEXT_VIEW_PADDING + (extraVerticalSpace>>1);
							
				// Name
				y += namePaintHeight;
				canvas.drawText(m_itemNameTV, x, y, m_namePaint);
				
				// Price
				y+= spaceBetweenText + pricePaintHeight;
				canvas.drawText(m_itemPriceTV, x, y, m_pricePaint);
				
				// Description
				y+= spaceBetweenText+descriptionPaintHeight;
				for (int i = 0; i < m_itemDescriptionTV.size(); y+=descriptionPaintHeight, ++i)
				{
					canvas.drawText(	m_itemDescriptionTV.elementAt(i), 
						                    x, 
						                    y, m_descriptionPaint);
				}
						
				// Edges
				GluUtil.drawRoundEdge(canvas, m_dialogEdgePaint, 0, 0, GluUtil.ANCHOR_TOP | GluUtil.ANCHOR_LEFT);
				// The top corners are drawn here; the service group draws the bottom corners, so
				// together they outline the dialog.
				GluUtil.drawRoundEdge(canvas, m_dialogEdgePaint, getWidth()-1, 0, GluUtil.ANCHOR_TOP | GluUtil.ANCHOR_RIGHT);
				
				// Schedule next draw
				postInvalidateDelayed(5000); // 5 second draws
			}
		}
   }
	
	/**
	 * A button cell that draws its drawable centered in a cell of getPSVViewWidth ×
	 * getPSVViewHeight and reacts to taps inside the drawable's box.
	 */
	public class PaymentServiceView extends View
	{
		public Drawable m_checkoutButton     =  null;
		public Drawable m_checkoutButtonDown =  null;
		
		public boolean  m_selected           =  false;
		
		public int      m_serviceID          =  0;
		
		
		public PaymentServiceView(int serviceID, int checkoutResourceId)
		{
			super(GameLet.instance);
			
			// -1 marks the absence of a pressed image; init then leaves m_checkoutButtonDown null,
			// and onDraw dims the normal image instead.
			init(serviceID, checkoutResourceId, -1);
		}
		
		public PaymentServiceView(int serviceID, int checkoutResourceId, int checkoutDownResourceId)
		{
			super(GameLet.instance);
			
			init(serviceID, checkoutResourceId, checkoutDownResourceId);
		}
		
		private void init(int serviceID, int checkoutResourceId, int checkoutDownResourceId)
		{
			m_serviceID = serviceID;
			m_checkoutButton = GluUtil.getDrawable(checkoutResourceId);
			if (checkoutDownResourceId != -1) m_checkoutButtonDown = GluUtil.getDrawable(checkoutDownResourceId);
		}
		
		public int getImageWidth()
		{
			// In landscape the width is capped at half the dialog width, so a button fits its
			// half-width cell.
			return GluUtil.isPortraitMode()?m_checkoutButton.getIntrinsicWidth()
			                               :Math.min(m_checkoutButton.getIntrinsicWidth(), GluWebIAP.this.getDialogWidth()>>1);
		}
		
		public int getImageHeight()
		{
			// The landscape height keeps the aspect ratio of the capped width. A 300×100 image in
			// a 420-pixel dialog becomes 210 wide and min(100, 100·210/300) = 70 high.
			return GluUtil.isPortraitMode()?m_checkoutButton.getIntrinsicHeight()
			                               :Math.min(m_checkoutButton.getIntrinsicHeight(),
			                            		           (m_checkoutButton.getIntrinsicHeight()*getImageWidth())/m_checkoutButton.getIntrinsicWidth());
		}
		
		public int getButtonStartX()
		{
			// Centers the image in its cell; the result is negative when the image is larger than
			// the cell.
			return (GluWebIAP.this.getPSVViewWidth()-getImageWidth())>>1;
		}
		
		public int getButtonStartY()
		{
			return (GluWebIAP.this.getPSVViewHeight()-getImageHeight())>>1;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Forward event.
			int x = (int)event.getX();
			int y = (int)event.getY();
			// The hit box uses the same corners onDraw passes to setBounds, and the strict < tests
			// exclude the last row and column.
			final int x1 = getButtonStartX(), x2 = getImageWidth()+x1-1;
			final int y1 = getButtonStartY(), y2 = getImageHeight()+y1-1;
						
			// Check for touches.
			switch (event.getAction())
			{
			   case MotionEvent.ACTION_DOWN:
			      // A press counts only if it starts inside the image.
			      if (x >= x1 && x < x2 && y >= y1 && y < y2) m_selected = true; break;
			      
			   case MotionEvent.ACTION_UP:
			   	// The service fires only when both press and release fall inside the image.
			   	if (    m_selected
			      	&&   x >= x1 && x < x2 
			      	&&   y >= y1 && y < y2)
		         {
			   		// PayPal taps are ignored while Settings.PAYPAL_ENABLED is true; Google
			   		// Checkout always fires.
			   		if (m_serviceID != SERVICE_PAYPAL || !Settings.PAYPAL_ENABLED) 
			   		{
			   			serviceEvent(m_serviceID);
			   		}
		         }	         
			   	// Every release clears the pressed state, whether or not it landed inside.
			   	m_selected = false;
			   	break;
			    	
			   default: break;
			}

			return true;
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			// During the countdown, nothing is drawn; the view only requests another draw so the
			// counter keeps moving.
			if (recalculateLayout > 0)
			{
				if (recalculateLayout == 2)
				{
					// Runs once the text area has been measured, so the cell height uses its real
					// height.
					createOrRecalculateServiceViews();
				}
				
				invalidate();
				--recalculateLayout;
			}
			else
			{
				final int x1 = getButtonStartX(), x2 = getImageWidth()+x1-1;
				final int y1 = getButtonStartY(), y2 = getImageHeight()+y1-1;
				
				// Uses the pressed image only when the view is selected and one was supplied.
				Drawable toDrawOn = m_selected && m_checkoutButtonDown != null?m_checkoutButtonDown:m_checkoutButton;
				toDrawOn.setBounds(x1,y1,x2,y2);
				toDrawOn.draw(canvas);
				
				// Without a pressed image, a translucent gray layer clipped to the button shows
				// the press.
				if (m_selected && m_checkoutButtonDown == null) // No separate picture for pressed
				{
					canvas.save();
					canvas.clipRect(x1, y1, x2, y2);
					canvas.drawARGB(0x60, 0x80, 0x80, 0x80);
					canvas.restore();
				}
				
				// Redraws every 100 ms so the pressed state appears without an explicit invalidate
				// from touch handling.
				postInvalidateDelayed(100);
			}
		}
		
	}
	
	/**
	 * onLayout is empty, so children are never laid out by the framework; dispatchDraw and
	 * onTouchEvent compute cell positions from the child index.
	 */
	public class PaymentServiceViewGroup extends ViewGroup
	{
		// Listener tracking
		private int m_nthSubviewPressed = -1;
	   
		/**
		 * Per-instance copy, because dispatchDraw overwrites its first color.
		 */
		public int[] PSVG_GRADIENT = { FULL_BACKGROUND_GRADIENT[0], FULL_BACKGROUND_GRADIENT[1] };

		
		public PaymentServiceViewGroup(Context context)
		{
			super(context);
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			Debug.log("~~onDraw (viewgroup)");
			postInvalidateDelayed(15);
		}
		
		
		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// Children are positioned in dispatchDraw
		}
		
		/**
		 * Portrait gives y / cell height. Landscape gives row × 2 + column; with 210×130 cells, a
		 * touch at (250, 40) is 0·2 + 1 = 1, the PayPal view. Callers reject results outside
		 * 0..count−1.
		 */
		private int getViewNumFromPointerCoords(int x, int y)
		{
			int nth = -1;
			if (GluUtil.isPortraitMode())
			{
				nth = y/GluWebIAP.this.getPSVViewHeight();
			}
			else
			{
				if (x > GluWebIAP.this.getDialogWidth()) return -1;
				
				nth = y/GluWebIAP.this.getPSVViewHeight() * 2 +
				      x/GluWebIAP.this.getPSVViewWidth();
			}
			return nth;
		}
		
		/**
		 * Subtracts the cell's left edge in landscape: odd indices start one cell width to the
		 * right. Portrait cells all start at x = 0.
		 */
		private int translatePointerCoordX(int viewNum, int x)
		{
			if (!GluUtil.isPortraitMode())
			{
				x = x - (GluWebIAP.this.getPSVViewWidth()*(viewNum%2));
			}
			return x;
		}
		
		/**
		 * Subtracts the cell's top edge: the row is the index in portrait and index / 2 in
		 * landscape.
		 */
		private int translatePointerCoordY(int viewNum, int y)
		{
			return GluUtil.isPortraitMode()?y - (GluWebIAP.this.getPSVViewHeight()*viewNum)
					                         :y - (GluWebIAP.this.getPSVViewHeight()*(viewNum/2));
		}
		
		private MotionEvent tweakMotionEvent(MotionEvent event, int viewNum, int x, int y)
		{
			// Changes the location of the event it is given and returns that same object, so the
			// caller's event is modified too.
			event.setLocation(translatePointerCoordX(viewNum, x),
					            translatePointerCoordY(viewNum, y));
			return event;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Track current location.
			int x = (int)event.getX(),
			    y = (int)event.getY(),
			    count = getChildCount(),
			    touching = getViewNumFromPointerCoords(x, y);
			
			// Activity specific to a location.
			switch (event.getAction())
			{
			   case MotionEvent.ACTION_DOWN: // Remember the pressed view, then forward the event.
			   	// Only a valid index is remembered, and the press falls through so the down event
			   	// is forwarded as well.
			   	if (touching >= 0 && touching < count) m_nthSubviewPressed = touching;
			   	// no break
			   	
			   case MotionEvent.ACTION_MOVE: // Forward event to correct view.
			   case MotionEvent.ACTION_UP:
			   	// Moves and releases go to the view first pressed even after the finger leaves its
			   	// cell, using coordinates relative to that cell. This lets the child see a release
			   	// outside its image and cancel.
			   	if (   m_nthSubviewPressed >= 0 
			   	    && m_nthSubviewPressed < count)
			   	{
			   		View viewToForwardTo = getChildAt(m_nthSubviewPressed);
			   		viewToForwardTo.onTouchEvent(tweakMotionEvent(event, m_nthSubviewPressed, x, y));
			   	}
			   	break;
			   	
			   default: break;
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Reset after release, so the next gesture starts with no view captured.
				m_nthSubviewPressed = -1;
			}

			return true;
		}
		
		@Override
		public void dispatchDraw(Canvas canvas)
		{
			
			 int count = getChildCount();
			 
			 // Both gradients take their joining color from GluUtil.findMedianColor over the
			 // dialog height: the text area at its last row, the group at the row just below it.
			 PSVG_GRADIENT[0] = GluUtil.findMedianColor(m_textArea.getHeight(), 0, GluWebIAP.this.getDialogHeight()-1, 
                                                       FULL_BACKGROUND_GRADIENT[0], FULL_BACKGROUND_GRADIENT[1]);
			
			// Background
			GluUtil.drawGradientRect(canvas, PSVG_GRADIENT, true, 0, 0, getWidth(), getHeight());         
			
		      // Subviews
		      for (int i = 0; i < count; ++i)
		      {
		         // Save and restore around each child keep the translations from adding up across
		         // children.
		         canvas.save();
		         
		         if (GluUtil.isPortraitMode())
		         {
		            canvas.translate(0, GluWebIAP.this.getPSVViewHeight()*i);
		         }
		         else
		         {
		            // In landscape, odd indices go in the right column, and row i / 2 sets the
		            // vertical offset.
		            canvas.translate((i % 2)==1?GluWebIAP.this.getPSVViewWidth():0, (i/2)*GluWebIAP.this.getPSVViewHeight());
		         }
		         
		         View view = getChildAt(i);
		         
		         view.draw(canvas);
		         canvas.restore();
		      }
		      
		      // Edges
		      int myHeight = getHeight();
		      // Bottom corners here match the top corners drawn by the text area.
		      GluUtil.drawRoundEdge(canvas, m_dialogEdgePaint, 0, myHeight-1, GluUtil.ANCHOR_LEFT | GluUtil.ANCHOR_BOTTOM);
		      GluUtil.drawRoundEdge(canvas, m_dialogEdgePaint, getWidth()-1, myHeight-1, GluUtil.ANCHOR_BOTTOM | GluUtil.ANCHOR_RIGHT);
		      
		      // Schedule another refresh.
				postInvalidateDelayed(15);    
		}
		
	}
	
}
