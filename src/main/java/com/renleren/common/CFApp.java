package com.renleren.common;

import android.app.Application;
import android.content.Context;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.PreferencesManager;

/**
 * Application base: keeps the application context in a static field and calls init once with the
 * current version code and the one the app last ran with (stored in preferences).
 */
public class CFApp extends Application {

    private static final String PREVIOUS_VERSION_KEY = "cf_previous_version_code";

    protected static Context context;
    private static boolean testDevice;

    public static Context getContext() {
        return context;
    }

    public static boolean isTestDevice() {
        return testDevice;
    }

    /**
     * Overridden by the app to say whether this build runs on a test device.
     */
    protected boolean isTest() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        testDevice = isTest();

        int currentVersion = CodeUtils.getAppVersionCode();
        // A fresh install has no previous version: it counts as the current one, not as an upgrade.
        int previousVersion = PreferencesManager.getParameter(null, PREVIOUS_VERSION_KEY, currentVersion);

        init(currentVersion, previousVersion);

        PreferencesManager.setParameter(null, PREVIOUS_VERSION_KEY, currentVersion);
    }

    /**
     * Called once from onCreate, after the static context is set.
     */
    protected void init(int currentVersion, int previousVersion) {
    }
}
