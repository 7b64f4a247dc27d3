/*
 * Stores one row per point recorded in a Session: a generated id, the session's foreign key and
 * the point's id.
 */
package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point seen during a session.
 */
@DatabaseTable(tableName = "session_entries")
public class SessionEntry extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField(foreign = true, columnName = "session_id")
    Session session;

    /**
     * A plain id, not a foreign reference, so loading an entry never loads a point.
     */
    @DatabaseField
    int point_id;
}
