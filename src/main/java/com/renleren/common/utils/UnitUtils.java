package com.renleren.common.utils;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Metric or imperial units, as the current entity sets them (metric until then).
 */
public class UnitUtils {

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
        return defaultSystem;
    }

    /**
     * Forgets the system set so far (when the entity changes): back to metric.
     */
    public static void clearUserPreference() {
        defaultSystem = System.METRIC;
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
