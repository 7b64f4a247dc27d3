/*
 * Turns language codes into names written in that same language, adding the region only where it
 * is needed to tell entries apart. setShowRegions has to run over the whole list before the
 * entries are shown or sorted, because toString and compareTo both depend on the showRegion flag
 * it sets.
 */
package com.renleren.common.utils;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Locale;

public class LocalizationUtils {

    /**
     * A language code such as "pt" or "pt-BR". Its region is shown only when another language of
     * the same list shares its language part. Sorted by display name.
     */
    public static class Lang implements Comparable<Lang> {
        public final String code;
        private final Locale locale;
        private boolean showRegion;

        public Lang(String code) {
            this.code = code.trim();
            // A hyphen and an underscore both split, so "pt_BR" and "pt-BR" give the same locale;
            // any part after the second is ignored.
            String[] parts = this.code.split("[-_]");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }

        public static void setShowRegions(Collection<Lang> langs) {
            for (Lang lang : langs) {
                lang.showRegion = false;
                for (Lang other : langs) {
                    // Every pair is checked, which is quadratic in the list size. For ["pt-BR",
                    // "pt-PT", "en"], both pt entries show their region and en does not.
                    if (other != lang && other.locale.getLanguage().equals(lang.locale.getLanguage())) {
                        lang.showRegion = true;
                        break;
                    }
                }
            }
        }

        @Override
        public int compareTo(@NonNull Lang other) {
            return toString().compareToIgnoreCase(other.toString());
        }

        @Override
        public String toString() {
            String name = locale.getDisplayLanguage(locale);
            if (showRegion && !locale.getCountry().isEmpty()) name += " (" + locale.getDisplayCountry(locale) + ")";
            return name;
        }
    }
}
