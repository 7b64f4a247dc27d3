/*
 * Link helpers: shorten URLs for display, open them in another app, resolve shortener links over
 * the network, and build mailto, tel, geo and profile URLs. tryAll is the shared launch point; the
 * directions helper and ViewUtils both open links through it. unfurlTask runs on a Bolts
 * background thread, and canUnfurl tells whether a link's host is a known shortener. The URL
 * builders only trim or strip their input.
 */
package com.renleren.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import bolts.Task;

public class UrlUtils {

    private static final String TAG = "UrlUtils";

    /**
     * Hosts of link shorteners, whose links unfurlTask resolves.
     */
    private static final List<String> SHORTENERS = Arrays.asList("bit.ly", "goo.gl", "t.co", "ow.ly", "tinyurl.com", "fb.me", "buff.ly");

    /**
     * "https://www.example.com/page/" becomes "example.com/page".
     */
    public static @Nullable String simplifyUrlForDisplay(@Nullable String url) {
        if (url == null) return null;
        String s = url.trim().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^www\\.", "");
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Opens the url with whatever app handles it; a url without a scheme is taken as http.
     */
    public static void tryAll(Context context, @Nullable String url) {
        if (url == null || url.trim().isEmpty()) return;
        String u = url.trim();
        if (!u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) u = "http://" + u;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + u);
        }
    }

    public static boolean canUnfurl(@Nullable String url) {
        if (url == null) return false;
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) return false;
            return SHORTENERS.contains(host.toLowerCase().replaceFirst("^www\\.", ""));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves the url in the background by following its redirects (all of them, or only the
     * first); fails when a request fails.
     */
    public static Task<String> unfurlTask(final String url, final boolean followAll) {
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String current = url;
                // At most 10 requests are made; a longer chain returns the URL reached after the
                // tenth hop.
                for (int hops = 0; hops < 10; hops++) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                    // Redirects are followed by hand so that each Location header can be read.
                    connection.setInstanceFollowRedirects(false);
                    // HEAD avoids downloading the response body.
                    connection.setRequestMethod("HEAD");
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    // Any non-3xx answer, or a 3xx without a Location, ends the loop, and the
                    // current URL becomes the result.
                    if (code < 300 || code >= 400 || location == null) break;
                    // Resolving against the current URL turns a relative Location such as "/a"
                    // into a full URL on the same host.
                    current = new URL(new URL(current), location).toString();
                    // With followAll false, only the first redirect is taken.
                    if (!followAll) break;
                }
                return current;
            }
        });
    }

    public static void clickableLinksOnTextView(TextView textView, String text) {
        textView.setText(text);
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The link when it is an http(s) URL, else null.
     */
    public static @Nullable String filterHttp(@Nullable String link) {
        if (link == null) return null;
        String l = link.trim();
        return l.startsWith("http://") || l.startsWith("https://") ? l : null;
    }

    public static String urlForEmail(String email) {
        return "mailto:" + email.trim();
    }

    public static String urlForTel(String tel) {
        // Keeps only digits and dialling symbols: "+1 (234) 567-89" becomes "+123456789".
        return "tel:" + tel.replaceAll("[^0-9+*#,;]", "");
    }

    public static class Coordinates {

        /**
         * A geo: URI for "lat,lon", labelled with the name.
         */
        public static String urlForCoordinates(@Nullable String name, String latLon) {
            String ll = latLon.replace(" ", "");
            // Spaces are removed from the coordinates and the name is URI-encoded inside the
            // parentheses. For example, ("Park", "1.5, 2.5") gives geo:1.5,2.5?q=1.5,2.5(Park).
            return "geo:" + ll + "?q=" + ll + (name != null ? "(" + Uri.encode(name) + ")" : "");
        }

        public static class OpenDirections {
            public static void stuff(Context context, @Nullable String name, Double lat, Double lng) {
                // Opens through tryAll, so a missing maps app is only logged.
                tryAll(context, urlForCoordinates(name, lat + "," + lng));
            }
        }
    }

    public static class Instagram {
        public static String getUserUrl(String user) {
            // A leading "@" is dropped, so "@name" and "name" give the same URL.
            return "https://www.instagram.com/" + user.trim().replaceFirst("^@", "");
        }
    }

    public static class Twitter {
        public static String getUserUrl(String user) {
            // A leading "@" is dropped here as well.
            return "https://twitter.com/" + user.trim().replaceFirst("^@", "");
        }
    }
}
