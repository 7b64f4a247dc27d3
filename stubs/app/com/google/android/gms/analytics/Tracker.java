// Stand-in for Google Analytics v4's Tracker: logs each hit (with the current screen name) instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        if (screenName != null) params.put("&cd", screenName);
        Log.i("GoogleAnalytics", trackingId + " hit " + params);
    }
}
