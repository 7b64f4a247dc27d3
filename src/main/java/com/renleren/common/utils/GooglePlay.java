package com.renleren.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// The app's check for Google Play services. The parts of Play services that the app uses (maps,
// analytics, push messaging) are stand-ins in this build, so they are always available, and push
// registration is a stand-in too: it makes a registration id locally instead of asking the
// messaging service.
public class GooglePlay {

    public static boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Would tell the user to install Google Play services; they are never missing here.
     */
    public static void displayGooglePlayInstallerDialog(Activity activity) {
    }

    public static class CloudMessaging {

        private static final String REGISTRATION_ID_KEY = "cloud_messaging_registration_id";

        public interface CloudMessagingIdListener {
            void onCloudMessagingIdListener(String id);
        }

        /**
         * Hands the listener this install's registration id (made once and kept in the
         * preferences).
         */
        public static void registerCloudMessaging(Activity activity, String projectNumber, CloudMessagingIdListener listener) {
            SharedPreferences prefs = PreferencesManager.getSharedPreferences();
            String id = prefs.getString(REGISTRATION_ID_KEY, null);
            if (id == null) {
                id = projectNumber + ":" + UUID.randomUUID();
                prefs.edit().putString(REGISTRATION_ID_KEY, id).apply();
            }
            Log.i("CloudMessaging", "Registration id " + id);
            listener.onCloudMessagingIdListener(id);
        }
    }
}
