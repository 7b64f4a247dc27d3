package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;

import java.util.List;

/**
 * A point the user made: it lives in the pois table with type user, with plain-text name and
 * description instead of translation keys.
 */
public class UserPoint extends Point {

    /**
     * Keeps the user points in memory, so that wiping the route tables does not lose them.
     */
    public static final class Manager {
        @Nullable private static List<Point> userPoints;

        private Manager() {
        }

        /** Loads the user points once; later calls write back any that the table lost. */
        public static synchronized void checkDB() {
            if (userPoints == null) {
                userPoints = query();
                return;
            }
            RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
            for (Point p : userPoints) {
                dao.createIfNotExists(p);
            }
        }

        /** Restores lost user points, then reads them again from the table. */
        public static synchronized void reload() {
            checkDB();
            userPoints = query();
        }

        private static List<Point> query() {
            return DatabaseHelper.getPointRuntimeDao().queryForEq("point_type", new SelectArg(PointType.user.name()));
        }
    }
}
