package com.nordanix.android;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root layout that stacks the overlay group, game view and video view, and places the video view
 * at an 854:480 aspect.
 */
public class GluFrameLayout extends FrameLayout
{	
	public GluView m_gameView = null;
	public GluCanvasOverlayGroup m_gameOverlayGroup = null;
	public GluVideoView m_gameVideoView = null;
    
	public GluFrameLayout(Context context)
	{
		super(context);
    }

	public void initGameLayout()
	{

    	m_gameView = new GluView(GameLet.instance);	    	
    	GluAds.createGameViewAds();

    	
    	m_gameOverlayGroup = new GluCanvasOverlayGroup(GameLet.instance);
    	m_gameOverlayGroup.init();

    	m_gameVideoView = new GluVideoView(GameLet.instance);
    	
    	m_gameView.init();
    	
    	// FrameLayout draws later children on top, so the video view covers the overlay group, which
    	// covers the game view.
    	addView(m_gameView);
    	addView(m_gameOverlayGroup);
    	addView(m_gameVideoView);
	}
    
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		
		// set the dimensions of the video view to an 854x480 aspect
		// and try to keep them centered.
		if (GluVideoView.instance != null)
		{
			int xPos = 0;
			int yPos = 0;
			int videoViewWidth = 0;
			int videoViewHeight = 0;
			int screenHeight = GluUtil.getScreenHeight();
			int screenWidth = GluUtil.getScreenWidth();
			if (GluUtil.canVideoViewBeLargerThanScreen())
			{
				
					// take the shorter screen side as the height
					// and derive the width from it
					videoViewHeight = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
					// A 320-pixel short side gives 320*854/480 = 569, dropping the fraction. A
					// 480-pixel side gives exactly 854.
					videoViewWidth = videoViewHeight * 854 / 480;
					
					// Negative when the video is wider than the screen: 854 wide on an 800-pixel
					// screen gives x = -27.
					if (GluUtil.canVideoViewHaveNegativeCoordinates())
						xPos = (GluUtil.getScreenWidth() - videoViewWidth) / 2;

				   // if the width is not exact in fixed point,
				   // fall back to the full screen size
				   if (!GluUtil.canVideoViewSizeBeSlightlyInaccurate())
				   {
					   int widthCalculatedFromHeight = GluUtil.intToLowFixed(videoViewHeight * 854) / 480;
					   int videoViewWidthFixed = GluUtil.intToLowFixed(videoViewWidth);

					   if (widthCalculatedFromHeight != videoViewWidthFixed)
					   {
						   videoViewHeight = screenHeight;
						   videoViewWidth = screenWidth;
					   }
				   }

			}
			else
			{
				// stretch the video to be as wide as possible
				videoViewWidth = screenWidth;
				videoViewHeight = 480 * videoViewWidth / 854;
				yPos = (screenHeight - videoViewHeight) / 2;
				// Recomputed so the top and bottom margins are equal and rounding goes into the
				// height. An 800x480 screen gives height 449 and y 15, then height 450.
				videoViewHeight = screenHeight - yPos - yPos;
			}
			
			Debug.log("dma=" + GluUtil.shouldUseDeviceMovieActivity() + "    x=" + xPos + 
					"  y=" + yPos +
					"   w=" + videoViewWidth +
					"   h=" + videoViewHeight);
			
			if (GluUtil.shouldUseDeviceMovieActivity() 	&&
					DMAVideoView.instance != null)
			{
				// Only a video view that is a child of this layout is positioned.
				if (indexOfChild(DMAVideoView.instance) != -1)
					DMAVideoView.instance.layout(xPos, yPos, xPos + videoViewWidth, yPos + videoViewHeight);
			}
			else if (!GluUtil.shouldUseDeviceMovieActivity() 	&&
					 GluVideoView.instance != null)
			{
				if (indexOfChild(GluVideoView.instance) != -1)
					GluVideoView.instance.layout(xPos, yPos, xPos + videoViewWidth, yPos + videoViewHeight);
			}
		}
		
	}

    
}
