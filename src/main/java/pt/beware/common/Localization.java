package pt.beware.common;

import android.support.annotation.Nullable;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * The translations of the LocalizationEntry table, kept in memory, and the current language, kept in
 * the preferences.
 * A LocalizationEntry is posted on the EventBus whenever they change.
 */
public final class Localization {
    private static final String TAG = CodeUtils.getTag(Localization.class);
    private static final String CURRENT_LANGUAGE = "current_language";

    /** language -> (key -> text), rebuilt from the table after each change. */
    private static volatile HashMap<String, HashMap<String, String>> table;
    @Nullable private static volatile String currentLanguage;

    private Localization() {
    }

    /**
     * With no current language, the stored one is taken, else the device's. The stored
     * translations are read again on their next use.
     */
    public static void init() {
        if (currentLanguage == null) {
            currentLanguage = PreferencesManager.getSharedPreferences().getString(CURRENT_LANGUAGE, Locale.getDefault().getLanguage());
        }
        table = null;
    }

    @Nullable
    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    /** The two-letter code of the current language (of the device's when none is set). */
    public static String getLanguageCode() {
        String lang = currentLanguage != null ? currentLanguage : Locale.getDefault().getLanguage();
        return lang.length() > 2 ? lang.substring(0, 2) : lang;
    }

    public static void setLanguage(String lang) {
        if (!StringUtils.equals(lang, currentLanguage)) {
            currentLanguage = lang;
            PreferencesManager.setParameter(null, CURRENT_LANGUAGE, lang);
            EventBus.getDefault().post(new LocalizationEntry());
        }
    }

    public static void clearCurrentLanguage() {
        currentLanguage = null;
        PreferencesManager.getSharedPreferences().edit().remove(CURRENT_LANGUAGE).apply();
    }

    public static boolean isEmpty() {
        return table().isEmpty();
    }

    /** The text in the current language, or null. */
    @Nullable
    public static String tOrNull(@Nullable String key) {
        String lang = currentLanguage;
        if (key == null || lang == null) return null;
        Map<String, String> texts = table().get(lang);
        return texts != null ? texts.get(key) : null;
    }

    /** The text in the current language, or "". */
    public static String t(@Nullable String key) {
        return StringUtils.defaultString(tOrNull(key));
    }

    /** The text in the current language, or the fallback when there is none. */
    public static String tf(@Nullable String key, String fallbackText) {
        return StringUtils.defaultIfEmpty(tOrNull(key), fallbackText);
    }

    /** The text in the current language, or the key itself (null only for a null key). */
    @Deprecated
    public static String tf(@Nullable String key) {
        return tf(key, key);
    }

    /** The text in the current language, else in any other language, else "". */
    public static String tOtherLangs(@Nullable String key) {
        String text = tOrNull(key);
        if (text != null || key == null) return StringUtils.defaultString(text);
        for (HashMap<String, String> texts : table().values()) {
            if (texts.get(key) != null) return texts.get(key);
        }
        return "";
    }

    public static synchronized void storeTranslations(@Nullable final TranslationsJSON translations, final String connection) {
        if (translations == null) return;
        final RuntimeExceptionDao<LocalizationEntry, String> dao = dao();
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Map.Entry<String, HashMap<String, String>> language : translations.entrySet()) {
                    if (language.getValue() == null) continue;
                    for (Map.Entry<String, String> text : language.getValue().entrySet()) {
                        dao.createOrUpdate(new LocalizationEntry(connection, language.getKey(), text.getKey(), text.getValue()));
                    }
                }
                return null;
            }
        });
        reload();
        EventBus.getDefault().post(new LocalizationEntry());
    }

    public static synchronized void deleteTranslationsForConnection(String connection) {
        try {
            DeleteBuilder<LocalizationEntry, String> deleteBuilder = dao().deleteBuilder();
            deleteBuilder.where().eq("connection", new SelectArg(connection));
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        reload();
        EventBus.getDefault().post(new LocalizationEntry());
    }

    private static HashMap<String, HashMap<String, String>> table() {
        HashMap<String, HashMap<String, String>> t = table;
        if (t == null) t = reload();
        return t;
    }

    private static synchronized HashMap<String, HashMap<String, String>> reload() {
        HashMap<String, HashMap<String, String>> newTable = new HashMap<>();
        for (LocalizationEntry entry : dao().queryForAll()) {
            HashMap<String, String> texts = newTable.get(entry.lang);
            if (texts == null) newTable.put(entry.lang, texts = new HashMap<>());
            texts.put(entry.key, entry.translation);
        }
        table = newTable;
        return newTable;
    }

    private static RuntimeExceptionDao<LocalizationEntry, String> dao() {
        return BaseDatabase.getRTDao(LocalizationEntry.class);
    }
}
