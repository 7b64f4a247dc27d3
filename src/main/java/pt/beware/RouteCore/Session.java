package pt.beware.RouteCore;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A named visit of a route (and roadbook). Dates are stored as "yyyy-MM-dd HH:mm:ss..." text, so
 * a day is found with a LIKE on its prefix.
 */
@DatabaseTable(tableName = "sessions")
public class Session extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField
    String name;

    @DatabaseField(columnName = "date", dataType = DataType.DATE_STRING)
    Date date;

    @DatabaseField(columnName = "last_open", dataType = DataType.DATE_STRING)
    Date lastOpen;

    @DatabaseField(foreign = true, columnName = "route_id")
    Route route;

    @DatabaseField(foreign = true, columnName = "roadbook_id")
    Roadbook roadbook;

    Session() {
    }

    Session(String name, Route route, Date date) {
        this(name, null, route, date);
    }

    Session(String name, Roadbook roadbook, Route route, Date date) {
        this.name = name;
        this.roadbook = roadbook;
        this.route = route;
        this.date = date;
        this.lastOpen = date;
    }
}
