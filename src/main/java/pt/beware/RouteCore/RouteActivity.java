package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Something to do at a route point (JSON of ActivitiesJSON.activities: point_id, code_name,
 * multimedia). Its id is made from the route and its place in the list.
 */
@DatabaseTable(tableName = "activities")
public class RouteActivity extends BaseDaoEnabled {

    @DatabaseField(id = true)
    String id;

    @DatabaseField(foreign = true, columnName = "route_id")
    Route route;

    @DatabaseField
    int order;

    /** Id of the route point it belongs to. */
    @DatabaseField
    int point_id;

    @DatabaseField
    String code_name;

    /** File names, as in a Point's "_m". */
    @DatabaseField
    String multimedia;

    public void setupFromJSON(Route route, int order) {
        this.route = route;
        this.order = order;
        this.id = route.getId() + "_" + order;
    }
}
