package pt.beware.wdaa.old_utils;

import com.renleren.common.utils.ListUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import pt.beware.common.Localization;

public final class LanguageUtils {
    private LanguageUtils() {
    }

    /**
     * Shrinks the values to have only the language code, as opposed to having the full locale.
     * <p/>
     * Receives an array of language codes as strings (i.e. {"de-CH", "en-IE"}) and reduces it to "de" and "en". For
     * this to happen, there should be no duplicates: [de-CH, de-DE] or [de-CH, de]. Shrinking stops at the first
     * entry whose 2 letter code would duplicate another entry.
     * @param languages The language codes, changed in place
     */
    public static void shrink(String [] languages) {
        // Position of the current entry, so the for-each loop can replace it in place.
        int idx = 0;

        for (String language : languages) {
            if (language.length() > 2) {
                String shortLang = language.substring(0, 2);
                // Stops at the first clash and leaves this and later entries as they are. For
                // example {"en-IE", "de-CH", "de"} becomes {"en", "de-CH", "de"}.
                if (hasDup(languages, idx, shortLang)) return;
                languages[idx] = shortLang;
            }
            idx++;
        }
    }

    private static boolean hasDup(String[] languages, int idx, String shortLang) {
        boolean dupe = false;
        for (int i = 0; i < languages.length; i++) {
            if (i != idx) {
                String comp = languages[i];
                // Every other entry needs at least two characters, or substring throws.
                if (shortLang.equalsIgnoreCase(comp.substring(0, 2))) {
                    dupe = true;
                    break;
                }
            }
        }
        return dupe;
    }

    /**
     * Keeps the current language if it is listed, ignoring case. Otherwise it picks the first
     * entry whose first two letters match it, and failing that the first entry. An empty array
     * changes nothing.
     */
    public static void checkLanguages(String[] languages) {
        if (languages.length > 0) {
            List<String> strings = Arrays.asList(languages);
            String currentLanguage = Localization.getCurrentLanguage();
            if (!ListUtils.containsIgnoreCase(strings, currentLanguage)) {
                for (String language : strings) {
                    // This match is case-sensitive, unlike the containsIgnoreCase check above.
                    if (language.substring(0, 2).equals(currentLanguage)) {
                        Localization.setLanguage(language);
                        return;
                    }
                }
                Localization.setLanguage(strings.get(0));
            } else {
                Localization.setLanguage(currentLanguage);
            }
        }
    }
}
