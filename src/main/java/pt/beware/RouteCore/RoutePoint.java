package pt.beware.RouteCore;


import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A point of a route, in the route's order: a stop, or a point that belongs to the stop before
 * it (parent_stop).
 */
@DatabaseTable(tableName = "route_points")
public class RoutePoint extends Point {

    private static final String TAG = CodeUtils.getTag(RoutePoint.class);

    @DatabaseField
    int order;

    /** 0 for the first stop. */
    @DatabaseField
    int stopNumber;

    @DatabaseField(foreign = true)
    RoutePoint parent_stop;

    @DatabaseField
    boolean hidden;

    /** For stops of invisible sequences: the piece of the route line to the next stop ("x y,x y"). */
    @DatabaseField
    String section;

    RoutePoint() {
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isStop() {
        return getType() == PointType.Stop;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** With fromOne the first stop is 1, as shown to the user; otherwise 0. */
    public int getStopNumber(boolean fromOne) {
        return fromOne ? stopNumber + 1 : stopNumber;
    }

    public List<RCLocation> getSection() {
        return Route.parseLine(section);
    }

    public List<RouteActivity> getActivities() {
        return DatabaseHelper.getActivityDao().queryForEq("point_id", new SelectArg(getId()));
    }

    /** The pois linked to this stop (see Route.addPoi) whose type is in types. */
    public List<Point> getClosestPoisOfType(EnumSet<PointType> types) {
        List<Point> result = new ArrayList<>();
        try {
            List<StopPoint> links = DatabaseHelper.getStopPointDao().queryBuilder()
                    .where().eq(StopPoint.STOP_COLUMN, new SelectArg(getId())).query();
            for (StopPoint link : links) {
                Point p = link.point;
                if (p != null && p.point_type != null && types.contains(p.getType())) result.add(p);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return result;
    }
}
