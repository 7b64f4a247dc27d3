package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CalendarManager {
    private static final String TAG = CodeUtils.getTag(CalendarManager.class);
    static final String ROUTE_COLUMN = "route_id";

    private CalendarManager() {
    }

    /**
     * A custom day of the route decides first; otherwise a route with seasons is valid inside any
     * of them, and a route without seasons always.
     */
    public static boolean isRouteValidOnDate(Route route, Date date) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(date);
        try {
            CustomDay custom = ListUtils.first(DatabaseHelper.getCustomDayDao().queryBuilder().where()
                    .eq(ROUTE_COLUMN, new SelectArg(route.getId())).and().eq("date", new SelectArg(day)).query());
            if (custom != null) return custom.open;

            List<Season> seasons = DatabaseHelper.getSeasonDao().queryForEq(ROUTE_COLUMN, new SelectArg(route.getId()));
            if (seasons.isEmpty()) return true;
            for (Season s : seasons) {
                // yyyy-MM-dd texts sort as the dates do.
                if (day.compareTo(s.startDate) >= 0 && day.compareTo(s.endDate) <= 0) return true;
            }
            return false;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return true;
        }
    }
}
