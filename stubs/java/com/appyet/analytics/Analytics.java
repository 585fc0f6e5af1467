package com.appyet.analytics;

import android.util.Log;

/** STAND-IN for the analytics service (not rebuilt here): screen views are written to the log. */
public class Analytics {
    public void logScreen(String screenName) {
        Log.i("Analytics", "screen " + screenName);
    }
}
