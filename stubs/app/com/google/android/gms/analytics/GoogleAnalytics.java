// Stand-in for Google Analytics v4's GoogleAnalytics (an outside analytics service): hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        Log.i("GoogleAnalytics", "dry run: " + dryRun);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
