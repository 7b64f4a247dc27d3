package com.renleren.common.utils;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Metric or imperial units: the user's choice, kept in the preferences, else the current entity's
 * (metric until then).
 */
public class UnitUtils {

    private static final String USER_SYSTEM = "unit_system";

    private static System defaultSystem = System.METRIC;

    public enum System {
        METRIC("C"), IMPERIAL("F");

        private final String temperature;

        System(String temperature) {
            this.temperature = temperature;
        }

        /**
         * The temperature unit symbol: "C" or "F".
         */
        public String temperature() {
            return temperature;
        }
    }

    public interface Localizer {
        String translate(String unit);
    }

    /** Nothing here shows a unit name, so the localizer is not kept. */
    public static void setLocalizer(Localizer localizer) {
    }

    /**
     * Sets the default from the entity's system name ("metric" or "imperial", any case); null or an
     * unknown name means metric.
     */
    public static void setDefaultSystem(@Nullable String system) {
        defaultSystem = parse(system);
    }

    private static System parse(@Nullable String system) {
        if (system != null) {
            for (System s : System.values()) {
                if (s.name().equalsIgnoreCase(system.trim())) return s;
            }
        }
        return System.METRIC;
    }

    public static System getSystem() {
        String userSystem = PreferencesManager.getSharedPreferences().getString(USER_SYSTEM, null);
        return userSystem != null ? parse(userSystem) : defaultSystem;
    }

    /** The user's choice, which wins over the entity's default until clearUserPreference. */
    public static void setUserPreference(System system) {
        PreferencesManager.setParameter(null, USER_SYSTEM, system.name());
    }

    /**
     * Forgets the user's choice (when the entity changes): the entity's default applies again.
     */
    public static void clearUserPreference() {
        PreferencesManager.getSharedPreferences().edit().remove(USER_SYSTEM).apply();
    }

    /**
     * "350 m" / "1.2 km", or "900 ft" / "1.5 mi", in the current system.
     */
    public static String stringForDistance(double meters) {
        if (getSystem() == System.IMPERIAL) {
            double feet = meters * 3.28084;
            if (feet < 1000) return String.format(Locale.US, "%d ft", Math.round(feet));
            return String.format(Locale.US, "%.1f mi", meters / 1609.344);
        }
        if (meters < 1000) return String.format(Locale.US, "%d m", Math.round(meters));
        return String.format(Locale.US, "%.1f km", meters / 1000);
    }
}
