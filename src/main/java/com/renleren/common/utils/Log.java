/*
 * Wraps android.util.Log, adds a default tag, and mirrors crash-report keys and logged exceptions
 * to a CrashlyticsWrapper. Keys put before setRemoteLogger are stored and replayed when the logger
 * arrives, so callers can set keys early. Only the Throwable overloads of w and e report to the
 * remote logger; the string-only overloads write to logcat alone. The shared state is guarded by
 * the class lock.
 */
package com.renleren.common.utils;

import com.renleren.common.logging.CrashlyticsWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * android.util.Log with a default tag, keys for crash reports and an optional remote logger that
 * receives the keys and the exceptions logged at or above its level.
 */
public class Log {

    private static final String DEFAULT_TAG = "CF";

    /**
     * Every key put so far, in insertion order, so the replay in setRemoteLogger follows the order
     * of the put calls; putting a key again replaces its value.
     */
    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static CrashlyticsWrapper remoteLogger;
    /**
     * Compared with android.util.Log levels: WARN sends exceptions from both w and e, while ERROR
     * sends only those from e.
     */
    private static int remoteMinLevel;

    public static synchronized void setRemoteLogger(CrashlyticsWrapper logger, int minLevel) {
        remoteLogger = logger;
        remoteMinLevel = minLevel;
        // Replays the stored keys, so logger must not be null. Each later put reaches the logger
        // directly.
        for (Map.Entry<String, String> e : keys.entrySet()) logger.setKey(e.getKey(), e.getValue());
    }

    public static synchronized void put(String key, String value) {
        keys.put(key, value);
        if (remoteLogger != null) remoteLogger.setKey(key, value);
    }

    public static void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public static void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into "null", because android.util.Log rejects a null
        // message.
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable t) {
        android.util.Log.w(tag, t);
        report(android.util.Log.WARN, t);
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, String.valueOf(msg), t);
        report(android.util.Log.WARN, t);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        android.util.Log.e(tag, String.valueOf(t), t);
        report(android.util.Log.ERROR, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
        report(android.util.Log.ERROR, t);
    }

    private static synchronized void report(int level, Throwable t) {
        // A null throwable, or a level below remoteMinLevel, is logged only to logcat.
        if (remoteLogger != null && t != null && level >= remoteMinLevel) remoteLogger.logException(t);
    }
}
