/*
 * Stacks a full-screen download view and an optional ad view in one ViewGroup and places them by
 * hand. init builds both children in VIEW_* index order. showAd and hideAd flip m_adVisible and
 * ask for a layout, and onLayout reads that flag to decide whether the ad view gets bounds. Layout
 * requests go through a Handler message guarded by m_layoutPending, which onLayout clears, so
 * repeated toggles before the next layout pass post just one message.
 */
package com.nordanix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

public class ResDownloadViewGroup extends ViewGroup
{
    /**
     * Indices into m_views and child positions; init relies on VIEW_DOWNLOAD_VIEW being 0 and
     * VIEW_LARGE_AD being 1 so that vector order and addView index agree.
     */
    public static final int VIEW_DOWNLOAD_VIEW = 0;
    public static final int VIEW_LARGE_AD      = 1;

    public static final int VIEW_COUNT         = 2;

    public Vector<View> m_views = new Vector<View>();
    public boolean      m_adVisible;
    /**
     * Set when a layout message is queued and cleared at the end of onLayout, so at most one
     * message is outstanding at a time.
     */
    private boolean     m_layoutPending;
    
    /**
     * Overwritten by every constructor call, so it refers to the group created most recently.
     */
    public static ResDownloadViewGroup instance = null;

    private static final int MESSAGE_REQUEST_LAYOUT = 1;
    
    // use a message to force layout on the next frame.  This algorithm prevents spamming of layouts
    // as well as need to calculate layout each frame
    private Handler              m_viewManipulationHandler = new Handler()
    {
       @Override
       public void handleMessage(Message msg)
       {
          // Other message codes are ignored; the Handler was built without an explicit Looper, so
          // this runs on the thread that constructed the view.
          if (msg.what == MESSAGE_REQUEST_LAYOUT)
             requestLayout();
       }
    };

    public ResDownloadViewGroup(Context context)
    {
        super(context);
        m_adVisible = false;
        instance = this;
    }

    public void showAd()
    {
        // Returns at once when ads are off or the ad already shows, so repeated calls neither
        // resend the ad state nor queue layouts.
        if (!Settings.ADS_ENABLED || m_adVisible)
            return;

        m_adVisible = true;
        // ad state: shown and focused in the ResDL view
        GluAds.handledSetAdState(GluAds.AD_STATE_SHOW_FULLSCREEN);
        handlerRequestLayout();
    }

    public void hideAd()
    {
        if (!Settings.ADS_ENABLED || !m_adVisible)
            return;

        m_adVisible = false;
        // ad state: no longer focused
        GluAds.handledSetAdState(GluAds.AD_STATE_HIDE);
        handlerRequestLayout();
    }

    public void tick(int delta)
    {
        GluAds.tick(delta);
    }

    public void init()
    {
        Debug.log("initting RDVG");
        GluAds.createResViewAds();

        // our array will hold the views in VIEW_* order so we know which one is which and can arrange them properly
        for (int i = 0; i < VIEW_COUNT; ++i)
        {
            Debug.log("view " + i);
            switch(i)
            {
                case VIEW_LARGE_AD:
                    m_views.addElement(GluAds.getResDLAdView());
                    GluAds.handledSetAdState(GluAds.AD_STATE_INIT);
                    break;

                case VIEW_DOWNLOAD_VIEW:
                {
                    ResFileDownloadView downloadView = new ResFileDownloadView(GameLet.instance);
                    downloadView.init(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
                    m_views.addElement(downloadView);
                    break;
                }

                default:
                    Debug.log("View " + i + " not configured for adding to the ResDownloadViewGroup view vector. Expect a crash to happen eventually.");
                    continue;
            }

            // Takes the element just appended; the default branch skips this via continue, so
            // indices stay 1:1 only while each VIEW_* case adds exactly one view.
            addView(m_views.elementAt(m_views.size()-1), i);  // i can now be used as the element index in the vector since they're 1:1 and ordered
        }

        // finally
        this.setVisibility(View.VISIBLE);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int count = m_views.size();
        for (int i = 0; i < count; ++i)
        {
            View view = m_views.elementAt(i);
            // With the ad hidden both sizes are 0, and the ad view is given no new bounds at all.
            int adWidth = m_adVisible ? GluAds.getResDLAdViewWidth() : 0;
            int adHeight = m_adVisible ? GluAds.getResDLAdViewHeight() : 0;

            if (i == VIEW_LARGE_AD && m_adVisible)
            {
                // Centers the ad horizontally and pins it to the bottom edge; an 800x480 screen
                // and a 320x50 ad give left (800-320)>>1 = 240, top 430, right (800+320)>>1 = 560,
                // bottom 480.
                view.layout((GluUtil.getScreenWidth()  - adWidth) >> 1,
                            (GluUtil.getScreenHeight() - adHeight), 
                            (GluUtil.getScreenWidth()  + adWidth) >> 1,
                            (GluUtil.getScreenHeight()));
            }
            else if (i == VIEW_DOWNLOAD_VIEW)
            {
                view.layout(0, 0, GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
            }
        }
        
        // Lets handlerRequestLayout post again on the next show or hide.
        m_layoutPending = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int h = GluUtil.getScreenHeight();
        int w = GluUtil.getScreenWidth();

        this.measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Children get the parent's specs unchanged, while the group asks for the screen size, cut
        // down by resolveSize to what the specs allow.
        this.setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private void handlerRequestLayout()
    {
        if (!m_layoutPending)
        {
           m_layoutPending = true;
           m_viewManipulationHandler.sendEmptyMessage(MESSAGE_REQUEST_LAYOUT);
        }
    }
}
