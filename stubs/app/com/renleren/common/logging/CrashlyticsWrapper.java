package com.renleren.common.logging;

import android.content.Context;

// Stand-in for the crash-reporting service: the reporting service cannot be had here, so the keys
// and the exceptions handed to it are written to the device log instead of being sent.
public class CrashlyticsWrapper {

    private static final String TAG = "CrashReport";

    public CrashlyticsWrapper(Context context) {
        android.util.Log.i(TAG, "Crash reporting stand-in for " + context.getPackageName());
    }

    public void setKey(String key, String value) {
        android.util.Log.i(TAG, key + " = " + value);
    }

    public void logException(Throwable t) {
        android.util.Log.w(TAG, "Reported: " + t, t);
    }
}
