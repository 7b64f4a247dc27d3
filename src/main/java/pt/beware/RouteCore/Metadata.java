/*
 * Keeps name/value pairs as rows, each with a unique name and a serialized value. getMetadata
 * builds a new map on every call and fills it from all rows. Only put is overridden: it writes the
 * row first and then the in-memory entry, so removals and other changes stay in memory.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.ListUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One named value of the core's persisted properties.
 */
@DatabaseTable(tableName = "metadata")
public class Metadata extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    Integer id;

    /**
     * One row per name, so put finds at most one row for a key.
     */
    @DatabaseField(unique = true)
    String name;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    Serializable value;

    /**
     * Used by ORMLite and by put to build rows.
     */
    Metadata() {
    }

    /**
     * All stored properties. put writes through to the database; values must be Serializable.
     */
    public static Map<String, Object> getMetadata() {
        return new PersistedMap();
    }

    private static class PersistedMap extends HashMap<String, Object> {
        PersistedMap() {
            for (Metadata m : DatabaseHelper.getMetadataDao().queryForAll()) {
                // super.put keeps loading from writing the rows back.
                super.put(m.name, m.value);
            }
        }

        @Override
        public Object put(String key, Object value) {
            RuntimeExceptionDao<Metadata, Integer> dao = DatabaseHelper.getMetadataDao();
            // The existing row is reused by name; createOrUpdate then updates it by its id, or
            // inserts a new row.
            Metadata row = ListUtils.first(dao.queryForEq("name", new SelectArg(key)));
            if (row == null) {
                row = new Metadata();
                row.name = key;
            }
            // A value that is not Serializable throws here, before anything is written.
            row.value = (Serializable) value;
            dao.createOrUpdate(row);
            // Returns the previous in-memory value.
            return super.put(key, value);
        }
    }
}
