package com.renleren.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.renleren.common.CFApp;

/**
 * The app's one SharedPreferences (the default one of the application context). The context
 * argument of the parameter methods may be null: the application context is used then.
 */
public class PreferencesManager {

    public static SharedPreferences getSharedPreferences() {
        return getSharedPreferences(null);
    }

    private static SharedPreferences getSharedPreferences(@Nullable Context context) {
        Context c = context != null ? context.getApplicationContext() : CFApp.getContext();
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static int getParameter(@Nullable Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setParameter(@Nullable Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setParameter(@Nullable Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }
}
