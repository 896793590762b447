package com.nordanix.android;

import android.app.Application;

/**
 * Application class for all application-wide events and handlers
 */

public class GluApplication extends Application {

    public static GluApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Creates GluPush only if none exists yet.
        if (GluPush.instance == null) {
            new GluPush();
        }   // end if()
    }   // end onCreate()

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Debug.log("GluApplication.onLowMemory() called");
    }   // end onLowMemory()

    @Override
    public void onTerminate() {
        super.onTerminate();

        Debug.log("GluApplication.onTerminate() called");

        // Clears the static references so nothing reaches this app object after termination.
        GluPush.instance = null;
        instance = null;
    }   // end onTerminate()

}   // end GluApplication
