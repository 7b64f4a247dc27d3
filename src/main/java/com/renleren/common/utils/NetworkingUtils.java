/*
 * Helpers for URLs and connectivity, plus two exceptions for network failures.
 * NotConnectedException extends IOException, so it can be caught wherever other I/O errors are.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renleren.common.CFApp;

import java.io.IOException;

public class NetworkingUtils {

    /**
     * "http://host/a/b.png?x=1" gives "b.png".
     */
    public static String getLastSegmentOfURL(String url) {
        if (url == null) return null;
        String s = url;
        // The query is cut before the fragment: "/a/b#c?d" loses "?d" and then "#c", leaving
        // "/a/b".
        int cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('#');
        if (cut >= 0) s = s.substring(0, cut);
        // With no slash, lastIndexOf gives -1 and the whole string comes back; a trailing slash
        // gives an empty string.
        return s.substring(s.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("deprecation")
    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) CFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // This only says the active network is connected; it does not show that any server can be
        // reached.
        return info != null && info.isConnected();
    }

    public static class ServerUnavailableException extends Exception {
        public ServerUnavailableException(String message) {
            super(message);
        }
    }

    public static class NotConnectedException extends IOException {
        public NotConnectedException() {
            super("No Internet connection");
        }
    }
}
