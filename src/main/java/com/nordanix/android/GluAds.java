/*
 * A static front for ad networks: each call is forwarded to one of AD_NETWORK_COUNT slots in a
 * Vector indexed by network constant. initializeInstance fills every slot with one shared DummyAds
 * object, which ignores commands and returns fixed answers, so it must run before any other call.
 * Most calls go to the ADMARVEL slot, resource-download views to the ADSENSE slot, and tick and
 * the ad-state setters pick by whether GluView.instance exists. A separate loading countdown is
 * started by startLoadingTimer, reduced in tick and read by isLoadingTimerFinished.
 */
package com.nordanix.android;

import android.view.View;

import java.util.Vector;

public class GluAds {

	/**
	 * Milliseconds used by startLoadingTimer when given zero or a negative value.
	 */
	private static final int LOADING_TIMER              = 7000;

    /**
     * Ad state values; adStateToString gives each one's name for logging.
     */
    public static final int AD_STATE_INIT               = 0;
    public static final int AD_STATE_HIDE               = 1;
    public static final int AD_STATE_FETCH_BANNER       = 2;
    public static final int AD_STATE_SHOW_BANNER        = 3;
    public static final int AD_STATE_FETCH_EXPANDABLE   = 4;
    public static final int AD_STATE_SHOW_EXPANDABLE    = 5;
    public static final int AD_STATE_FETCH_FULLSCREEN   = 6;
    public static final int AD_STATE_SHOW_FULLSCREEN    = 7;

    public static final int AD_EVENT_SET_BANNER_XY      = 1;
    public static final int AD_EVENT_SET_FULLSCREEN_XY  = 2;
    public static final int AD_EVENT_GET_WIDTH          = 3;
    public static final int AD_EVENT_INITIALIZE         = 4;
    public static final int AD_EVENT_DESTROY            = 5;
    public static final int AD_EVENT_GET_AD_STATE       = 6;
    public static final int AD_EVENT_SET_AD_STATE       = 7;
    public static final int AD_EVENT_TICK               = 8;
    public static final int AD_EVENT_IS_INTERSTITIAL_FINISHED       = 9;
    public static final int AD_EVENT_DID_INTERSTITIAL_DISPLAY_SUCCESSFULLY = 10;
    public static final int AD_EVENT_IS_AD_WEB_BROWSER_OPEN         = 11;

    public static final int AD_EVENT_START_AD_LOADING_TIMER         = 12;
    public static final int AD_EVENT_IS_LOADING_TIMER_FINISHED      = 13;

    public static final int AD_EVENT_SET_ADS_DISABLED               = 14;
    public static final int AD_EVENT_ARE_ADS_DISABLED               = 15;
    public static final int AD_EVENT_GET_AD_BANNER_HEIGHT = 16;
    public static final int AD_EVENT_SET_AD_DELAY_TIMER = 17;
    public static final int AD_EVENT_SET_AD_INTERPOLATION_TIMER = 18;
    public static final int AD_EVENT_SET_AD_ANCHOR = 19;

    /**
     * Values stored by Abstraction.setAdAnchor; every Abstraction starts at AD_ANCHOR_BOTTOM.
     */
    public static final int AD_ANCHOR_BOTTOM            = 1;
    public static final int AD_ANCHOR_TOP               = 2;

    /**
     * Slot indexes into instances; AD_NETWORK_COUNT is the number of slots initializeInstance
     * creates.
     */
    public static final int AD_NETWORK_NONE             = 0;
    public static final int AD_NETWORK_ADSENSE          = 1;
    public static final int AD_NETWORK_ADMARVEL         = 2;

    public static final int AD_NETWORK_COUNT = 3;

    /**
     * Milliseconds left on the loading countdown; zero or below counts as finished.
     */
    private static int sm_loadingTimer = 0;
	/**
	 * Null before initializeInstance and after destroyInstance; every forwarding method then
	 * throws NullPointerException.
	 */
	private static Vector<GluAds.Abstraction> instances = null;

