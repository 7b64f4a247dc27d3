/*
 * Keeps the stop-to-poi links in stop_points, each holding its route, its stop and the poi.
 * RoutePoint.getClosestPoisOfType reads the links of one stop through STOP_COLUMN, and clearRoute
 * deletes all of a route's links through ROUTE_COLUMN.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Links a poi of a route to the stop it belongs to (made by Route.addPoi).
 */
@DatabaseTable(tableName = "stop_points")
public class StopPoint extends BaseDaoEnabled {
    private static final String TAG = CodeUtils.getTag(StopPoint.class);

    static final String ROUTE_COLUMN = "route_id";
    static final String STOP_COLUMN = "stop_id";

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField(foreign = true, columnName = ROUTE_COLUMN)
    Route route;

    @DatabaseField(foreign = true, columnName = STOP_COLUMN)
    RoutePoint stop;

    /**
     * Auto-refresh loads the whole Point with each link, which getClosestPoisOfType needs to read
     * point_type; route and stop hold only their ids.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "point_id")
    Point point;

    /**
     * Needed by ORMLite to build rows it reads.
     */
    StopPoint() {
    }

    StopPoint(Route route, RoutePoint stop, Point point) {
        this.route = route;
        this.stop = stop;
        this.point = point;
    }

    /** Removes every link of the route. */
    public static void clearRoute(Route route) {
        RuntimeExceptionDao<StopPoint, Integer> dao = DatabaseHelper.getStopPointDao();
        try {
            DeleteBuilder<StopPoint, Integer> db = dao.deleteBuilder();
            // SelectArg binds the route id as a query parameter instead of pasting it into the
            // SQL.
            db.where().eq(ROUTE_COLUMN, new SelectArg(route.getId()));
            db.delete();
        } catch (SQLException e) {
            // The error is only logged, so a caller cannot tell whether links were left behind.
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }
}
