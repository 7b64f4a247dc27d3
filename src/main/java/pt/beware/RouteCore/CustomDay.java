package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A day (yyyy-MM-dd) on which a route is open or closed whatever its seasons say.
 */
@DatabaseTable(tableName = "custom_days")
public class CustomDay extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField(foreign = true, columnName = CalendarManager.ROUTE_COLUMN)
    Route route;

    @DatabaseField
    String date;

    @DatabaseField
    boolean open;
}
