package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Marks a point (by id) as accessible.
 */
@DatabaseTable(tableName = "accessible_points")
public class AccessiblePoint extends BaseDaoEnabled {

    @DatabaseField(id = true)
    Integer id;
}
