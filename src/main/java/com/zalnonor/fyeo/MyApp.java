/*
 * Builds the Analytics tracker once, when the process starts, from the ga_trackingId string, and
 * keeps it in a static field that every screen reads through getGaTracker; it stays null until
 * onCreate has run.
 */
package com.zalnonor.fyeo;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Application : tient le tracker Analytics partage par tous les ecrans.
 */
public class MyApp extends Application {
    private static Tracker mGaTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mGaTracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
    }

    public static Tracker getGaTracker() {
        return mGaTracker;
    }
}
