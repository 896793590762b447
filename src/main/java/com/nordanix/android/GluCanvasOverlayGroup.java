/*
 * Manages overlay views drawn above the game canvas: one wrapper record per slot pairs a child
 * view with a target rectangle and a visibility flag, and the slot constant is both its index in
 * m_views and its child index. Callers change a record through the setViewBounds, setViewXY,
 * setViewWH and setViewVisibility setters, which post one coalesced layout message to a handler.
 * onLayout then copies each record's flag and rectangle onto its child. Touches are offered to
 * records from the highest slot down, and key events go to the interstitial or web view when one
 * is visible. init must run before any slot is read, since every accessor indexes m_views by slot.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * View group laid over the game canvas that hosts the ad, web, test and purchase views.
 */

public class GluCanvasOverlayGroup extends ViewGroup{

	
	/**
	 * Slot ids are used directly as indexes into m_views and as child indexes, and a higher id
	 * means that view is tried first for touches.
	 */
	public static final int VIEW_BANNER_AD 				= 0;
	public static final int VIEW_LARGE_AD_BACKGROUND 	= 1;
	public static final int VIEW_INTERSTITIAL_AD 		= 2;
	public static final int VIEW_LARGE_AD_CLOSE_BUTTON 	= 3;
	public static final int VIEW_INTERNAL_WEB_VIEW 		= 4;
	public static final int VIEW_TEST_VIEW				= 5;
	public static final int VIEW_IAP_VIEW				= 6;
	public static final int VIEW_COUNT 					= 7;	


	
	/**
	 * Set by the most recently built group; the close button reads it both to find its own record
	 * and to report presses.
	 */
	public static GluCanvasOverlayGroup instance 	= null ;
	
	/**
	 * init fills this in slot order, so element i always holds the record for slot i.
	 */
	public Vector<GCOGView> m_views 				= new Vector<GCOGView>();
	
	/**
	 * True from when a layout message is posted until onLayout runs, so many changes in a row post
	 * only one message.
	 */
	private boolean m_layoutPending 				= false;	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the constructing thread.
	 * Code 1 requests layout, while codes 2 and 3 forward to GluAds on that thread.
	 */
	private Handler m_viewManipulationHandler = new Handler()
	{
		public void handleMessage( Message msg )
		{
			if ( msg.what == 1 )
				requestLayout();
			else if ( msg.what == 2 )
			{
				GluAds.handledShowSmallAd();
			}
			else if ( msg.what == 3 )
			{
				GluAds.handledShowLargeAd();
			}
		}
	};

	public GluCanvasOverlayGroup( Context context )
	{
		super( context );
		instance = this;			
	}
	
	
	public void init()
	{
		Debug.log("initting GCOG");
		
		GCOGView newView = null;

		// Every slot below VIEW_COUNT has a case that adds exactly one record, so the last element
		// after the switch is the one just built and sits at index i.
		for ( int i = 0; i < VIEW_COUNT; i++ )
		{
			Debug.log("view " + i);
			
			switch ( i )
			{				
				case VIEW_BANNER_AD:
                    newView = new GCOGView( GluAds.getSmallInGameAdView(), i );
					m_views.add(  newView  );
					break;
				
				case VIEW_LARGE_AD_BACKGROUND:
					newView = new GCOGView( new InterstitialBackdropView( GameLet.instance ), i );
					newView.m_rect.right = GluUtil.getScreenWidth();
					newView.m_rect.bottom = GluUtil.getScreenHeight();
					m_views.add(  newView  );
					break;
				
				case VIEW_INTERSTITIAL_AD:					
					m_views.add( new GCOGView( GluAds.getLargeInGameAdView(), i ) );					
					break;
									
				case VIEW_LARGE_AD_CLOSE_BUTTON:					
				{
					newView = new GCOGView( new InterstitialCloseButton( GameLet.instance, GluUtil.getString( R.string.IDS_CLOSE ), i ), i );
					// Anchors the button to the bottom-right corner. If the scaled sizes are 100
					// and 60 on a 480x800 screen, the rect is left 380, top 740, right 479, bottom
					// 799.
					int buttonW = GluUtil.scaleRelativeToG1( 100 );
					int buttonH = GluUtil.scaleRelativeToG1( 60 );
					newView.m_rect.right = GluUtil.getScreenWidth() - 1;
					newView.m_rect.bottom = GluUtil.getScreenHeight() - 1;
					newView.m_rect.left = GluUtil.getScreenWidth() - buttonW;
					newView.m_rect.top = GluUtil.getScreenHeight() - buttonH;
					m_views.add( newView );
				}
					break;
				
				case VIEW_INTERNAL_WEB_VIEW:
				{
                    newView = new GCOGView( new GluWebView(GameLet.instance, null), i );
					newView.m_rect.left = 0;
					// The web view fills the lower two thirds; integer division on an 800-pixel
					// height gives a top of 266.
					newView.m_rect.top = ( 1 * GluUtil.getScreenHeight() ) / 3;
					newView.m_rect.right = GluUtil.getScreenWidth();
					newView.m_rect.bottom = GluUtil.getScreenHeight();
					m_views.add( newView );
				}
					break;

				case VIEW_TEST_VIEW:
					m_views.add( new GCOGView( new TestView( GameLet.instance), i ) );
					break;
					
				case VIEW_IAP_VIEW:
					m_views.add( new GCOGView( new IAP.IAPView( GameLet.instance), i ) );
					break;
									
					
				default:
					Debug.log( "View " + i + " not configured for adding to the GluCanvasOverlayGroup view vector. Expect a crash to happen eventually.");
					continue;
			}
			
			// Passing i as the child index keeps child order equal to slot order.
			addView( m_views.elementAt( m_views.size() - 1 ).m_view, i );
		}

		
		// Making the group focusable and clickable lets it receive the touch events that
		// onTouchEvent routes to the records.
		setVisibility( View.VISIBLE );
        setFocusable( true );
		setFocusableInTouchMode( true );
		setClickable( true );
	}
	
	
	
