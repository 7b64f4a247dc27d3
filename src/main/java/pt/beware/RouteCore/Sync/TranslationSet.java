/*
 * Holds one named set of key/value translations, with the set's entries stored as inner
 * Translation objects.
 */
package pt.beware.RouteCore.Sync;

import java.util.ArrayList;

public class TranslationSet {
    String name;
    ArrayList<Translation> translations;

    public String getLang() {
        // Uses the first two characters of the name as the language, so "en_US" gives "en"; a name
        // under two characters throws.
        return name.substring(0,2);
    }

    public ArrayList<Translation> getTranslations() {
        return translations;
    }

    public class Translation {
        String name;
        String value;

        public String getKey() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
