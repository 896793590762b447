package com.nordanix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressWarnings("deprecation")
public abstract class BaseWebView extends WebView
{
	/**
	 * URL of the blank page loaded by onClosedByUser; back navigation never lands on it.
	 */
	private static final String BLANK_URL = "glu://close";
	
	public Drawable m_progressBar = null;
	public int m_progressTimer = 0;
	public long m_progressLastTime = 0;
	public boolean m_pageLoading = false;
	
	public BaseWebView(Context context)
	{
		super(context);

		Debug.log("~~ BaseWebView()");
		
		WebView.enablePlatformNotifications();
		getSettings().setJavaScriptEnabled(true);
		
		m_progressBar = GluUtil.getDrawable(R.drawable.progress);
	}
	// If the keycode is BACK and the Webview can go back, go back.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// If the current page is the close page, we can't just blindly go back.
		// If an html page is loaded without going through onClosedByUser(), we can
		// end with the close page in the history.  In that case, making the back key
		// close is more expected behavior than navigating the history.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Going back is allowed only when neither the current page nor the previous history
			// entry is the blank close page. Otherwise the subclass decides what BACK does.
			boolean canGoBack = canGoBack();
			if( canGoBack )
			{
				if( getUrl().equals(BLANK_URL) )
				{
					canGoBack = false;
				}
				else
				{
					WebBackForwardList bfList = copyBackForwardList();
					int curIdx = bfList.getCurrentIndex();
					if (curIdx > 0)
					{
						WebHistoryItem lastPage = bfList.getItemAtIndex(curIdx-1);
						canGoBack = !(lastPage.getUrl().equals(BLANK_URL));
					}
					else
					{
						canGoBack = false;
					}
				}
			}
			
			if( canGoBack )
			{
				goBack();
				invalidate();
			}
			else
			{
				handleBackWithEmptyHistory();
			}
			// BACK is always consumed here, so the default WebView handling never sees it.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	// Consume the BACK key release.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
	}
	
	protected void drawProgressBar(Canvas canvas)
	{
		drawProgressBar(canvas, true);
	}
	protected void drawProgressBar(Canvas canvas, boolean useScrolling)
	{
		int progress = getProgress();
		int height = getHeight();
		int width = getWidth();
		// Draws only while a page is loading or progress is below 100. Resetting the last time
		// keeps idle time out of the timer when loading starts again.
		if( ! (m_pageLoading || (progress < 100)) || (m_progressBar == null) )
		{
			m_progressLastTime = 0;
			return;
		}
		
		// Track time.
		long curTime = System.currentTimeMillis();
		if( m_progressLastTime != 0 )
			m_progressTimer += (int)(curTime-m_progressLastTime);
		m_progressLastTime = curTime;

		// Animate the progress bar.
		int barW = m_progressBar.getIntrinsicWidth();
		int barH = m_progressBar.getIntrinsicHeight();
		int barY = height-barH+1;
		int scrollX = 0;
		int scrollY = 0;
		if( useScrolling )
		{			
			scrollX = getScrollX();
			scrollY = getScrollY();
		}
		// The offset moves one bar width per second and wraps every barW-1 pixels. E.g. barW 32
		// and timer 500 ms give 16 % 31 = 16, so barX = -16.
		int barX = -(barW - ((m_progressTimer * barW) / 1000) % (barW-1));
		while( barX < width )
		{
			m_progressBar.setBounds(barX+scrollX, barY+scrollY, barX+barW-1+scrollX, barY+barH-1+scrollY);
			m_progressBar.draw(canvas);
			// The step equals the drawn width of barW-1, so tiles abut with no gap.
			barX += barW-1;
		}
		// Requests another draw so the bar keeps animating while loading.
		invalidate();
	}
	
	protected abstract void handleBackWithEmptyHistory();
	
	public void onClosedByUser()
	{
		// Loads the blank close page and clears the history, which onKeyDown then treats as empty
		// history.
		loadDataWithBaseURL(BLANK_URL,"<html><body></body></html>","text/html","utf-8",BLANK_URL);
		clearHistory();
	}

	protected abstract class BaseWebViewClient extends WebViewClient
	{		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			m_pageLoading = false;
			
			handlePageFinished();
		}
		
		// Handles error pages.
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			m_pageLoading = false;
			handlePageFinished();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			m_pageLoading = true;
		}
		
		protected abstract void handlePageFinished();
	}
}
