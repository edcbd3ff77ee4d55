package com.pritaria.dollartaxi;

import android.app.Application;

/**
 * The app's Application. Every screen reports itself in onResume / onPause, so the polling
 * service can tell whether any screen is visible.
 */
public class MyApplication extends Application {

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