    /**
     * Unknown values keep their number, e.g. 9 gives "UNKNOWN (9)".
     */
    public static String adStateToString(final int adState) {
        String ret = "";
        switch (adState) {
        case AD_STATE_INIT:
            ret = "AD_STATE_INIT";
            break;
        case AD_STATE_HIDE:
            ret = "AD_STATE_HIDE";
            break;
        case AD_STATE_FETCH_BANNER:
            ret = "AD_STATE_FETCH_BANNER";
            break;
        case AD_STATE_SHOW_BANNER:
            ret = "AD_STATE_SHOW_BANNER";
            break;
        case AD_STATE_FETCH_EXPANDABLE:
            ret = "AD_STATE_FETCH_EXPANDABLE";
            break;
        case AD_STATE_SHOW_EXPANDABLE:
            ret = "AD_STATE_SHOW_EXPANDABLE";
            break;
        case AD_STATE_FETCH_FULLSCREEN:
            ret = "AD_STATE_FETCH_FULLSCREEN";
            break;
        case AD_STATE_SHOW_FULLSCREEN:
            ret = "AD_STATE_SHOW_FULLSCREEN";
            break;
        default:
            ret = "UNKNOWN (" + adState + ")";
            break;
        }   // end switch()

        return ret;
    }   // end adStateToString()

    /**
     * Builds the slot list and switches ads off globally when no network is enabled in Settings.
     */
    public static void initializeInstance() {
        instances = new Vector<GluAds.Abstraction>();
        final GluAds.DummyAds dummyAds = new GluAds.DummyAds();

        // Counts slots whose network is not enabled; the NONE slot always counts.
        int dummyAdCount = 0;
        for (int i = 0; i < AD_NETWORK_COUNT; ++i) {
            // Every slot gets the element, so each network keeps its index; an enabled one is not
            // counted as a dummy.
            instances.addElement(dummyAds);
            if ((Settings.ADSENSE && i == AD_NETWORK_ADSENSE)
                    || (Settings.ADMARVEL && i == AD_NETWORK_ADMARVEL)) {
                continue;
            }

            ++dummyAdCount;
        }   // end for()

        // When only ADSENSE is enabled, its slot is copied into the ADMARVEL slot so calls routed
        // to ADMARVEL reach the same object.
        if (Settings.ADSENSE && !Settings.ADMARVEL) {
            instances.setElementAt(instances.elementAt(AD_NETWORK_ADSENSE), AD_NETWORK_ADMARVEL);
        }

        // With both networks disabled all three slots count (0, 1, 2), so ADS_ENABLED is turned
        // off; with ADSENSE enabled the count is 2 and the flag is untouched.
        if (dummyAdCount == AD_NETWORK_COUNT) {
            Settings.ADS_ENABLED = false;
        }
    }   // end initializeInstance()

    /**
     * Empties and drops the list; initializeInstance must run again before any forwarding method.
     */
    public static void destroyInstance() {
        if (instances != null) {
            instances.removeAllElements();
        }
        instances = null;
    }   // end destroyInstance()

    /**
     * App lifecycle events reach only the ADMARVEL slot.
     */
    public static void onAppStart() {
        instances.elementAt(AD_NETWORK_ADMARVEL).onAppStart();
    }   // end onAppStart()

    public static void onAppStop() {
        instances.elementAt(AD_NETWORK_ADMARVEL).onAppStop();
    }   // end onAppStop()

    /**
     * Resource-download ads and their views and sizes come from the ADSENSE slot.
     */
    public static void createResViewAds() {
        instances.elementAt(AD_NETWORK_ADSENSE).createResViewAds();
    }   // end createResViewAds()

    public static void createGameViewAds() {
        instances.elementAt(AD_NETWORK_ADMARVEL).createGameViewAds();
    }   // end createGameViewAds()

