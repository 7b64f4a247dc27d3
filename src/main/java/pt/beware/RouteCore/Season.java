package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A period (yyyy-MM-dd, both days included) in which a route is open. See CalendarManager.
 */
@DatabaseTable(tableName = "seasons")
public class Season extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField(foreign = true, columnName = CalendarManager.ROUTE_COLUMN)
    Route route;

    @DatabaseField
    String startDate;

    @DatabaseField
    String endDate;
}
