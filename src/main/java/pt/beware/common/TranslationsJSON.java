package pt.beware.common;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Translations as the server sends them: language -> (key -> text).
 */
public class TranslationsJSON extends HashMap<String, HashMap<String, String>> {

    /** Answer of translationlabels=true and of the offline translationlabels.json. */
    public static class TranslationsContainerJSON {
        public TranslationsJSON translations;
    }

    public void store() {
        store(null);
    }

    public void store(String connection) {
        Localization.storeTranslations(this, connection);
    }

    /** Drops the languages that have no text for key. */
    public void retainLanguagesThatTranslateKey(String key) {
        for (Iterator<HashMap<String, String>> it = values().iterator(); it.hasNext(); ) {
            HashMap<String, String> texts = it.next();
            if (texts == null || !texts.containsKey(key)) it.remove();
        }
    }
}