	/**
	 * Draws a labelled button and reports a press to the group when a touch that began on it is
	 * released inside it.
	 */
	public static class InterstitialCloseButton extends View
	{
		public Paint m_buttonPaint = null;
		public int m_buttonId = -1 ;
		public String m_buttonLabel = null;
		public Rect m_tweakedRect = new Rect();
		public boolean m_selected = false;
		
		
		public InterstitialCloseButton( Context context, String label, int id )
		{
			super( context );
			
			m_buttonPaint = new Paint(  );
			m_buttonPaint.setColor( Color.BLACK );
			m_buttonPaint.setTextSize( ResFileDownloadView.FONT_SIZE );
			m_buttonPaint.setTextAlign( Paint.Align.CENTER );
			m_buttonPaint.setFilterBitmap( true );
			m_buttonPaint.setAntiAlias( true );
			 
			 m_buttonId = id;
			 m_buttonLabel = label;
			 
			 
			setFocusable( true );
		    setFocusableInTouchMode( true );

		}

		
		/**
		 * Converts the slot rectangle into view-local form at the origin, so (380,740,479,799)
		 * becomes (0,0,99,59).
		 */
		private void setTweakedRect()
		{
			GCOGView parent = instance.m_views.elementAt( VIEW_LARGE_AD_CLOSE_BUTTON );
			m_tweakedRect.left = 0;
			m_tweakedRect.top = 0;
			m_tweakedRect.right = parent.m_rect.right - parent.m_rect.left;
			m_tweakedRect.bottom = parent.m_rect.bottom - parent.m_rect.top;
		}
		
		
		protected void onDraw( Canvas g )
		{
			
			setTweakedRect();
			
			// Draws with the paint of ResFileDownloadView.instance, so that instance must exist
			// before the button is drawn.
			GluUtil.paintButton( g, m_tweakedRect, 
					(m_selected==true) ? GluUtil.CF_BUTTON_SELECTED : GluUtil.CF_BUTTON_DEFAULT, m_buttonLabel, 
					ResFileDownloadView.instance.m_buttonPaint );
			// Invalidating from onDraw schedules another draw, so the button keeps redrawing while
			// it is shown.
			invalidate();
			
		}	
		
		
		
		public boolean onTouchEvent( MotionEvent event )
		{

			setTweakedRect();
			
			// A down event selects the button; the release reports a press only when it falls
			// inside the tweaked rect, and it always clears the selection. Returning true keeps
			// the gesture.
			if ( !m_selected && event.getAction() == MotionEvent.ACTION_DOWN )
			{
				m_selected = true;
			}
			else if ( m_selected && event.getAction() == MotionEvent.ACTION_UP )
			{
				if(GluUtil.isInRect( m_tweakedRect, event.getX(), event.getY() ))
					GluCanvasOverlayGroup.instance.handleButtonPressed( m_buttonId );
												
				m_selected = false;
			}
			
			return true;
		}
	}
	
	
	/**
	 * Fills the screen with black and accepts every touch. While visible it stops touches from
	 * reaching slot 0, because the group tries slot 1 before slot 0.
	 */
	public static class InterstitialBackdropView extends View
	{
		public Paint m_bgPaint = null;

		
		public InterstitialBackdropView( Context context )
		{
			super( context );
			
			m_bgPaint = new Paint(  );
			m_bgPaint.setStrokeWidth( 1 );
			m_bgPaint.setAntiAlias( false );
			m_bgPaint.setColor( Color.BLACK );
		}
		
		
		protected void onDraw( Canvas g )
		{
			g.drawRect( 0, 0, GluUtil.getScreenWidth(), GluUtil.getScreenHeight(), m_bgPaint );
			invalidate();
		}	