    public static View getSmallInGameAdView() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).getSmallInGameAdView();
    }   // end getSmallInGameAdView()

    public static View getLargeInGameAdView() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).getLargeInGameAdView();
    }   // end getLargeInGameAdView()

    public static View getResDLAdView() {
        return instances.elementAt(AD_NETWORK_ADSENSE).getResDLAdView();
    }   // end getResDLAdView()

    public static int getResDLAdViewWidth() {
        return instances.elementAt(AD_NETWORK_ADSENSE).getResDLAdViewWidth();
    }   // end getResDLAdViewWidth()

    public static int getResDLAdViewHeight() {
        return instances.elementAt(AD_NETWORK_ADSENSE).getResDLAdViewHeight();
    }   // end getResDLAdViewHeight()

    public static void handledShowSmallAd() {
        instances.elementAt(AD_NETWORK_ADMARVEL).handledShowSmallAd();
    }   // end handledShowSmallAd()

    public static void handledShowLargeAd() {
        instances.elementAt(AD_NETWORK_ADMARVEL).handledShowLargeAd();
    }   // end handledShowLargeAd()

    public static void setBannerXY(final int bannerXY) {
        instances.elementAt(AD_NETWORK_ADMARVEL).setBannerXY(bannerXY);
    }   // end setBannerXY()

    public static void setFullscreenXY(final int fullscreenXY) {
        instances.elementAt(AD_NETWORK_ADMARVEL).setFullscreenXY(fullscreenXY);
    }   // end setFullscreenXY()

    public static int getAdWidth() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).getAdWidth();
    }   // end getAdWidth()

    public static void nativeInitialize() {
        instances.elementAt(AD_NETWORK_ADMARVEL).nativeInitialize();
    }   // end nativeInitialize()

    /**
     * The flag is passed through unchanged; DummyAds ignores it and reports AD_STATE_HIDE.
     */
    public static int getAdState(int accountForBannerVisibility) {
        return instances.elementAt(AD_NETWORK_ADMARVEL).getAdState(accountForBannerVisibility);
    }   // end getAdState()

    public static boolean isInterstitialFinished() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).isInterstitialFinished();
    }   // end isInterstitialFinished()

    public static boolean didInterstitialDisplaySuccessfully() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).didInterstitialDisplaySuccessfully();
    }   // end didInterstitialDisplaySuccessfully()

    /**
     * Abstraction makes this final, so the answer is false for every slot.
     */
    public static boolean adWebBrowserIsOpen() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).adWebBrowserIsOpen();
    }   // end adWebBrowserIsOpen()

    public static void setAdsDisabled(final int adsDisabled) {
        instances.elementAt(AD_NETWORK_ADMARVEL).setAdsDisabled(adsDisabled);
    }   // end setAdsDisabled()

    public static boolean areAdsDisabled() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).areAdsDisabled();
    }   // end areAdsDisabled()

    public static int getAdBannerHeight() {
        return instances.elementAt(AD_NETWORK_ADMARVEL).getAdBannerHeight();
    }   // end getAdBannerHeight()

    public static void setAdDelayTimer(final int delayTimer) {
        instances.elementAt(AD_NETWORK_ADMARVEL).setAdDelayTimer(delayTimer);
    }   // end setAdDelayTimer()

    public static void setAdInterpolationTimer(final int interpolationTimer) {
        instances.elementAt(AD_NETWORK_ADMARVEL).setAdInterpolationTimer(interpolationTimer);
    }   // end setAdInterpolationTimer()

    public static void setAdAnchor(final int anchor) {
        instances.elementAt(AD_NETWORK_ADMARVEL).setAdAnchor(anchor);
    }   // end setAdAnchor()

    /**
     * Counts the loading timer down, then ticks one slot: ADSENSE while GluView.instance is null,
     * otherwise ADMARVEL. A 7000 timer with a 16 ms tick leaves 6984; once at or below zero it
     * stops decreasing and may stay negative.
     */
    public static int tick(int deltaMS) {
        if (sm_loadingTimer > 0) {
            sm_loadingTimer -= deltaMS;
        }   // end if()

        return (GluView.instance == null)
            ? instances.elementAt(AD_NETWORK_ADSENSE).tick(deltaMS)
              : instances.elementAt(AD_NETWORK_ADMARVEL).tick(deltaMS);
    }   // end tick()

    /**
     * Same routing as tick: ADSENSE before GluView exists, ADMARVEL after.
     */
    public static void setAdState(final int adState) {
        if (GluView.instance == null) {
            instances.elementAt(AD_NETWORK_ADSENSE).setAdState(adState);
        }   // end if()
        else {
            instances.elementAt(AD_NETWORK_ADMARVEL).setAdState(adState);
        }   // end else
    }   // end setAdState()

    public static void handledSetAdState(int adState) {
        if (GluView.instance == null) {
            instances.elementAt(AD_NETWORK_ADSENSE).handledSetAdState(adState);
        }   // end if()
        else {
            instances.elementAt(AD_NETWORK_ADMARVEL).handledSetAdState(adState);
        }   // end else
    }   // end handledSetAdState()

    /**
     * Zero or negative falls back to the default, e.g. startLoadingTimer(0) sets 7000 ms; a new
     * call replaces any running countdown.
     */
    public static void startLoadingTimer(int timer) {
        if (timer <= 0) {
            timer = LOADING_TIMER;
        }   // end if()

        sm_loadingTimer = timer;
    }   // end startLoadingTimer()

    public static boolean isLoadingTimerFinished() {
        // Also true before any timer has been started, since the countdown starts at zero.
        return (sm_loadingTimer <= 0) ? true : false;
    }   // end isLoadingTimerFinished()

    /**
     * Contract every ad network slot must fulfil; the delay, interpolation and anchor values are
     * stored here by final setters, so subclasses cannot change how they are set.
     */
    public static abstract class Abstraction {

        protected int id = AD_NETWORK_NONE;
        protected int m_tickCount = 0;
        protected int m_totalTickMS = 0;
        protected int m_delayTimer = 0;
        protected int m_pendingAdState = AD_STATE_INIT;
        protected int m_interpolationTimer = 0;
        protected int m_adAnchor = AD_ANCHOR_BOTTOM;

        public abstract void onAppStart();
        public abstract void onAppStop();

        public abstract void createResViewAds();
        public abstract void createGameViewAds();

        public abstract View getSmallInGameAdView();
        public abstract View getLargeInGameAdView();

        public abstract View getResDLAdView();
        public abstract int getResDLAdViewWidth();
        public abstract int getResDLAdViewHeight();

        public abstract void handledShowSmallAd();
        public abstract void handledShowLargeAd();

        public abstract void setBannerXY(final int bannerXY);
        public abstract void setFullscreenXY(final int fullscreenXY);

        public abstract int getAdWidth();
        public abstract void nativeInitialize();
        public abstract int getAdState(int accountForBannerVisibility);
        public abstract boolean isInterstitialFinished();
        public abstract boolean didInterstitialDisplaySuccessfully();
        /**
         * Final and fixed at false, so no subclass can report an open ad browser.
         */
        public final boolean adWebBrowserIsOpen() { return false; }   // end adWebBrowserIsOpen()

        public abstract void setAdsDisabled(final int adsDisabled);
        public abstract boolean areAdsDisabled();

        public abstract int getAdBannerHeight();

        public final void setAdDelayTimer(final int delayTimer) {
            m_delayTimer = delayTimer;
        }   // end setAdDelayTimer()

        public final void setAdInterpolationTimer(final int interpolationTimer) {
            m_interpolationTimer = interpolationTimer;
        }   // end setAdInterpolationTimer()

        public final void setAdAnchor(final int adAnchor) {
            m_adAnchor = adAnchor;
        }   // end setAdAnchor()

        public abstract int tick(int deltaMS);

        public abstract void setAdState(int adState);
        public abstract void handledSetAdState(int adState);

    }   // end Abstraction

    /**
     * Placeholder network: commands do nothing and queries return fixed results (hidden state, ads
     * disabled, interstitial finished and shown, one-pixel sizes, zero banner height).
     */
    public static class DummyAds extends GluAds.Abstraction {

        private View m_smallInGameAdView = null;
        private View m_largeInGameAdView = null;
        private View m_resDLAdView = null;

        /**
         * Builds its views from GameLet.instance, so initializeInstance needs GameLet to exist.
         */
        public DummyAds() {
            id = AD_NETWORK_NONE;
            m_smallInGameAdView = new View(GameLet.instance);
            m_largeInGameAdView = new View(GameLet.instance);
            m_resDLAdView = new View(GameLet.instance);
        }   // end constructor

        public @Override void onAppStart() { ; }
        public @Override void onAppStop() { ; }

        public @Override void createResViewAds() { ; }
        public @Override void createGameViewAds() { ; }

        /**
         * Returns the same empty View object on every call.
         */
        public @Override View getSmallInGameAdView() {
            return m_smallInGameAdView;
        }   // end getSmallInGameAdView()

        public @Override View getLargeInGameAdView() {
            return m_largeInGameAdView;
        }   // end getLargeInGameAdView()

        public @Override View getResDLAdView() {
            return m_resDLAdView;
        }   // end getResDLAdView()

        public @Override int getResDLAdViewWidth() { return 1; }
        public @Override int getResDLAdViewHeight() { return 1; }

        public @Override void handledShowSmallAd() { ; }
        public @Override void handledShowLargeAd() { ; }

        public @Override void setBannerXY(final int bannerXY) { ; }
        public @Override void setFullscreenXY(final int fullscreenXY) { ; }

        public @Override int getAdWidth() { return 1; }
        public @Override void nativeInitialize() { ; }
        /**
         * Ignores the flag and always reports hidden.
         */
        public @Override int getAdState(int accountForBannerVisibility) {
            return AD_STATE_HIDE;
        }   // end getAdState()
        public @Override boolean isInterstitialFinished() { return true; }
        public @Override boolean didInterstitialDisplaySuccessfully() { return true; }

        public @Override void setAdsDisabled(final int adsDisabled) { ; }
        /**
         * Always true, whatever setAdsDisabled was given.
         */
        public @Override boolean areAdsDisabled() { return true; }

        public @Override int getAdBannerHeight() { return 0; }

        /**
         * Ignores the elapsed time and always returns 0.
         */
        public @Override int tick(int deltaMS) { return 0; }
        public @Override void setAdState(int adState) { ; }
        public @Override void handledSetAdState(int adState) { ; }
    }
}   // end GluAds
