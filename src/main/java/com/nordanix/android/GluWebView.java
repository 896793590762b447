package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view that opens payment pages; it is shown as overlay view VIEW_INTERNAL_WEB_VIEW of
 * GluCanvasOverlayGroup.
 */
public class GluWebView extends BaseWebView
{
	// Preloader
	public static GluWebView   instance      =  null;
	
	// Canvas
	public Paint            m_bgPaint           =  null;
	
	
	public GluWebView(Context context, AttributeSet attrSet)
	{
		super(context);
		
		// The last one constructed becomes the target of GluWebIAP.serviceEvent.
		instance = this;
		Debug.log("Initializing web subview.");
		
		m_bgPaint = new Paint();
		m_bgPaint.setAntiAlias(false);
		m_bgPaint.setStrokeWidth(1.0f);
		m_bgPaint.setColor(0xFFFFFFFF);
		

		setWebViewClient(new InternalWebViewClient());
	}
	
	
	@Override
	protected void handleBackWithEmptyHistory()
	{
		Debug.log("back pressed with empty history");
		// Hides overlay VIEW_INTERNAL_WEB_VIEW, the same index isShowing checks.
		GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW, false);
	}
	

	
	protected class InternalWebViewClient extends BaseWebViewClient
	{
		

		protected InternalWebViewClient()
		{
			super();			
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Debug.log("new url="+url);
			
			GluWebView.instance.m_pageLoading = true;
			
			// Every link loads in the shared instance, with the loading flag set just before; true
			// keeps the web view from loading it a second time.
			instance.loadUrl(url);
			return true;
		}
		
		@Override
		protected void handlePageFinished()
		{
		}
		
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		
		drawProgressBar(canvas, true);

		// Invalidating from onDraw redraws continuously so the progress bar keeps animating.
		invalidate();
	}
	
	
	
	public final boolean isShowing()
	{
		// False until the overlay group exists.
		return 	GluCanvasOverlayGroup.instance != null 
		     && GluCanvasOverlayGroup.instance.isViewVisible(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW);
	}
	

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Debug.log("web view pressed="+keyCode);
		return super.onKeyDown(keyCode, event);
	}

	

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Debug.log("web view released="+keyCode);
		return super.onKeyUp(keyCode, event);
	}

	
	public boolean onTouchEvent(MotionEvent event)
	{
		Debug.printTouch("web view ", event);
		return super.onTouchEvent(event);
	}
	
	
}
