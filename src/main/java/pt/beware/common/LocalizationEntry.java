package pt.beware.common;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One translated text: key in lang, stored for a connection (the owner of the translation, such as
 * a route or "APP"). Also posted on the EventBus when the translations change.
 */
@DatabaseTable(tableName = "LocalizationEntry")
public class LocalizationEntry extends BaseDaoEnabled<LocalizationEntry, String> {
    @DatabaseField(id = true) String id;
    @DatabaseField String key;
    @DatabaseField String lang;
    @DatabaseField String translation;
    @DatabaseField String connection;

    LocalizationEntry() {
    }

    LocalizationEntry(String connection, String lang, String key, String translation) {
        this.id = connection + "/" + lang + "/" + key;
        this.connection = connection;
        this.lang = lang;
        this.key = key;
        this.translation = translation;
    }
}