		public boolean onTouchEvent( MotionEvent event )
		{
			return true;
		}
	}
	

    /**
     * Draws a fixed sample button and logs each touch, always consuming it.
     */
    public static class TestView extends View
    {
        public TestView( Context context )
        {
            super( context );

            setFocusable( true );
            setFocusableInTouchMode( true );
        }

        protected void onDraw( Canvas g )
        {
        	GluUtil.paintButton(g,  new Rect(0,0, 250, 110),  GluUtil.CF_BUTTON_SELECTED, "blah blah",  ResFileDownloadView.instance.m_buttonPaint );       	
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	Debug.log("I'm touched by the sentiment." );
        	return true;
        }
    }
    
    /**
     * Layout record for one slot; m_rect starts as a 1x1 box at the origin until a setter or init
     * changes it.
     */
    public static class GCOGView
    {
    	public Rect m_rect   = new Rect(0, 0, 1, 1) ;
    	public boolean m_visible = false ;
    	public View m_view = null ;
    	public int m_viewId = -1 ;
    	
    	
    	public GCOGView( View v, int id )
    	{
    		Debug.log("v=" + ((v==null)?"null":"not null" ) ) ;
    		m_view = v;
    		m_viewId = id;
    		setVisible( false );
    	}

    	
    	/**
    	 * Returns true only when the flag actually changes. Callers use this to skip layout
    	 * requests, so setting the same value twice posts nothing.
    	 */
    	public boolean setVisible( boolean v )
    	{
    		boolean ret = false;
    		
    		if ( m_visible == v )
    		{
    			return ret;
    		}
    		
    		m_visible = v;
    		
    		
    		ret = true;
    		return ret;
    	}

    	
    	/**
    	 * Returns true only if at least one edge differs, with the same purpose as setVisible.
    	 */
    	public boolean setCoords( int x1, int y1, int x2, int y2 )
    	{
    		boolean ret = false;
    		
    		/* make sure that something is actually being set */
    		if ( m_rect.top == y1 && 
    				m_rect.bottom == y2 && 
    				m_rect.left == x1 && 
    				m_rect.right == x2 )
    		{
    			return ret;
    		}
    		
    		m_rect.top = y1;
    		m_rect.bottom = y2;
    		m_rect.left = x1;
    		m_rect.right = x2;  
    		
    		ret = true;
    		return ret;
    	}
    	
    	
    	/**
    	 * @return true when the event has been consumed and should stop being passed along
    	 */
    	public boolean handleTouch( MotionEvent event )
    	{
    		// A touch is consumed only if the view is visible, its dispatch returns true and the
    		// point lies in m_rect. The child still receives every touch while visible, even
    		// outside the rect.
    		boolean ret = false;
    		
    		if ( this.m_view.getVisibility() != View.VISIBLE )
    		{
    			return false;
    		}
    		
    		
    		int trueX = (int) event.getX();
    		int trueY = (int) event.getY();
			
    		boolean canBeHandled = GluUtil.isInRect( this.m_rect, trueX, trueY );
    		    		
    		
    		if ( this.m_view.dispatchTouchEvent( event ) == true && canBeHandled == true )
    		{
    			ret = true;
    		}
    		
    		return ret;
    	}
    	
    	
    	/**
    	 * debug only
    	 */
    	public String viewIdAsString()
    	{
    		// Any id that matches no case, such as -1, yields UNKNOWN.
    		String s = "UNKNOWN";
    		
    		switch(this.m_viewId)
    		{
	    		case VIEW_BANNER_AD: s = "VIEW_BANNER_AD"; break;
	    		case VIEW_LARGE_AD_BACKGROUND: s = "VIEW_LARGE_AD_BACKGROUND"; break;
	    		case VIEW_INTERSTITIAL_AD: s = "VIEW_INTERSTITIAL_AD"; break;
	    		case VIEW_LARGE_AD_CLOSE_BUTTON: s = "VIEW_LARGE_AD_CLOSE_BUTTON"; break;
	    		case VIEW_INTERNAL_WEB_VIEW: s = "VIEW_INTERNAL_WEB_VIEW"; break;
	    		case VIEW_TEST_VIEW: s = "VIEW_TEST_VIEW"; break;
	    		case VIEW_IAP_VIEW: s = "VIEW_IAP_VIEW"; break;
	    		case VIEW_COUNT: s = "VIEW_COUNT"; break;
    		};
    		
    		return s;
    	}
    	
    	
    }

	
    /**
     * Adds an x and y offset to the base params; the copy constructor leaves both at Java's
     * default of zero.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
    	public int x, y;
    	
    	public LayoutParams( Context c, android.util.AttributeSet a )
        {
        	super( c , a );
        	x = 0;
        	y = 0;
        }
        
        public LayoutParams( int width, int height, int x, int y )
        {
        	super( width, height );
        	this.x = x;	
        	this.y = y;
        }
   
        public LayoutParams( ViewGroup.LayoutParams source )
        {
            super( source );
        }    
    }
    
    
    
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		// Cleared before the views are read, so a change made meanwhile queues another layout.
		m_layoutPending = false;
		// The l, t, r and b arguments are ignored; each child is placed only from its record, and
		// a hidden record makes its child INVISIBLE, so it keeps its place in layout.
		int count = m_views.size();
		
		for ( int i = 0; i < count; i++)
		{	
			GCOGView gcogview = m_views.elementAt(i);
			
			View child = gcogview.m_view;
			     
			child.setVisibility( gcogview.m_visible ? View.VISIBLE : View.INVISIBLE );            
            
			int childLeft = gcogview.m_rect.left;
			int childTop = gcogview.m_rect.top ;
			int childRight = gcogview.m_rect.right;
			int childBottom = gcogview.m_rect.bottom;
	
			child.layout(childLeft, childTop, childRight, childBottom);
            
		}	
	}
		
	
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// The group asks to fill the screen, and resolveSize then clamps that size to what the
		// parent's measure specs allow.
		int maxHeight = GluUtil.getScreenHeight();//i.e rect: 0 0  100% %100 
		int maxWidth  = GluUtil.getScreenWidth();
		    
	    measureChildren( widthMeasureSpec, heightMeasureSpec );
	    
	    setMeasuredDimension(resolveSize( maxWidth, widthMeasureSpec ), 
	    		resolveSize( maxHeight, heightMeasureSpec ) );
	}

	
    public android.view.ViewGroup.LayoutParams generateLayoutParams( android.util.AttributeSet attrs )
    {
        // Ignores the attributes and always returns full-screen params at offset 0,0.
        return new GluCanvasOverlayGroup.LayoutParams( GluUtil.getScreenWidth(), GluUtil.getScreenHeight(), 0, 0 );
    }
	

    protected boolean checkLayoutParams( ViewGroup.LayoutParams p )
    {
        // When a child arrives with params of another type, ViewGroup converts them through the
        // overload below.
        return p instanceof GluCanvasOverlayGroup.LayoutParams;//should return true if your layout params is an instance of your ViewGroup
    }
    
    protected ViewGroup.LayoutParams generateLayoutParams( ViewGroup.LayoutParams p )
    {
        return new LayoutParams( p ) ;
    }


	private void handlerRequestLayout( )
	{
		// Skips posting while a layout message is still queued; onLayout clears the flag again.
		if ( m_layoutPending == false )
		{
			m_layoutPending = true;
			this.m_viewManipulationHandler.sendEmptyMessage( 1 );
		}
	}
	
	
	public void handlerShowSmallAd( )
	{
		// Posts code 2 so the small-ad call runs on the handler's thread.
		this.m_viewManipulationHandler.sendEmptyMessage( 2 );
	}
	
	
	public void handlerShowLargeAd( )
	{
		// Posts code 3 so the large-ad call runs on the handler's thread.
		this.m_viewManipulationHandler.sendEmptyMessage( 3 );
	}


	
	

	
	public void handleButtonPressed( int id )
	{
		/* close button for interstitial was pressed */
		if ( id == VIEW_LARGE_AD_CLOSE_BUTTON )
		{
			// Hides all three interstitial slots; thanks to the pending flag these three changes
			// post at most one layout message.
			setViewVisibility( VIEW_LARGE_AD_BACKGROUND, false );
			setViewVisibility( VIEW_LARGE_AD_CLOSE_BUTTON, false );
			setViewVisibility( VIEW_INTERSTITIAL_AD, false );
			GluAds.setAdState( GluAds.AD_STATE_HIDE );
		}	
	}
	
    public boolean onTouchEvent( MotionEvent event )
    {
    	// Returns false when no visible record both accepts the touch and contains the point.
    	boolean result = false;
    	
    	/* views with higher ids get the touch first */
    	for ( int i = m_views.size() - 1; i >= 0; i-- )
    	{
    		if ( m_views.elementAt(i).handleTouch( event ) == true )
    		{
    			result = true;
    			break;
    		}
    	}
    	
		return result;
	}	
	

	/** 
	 * Requests a layout pass through the handler when the bounds change.
	 */
	public void setViewBounds( int viewId, int x1, int y1, int x2, int y2 )
	{
		// viewId must be a valid slot index, or elementAt throws.
		boolean changed = m_views.elementAt( viewId ).setCoords( x1, y1, x2, y2 );
		
		if ( changed )
			handlerRequestLayout();
	}

	
	public void setViewXY( int viewId, int x1 , int y1 )
	{
		GCOGView gcogview = m_views.elementAt( viewId );
		
		// The interstitial slot is positioned only by setViewWH, which centres it, so moving it
		// here has no effect.
		if ( viewId == VIEW_INTERSTITIAL_AD )
		{
			return;
		}
		else
			setViewBounds( viewId, x1, y1, x1 + (gcogview.m_rect.right - gcogview.m_rect.left),
				y1 + (gcogview.m_rect.bottom - gcogview.m_rect.top));
	}
	
	
	public void setViewWH( int viewId, int w , int h  )
	{
		GCOGView gcogview = m_views.elementAt( viewId );
		
		if ( viewId == VIEW_INTERSTITIAL_AD )
		{
			// Centres the interstitial: on a 480x800 screen with w 300 and h 250, the rect is
			// (90,275,390,525).
			setViewBounds( viewId, 
					(GluUtil.getScreenWidth() - w) >> 1, 
					(GluUtil.getScreenHeight() - h) >> 1, 
					((GluUtil.getScreenWidth() - w) >> 1) + w, 
					((GluUtil.getScreenHeight() - h) >> 1) + h);
		}
		else
			setViewBounds( viewId, 
					gcogview.m_rect.left, 
					gcogview.m_rect.top, 
					gcogview.m_rect.left + w,
					gcogview.m_rect.top + h);
	}

	
	/** 
	 * Requests a layout pass through the handler when the visibility changes.
	 */
	public void setViewVisibility( int viewId, boolean visible )
	{	
		boolean changed = m_views.elementAt( viewId ).setVisible( visible );
		
		if ( changed )
			handlerRequestLayout();
	}
	
	
	public boolean isViewVisible( int viewId )
	{
		// Reads the requested flag, which can be ahead of the child's real visibility until the
		// next layout runs.
		return m_views.elementAt( viewId ).m_visible;
	}


	public boolean handleKeyDown(int keyCode, KeyEvent event) 
	{
		boolean gotIt = true;
				
		// While the interstitial is visible, every key-down is reported as consumed, even though
		// nothing acts on it.
		if(isViewVisible(VIEW_INTERSTITIAL_AD))//looks like we're on the ad
		{	
			//let the AD handle it
		}
		else if ( isViewVisible(VIEW_INTERNAL_WEB_VIEW))
		{
			// if we're on the internal webview, forward key events
			m_views.elementAt(VIEW_INTERNAL_WEB_VIEW).m_view.dispatchKeyEvent(event);
		}
		else
			gotIt = false;//not a key we consumed
		
		return gotIt;
	}


	public boolean handleKeyUp(int keyCode, KeyEvent event) 
	{
		boolean gotIt = true ;
		
		if(isViewVisible(VIEW_INTERSTITIAL_AD))//looks like we're on the ad
		{
			// Back closes the interstitial, and any other key is still reported as consumed.
			if ( (keyCode == KeyEvent.KEYCODE_BACK ))
			{
				handleButtonPressed( VIEW_LARGE_AD_CLOSE_BUTTON );
			}
		}
		else if ( isViewVisible(VIEW_INTERNAL_WEB_VIEW))
		{
			// if we're on the internal webview, forward key events
			m_views.elementAt(VIEW_INTERNAL_WEB_VIEW).m_view.dispatchKeyEvent(event);
		}
		else
			gotIt = false;//not a key we consumed

		return gotIt;
	} 	
	
}
