/*
 * Keeps a process-wide core that reads routes, roadbooks, points, sessions and localization
 * entries from an ORMLite database, caches them in memory, and runs Bolts task chains that sync
 * this data with a server and queue multimedia downloads. A sync fetches a listing, compares it
 * with the stored rows, deletes the old rows and stores the new ones, fetches each route's
 * description into route points and POIs, and then scans the stored text for file names that are
 * missing on disk. The in-memory caches (routes, roadbooks, validRoutes, routePointMapping) are
 * built lazily on first use. Whenever the database changes underneath them, clearCaches sets them
 * back to null. init must run before getCore or getInstance return anything, and the MODE chosen
 * there decides which caches are preloaded and which sync paths are allowed.
 */
package pt.beware.RouteCore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Sync.ActivitiesJSON;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.Sync.RoadbooksJSON;
import pt.beware.RouteCore.Sync.RouteDescriptionJSON;
import pt.beware.RouteCore.Sync.RouteListingJSON;
import pt.beware.common.Localization;
import pt.beware.common.LocalizationEntry;
import pt.beware.common.SyncState;
import pt.beware.common.TranslationsJSON;

public class RouteCore {

    public static final String CALENDAR_VERSION = "calendarVersion";
    /**
     * A {@link Metadata} property that is true when no multimedia files were left to download.
     */
    public static final String DOWNLOADED = "Downloaded";
    private static final String TAG = "RouteCore";
    public static final String ROUTE_SCHEDULES = "routeSchedules";

    public static final int MAX_RETRIES = 10;

    public static boolean GET_CLOSEST_POINT_FROM_RADIUS = false;
    /**
     * Global switch read by arePoisAssociatedByRadius. When it is false, radius association is off
     * for every route, whatever the route's own isPoisByRadius returns.
     */
    public static boolean CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS = true;

    /**
     * The singleton, assigned only by init. getCore and getInstance return null until init runs.
     * Each later init call replaces it with a new core whose caches start empty.
     */
    private static RouteCore instance;
    /**
     * Reflective handle to a static no-argument getHelper on the chosen DatabaseHelper class. It
     * is static so that a helper class picked with setHelperClass before init is kept, because the
     * constructor installs the default only while this is still null.
     */
    private static Method databaseHelperMethod;

    /**
     * Filled lazily by getAnyBaseMultimediaUrl from the first route with a non-blank base URL,
     * then reused while it stays non-blank. clearCaches does not reset it, so it outlives route
     * reloads.
     */
    private String baseMultimediaUrl;
    /**
     * Routes keyed by id_route, built by getRoutes. Null means "not loaded", and clearCaches,
     * clear and getRouteDescription set it back to null to force a reload from the database on the
     * next read.
     */
    @Nullable HashMap<Integer, Route> routes;
    /**
     * Roadbooks keyed by their id, built by getRoadbooks on first use and dropped by clearCaches
     * or clear.
     */
    @Nullable SparseArray<Roadbook> roadbooks;
    /**
     * Routes valid on the date when getValidRoutes first ran. The date is not checked again until
     * the caches are cleared, so a core kept alive past a day boundary still returns the earlier
     * day's set.
     */
    @Nullable
    ArrayList<Route> validRoutes;

    /**
     * Lets only one online app-translation request run at a time. getAppTranslations and
     * getOnlineAppTranslations take it with compareAndSet and release it in their final
     * continuation. Offline reads never take it.
     */
    private AtomicBoolean requestingTranslations = new AtomicBoolean();

    /**
     * Set from outside through setBasePath; getBasePath only logs when it is still null and
     * returns it anyway.
     */
    private File basePath;

    /** Starts the multimedia check and download in the background. */
    private Continuation<Void, Task<Void>> downloadMultimedia = new Continuation<Void, Task<Void>>() {
        @Override
        public Task<Void> then(Task<Void> task) throws Exception {
            // Returns null at once, so the sync chain ends without waiting for the scan or the
            // downloads. Errors raised inside the background scan do not reach the chain that
            // attached this continuation.
            checkMultimediaAsyncV2();
            return null;
        }
    };
    /**
     * Maps a route point's originalId to the valid routes containing a point with that originalId.
     * It is built by one grouped query in getRoutesForPoint and depends on validRoutes, so both
     * are reset together.
     */
    @Nullable private SparseArray<Route[]> routePointMapping;
    public Context context;
    /**
     * Fixed at init. It picks which cache setups preloads, whether routes get a per-route
     * multimedia path, whether app translations are fetched at all, and whether checkForUpdates is
     * supported.
     */
    public final MODE mode;
    /**
     * Types used by the overloads that take no type set. When it is null, getPattern falls back to
     * image extensions and getStuffToDownload skips the audio pass.
     */
    public EnumSet<Multimedia.Type> limitAutoDownloadTo;

    /**
     * Private, so instances come only from init, which also stores the result as the singleton.
     */
    private RouteCore(Context context, MODE mode) {
        this.context = context;
        this.mode = mode;

        // Installs the default helper only when none was chosen, so a DatabaseHelper subclass set
        // earlier through setHelperClass is not overwritten.
        if (databaseHelperMethod == null) {
            setHelperClass(DatabaseHelper.class);
        }
    }

    /**
     * Wipes every route-related table, including stored translations, then reloads app
     * translations and drops all in-memory and DAO object caches.
     */
    public void deleteAllRouteData() {
        try {
            // Points and route points, which carry id_route, are cleared before the routes they
            // point to, and routes before roadbooks.
            DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
            DatabaseHelper.getStopPointDao().deleteBuilder().delete();
            DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
            DatabaseHelper.getRouteDao().deleteBuilder().delete();
            DatabaseHelper.getRoadbookDao().deleteBuilder().delete();
            DatabaseHelper.getActivityDao().deleteBuilder().delete();
            DatabaseHelper.getLocalizationEntryDao().deleteBuilder().delete();
            // Runs through the singleton, which is this object only when it was created by init.
            // In ROUTELISTING mode, fromDB true reads the stored app translations and then starts
            // an online refresh (see getAppTranslations); in ROADBOOK mode nothing happens.
            RouteCore.getCore().getAppTranslations(true);
            // Without this step the route map and the DAO object caches would keep serving objects
            // whose rows were just deleted.
            clearCaches();
            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Same sequence as deleteAllRouteData except that LocalizationEntry rows are kept, so route
     * and app texts survive the wipe.
     */
    public void deleteAllRouteDataExceptTranslations() {
        try {
            DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
            DatabaseHelper.getStopPointDao().deleteBuilder().delete();
            DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
            DatabaseHelper.getRouteDao().deleteBuilder().delete();
            DatabaseHelper.getRoadbookDao().deleteBuilder().delete();
            DatabaseHelper.getActivityDao().deleteBuilder().delete();
            RouteCore.getCore().getAppTranslations(true);
            clearCaches();
            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns one row per originalId for a point_type, optionally limited to one route. Grouping
     * merges points that several rows share. A SQL error gives an empty list instead of an
     * exception.
     */
    public static List<Point> getRoutePoisOfType(@Nullable Route route, String type) {
        List<Point> pois;
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            Where<Point, Integer> where = qb.where();
            where.eq("point_type", type);

            // and(2) combines the two clauses already on the where stack into point_type = type
            // AND id_route = route id. With a null route only the type clause is left.
            if (route != null) {
                where.eq("id_route", route.getId());
                where.and(2);
            }

            // The database picks which row of each originalId group is returned, so the other
            // columns may come from any of the grouped rows.
            qb.groupBy("originalId");

            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    /**
     * Matches the stored point_type text against the given string, across all routes and without
     * merging rows by originalId. A SQL error gives an empty list.
     */
    public static List<Point> getPoisOfType(String type) {
        List<Point> pois;
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            qb.where().eq("point_type", type);
            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    /**
     * Get POIS by app section code
     *
     * @param codes App Section codes to include
     * @return POI's
     */
    public static List<Point> getPointsOfAppSection(List<Route.AppSectionCode> codes) {

        // Loads every row of the points and route points tables into memory and keeps those whose
        // route, looked up in the cached route map, has an app section code in codes. Points with
        // no route, or whose route is not in the cache, are dropped. This costs one full read of
        // both tables on every call.
        RuntimeExceptionDao<pt.beware.RouteCore.Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
        RuntimeExceptionDao<RoutePoint, Integer> routeDao = DatabaseHelper.getRoutePointDao();

        List<pt.beware.RouteCore.Point> allPoints = dao.queryForAll();
        allPoints.addAll(routeDao.queryForAll());

        Log.d("PLACES", "Got points with size: " + allPoints.size());

        List<pt.beware.RouteCore.Point> filteredPoints = new ArrayList<>();

        for (pt.beware.RouteCore.Point p : allPoints) {
            if (p.getRoute() != null) {
                // Reads the route from the in-memory map rather than from the point's own route
                // field, so the section code comes from the loaded Route. The first such lookup
                // builds the route cache.
                Route r = RouteCore.getCore().getRoute(p.getRoute().getId());
                Log.d("PLACES", "Selected route for point: " + r);
                if (r != null && r.getAppSectionCode() != null) {
                    if (codes.contains(r.getAppSectionCode())) {
                        filteredPoints.add(p);
                    }
                }
            }
        }

        return filteredPoints;
    }

    /**
     * Uses an IN clause over the given enum types. Requesting user points first runs
     * UserPoint.Manager.checkDB, so that manager's work happens before the query reads the table.
     */
    public static List<Point> getPoisOfType(Point.PointType... types) {
        List<Point> pois;
        if (ArrayUtils.contains(types, pt.beware.RouteCore.Point.PointType.user)) {
            UserPoint.Manager.checkDB();
        }
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            // The cast makes the array itself the list of IN values rather than one varargs
            // element.
            qb.where().in("point_type", (Object[]) types);
            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    /**
     * Get Pois with specific types and filtering by subtype name code
     *
     * @param filters List of subtype names
     */
    public static List<Point> getPoisOfTypeFiltered(List<String> filters, Point.PointType... types) {
        // Both conditions must hold: subTypeNameCode in filters AND point_type in types. A SQL
        // error gives an empty list.
        List<Point> pois;
        Log.d("PLACES", "Get Pois");
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            Where<Point, Integer> w = qb.where();
            w.in("subTypeNameCode", filters).and().in("point_type", (Object[]) types);
            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    /**
     * Caches are dropped before the helper rebuilds the database, so no object from the old tables
     * stays reachable through this core.
     */
    public void reset() {
        clearCaches();
        getHelperOrFail().recreateDatabase();
    }

    /**
     * Lists each distinct lang that has at least one entry whose key matches Route_name_%. For
     * example, entries for one route in "en" and "pt" give ["en", "pt"]. A SQL error gives an
     * empty list.
     */
    @NonNull
    public static List<String> getAvailableLanguagesFromRoutes() {
        List<String> result;
        try {
            RuntimeExceptionDao<LocalizationEntry, String> dao = DatabaseHelper.getLocalizationEntryDao();
            GenericRawResults<Object[]> rawResults = dao.queryRaw("SELECT DISTINCT lang FROM LocalizationEntry WHERE \"key\" LIKE 'Route_name_%'", new DataType[]{DataType.STRING});
            result = new ArrayList<>();
            List<Object[]> res = rawResults.getResults();
            for (Object[] resultArray : res) {
                result.add((String) resultArray[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            result = new ArrayList<>();
        }
        return result;
    }

    public static List<RoutePoint> getRoutePoints() {
        RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
        return dao.queryForAll();
    }

    /**
     * Ids of zero or below return null without a query. Otherwise the first route whose
     * original_route_id equals the given id is returned.
     */
    @Nullable
    public static Route getRouteByOriginalId(int ori_id) {
        if (ori_id <= 0) return null;
        RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();
        return ListUtils.first(dao.queryForEq("original_route_id", ori_id));
    }

    /**
     * Builds the full filtered list from getValidRoutesForLanguage only to test whether it is
     * empty.
     */
    public static boolean hasValidRoutesForLanguage() {
        return !getValidRoutesForLanguage().isEmpty();
    }

    // Init

    static RouteCore init(Context context, RouteCore.MODE mode) {
        // The singleton is set before Localization.init and setups run, so code called during
        // setups that reaches for getCore already sees the new instance.
        instance = new RouteCore(context, mode);
        Localization.init();
        instance.setups();
        return instance;
    }

    /**
     * Warms the cache that matches the mode: the roadbook map for ROADBOOK, the route map for
     * ROUTELISTING.
     */
    private void setups() {
        if (mode == RouteCore.MODE.ROADBOOK) {
            getRoadbooks();
        } else if (mode == RouteCore.MODE.ROUTELISTING) {
            getRoutes();
        }
    }

    public static RouteCore getInstance() {
        return instance;
    }

    /**
     * Same field as getInstance; both return null before init.
     */
    public static RouteCore getCore() {
        return instance;
    }

    /**
     * Returns null only when no helper method was ever set. Any reflective failure, including one
     * thrown inside getHelper, is logged and rethrown as a RuntimeException.
     */
    @Nullable
    public static DatabaseHelper getHelper() {
        DatabaseHelper ret = null;
        if (databaseHelperMethod != null) {
            try {
                ret = (DatabaseHelper) databaseHelperMethod.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    /**
     * Unlike getHelper, throws when no helper method is set instead of returning null.
     */
    public static DatabaseHelper getHelperOrFail() {
        if (databaseHelperMethod == null) throw new RuntimeException("databaseHelperMethod not set");
        DatabaseHelper ret;
        try {
            ret = (DatabaseHelper) databaseHelperMethod.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return ret;
    }

    /**
     * The method is looked up by name with no parameters and later invoked with a null receiver,
     * so the class must declare a static getHelper(). A missing method fails here with a
     * RuntimeException rather than at first use.
     */
    static void setHelperClass(Class<? extends DatabaseHelper> dbHelperClass) {
        try {
            databaseHelperMethod = dbHelperClass.getDeclaredMethod("getHelper");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    // Instance Methods

    @Nullable
    public Route getRoute(Integer id) {
        // A null id throws at once. An unknown id returns null after the route map has been loaded
        // on demand.
        if (id == null) {
            throw new NullPointerException("ID is Null!");
        }

        if (routes == null) {
            getRoutes();
        }

        // getRoutes always assigns the map when it was null, which is what this assertion relies
        // on.
        assert routes != null;
        return routes.get(id);
    }

    /**
     * Builds the route map once from the database. On that first call it returns the queried list;
     * on later calls it returns the live values view of the map, so callers then see removals made
     * by deleteRoute.
     */
    @SuppressLint("UseSparseArrays")
    public Collection<Route> getRoutes() {
        Collection<Route> listOfRoutes = null;
        Log.d("MULTIMEDIA_URL", "Get routes " + routes);
        if (routes == null) {
            routes = new HashMap<Integer, Route>();
            RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();

            // If reading the routes table throws, for example when stored rows can't be mapped,
            // the routes, route points and points tables are emptied. The map stays empty rather
            // than half-filled.
            try {
                listOfRoutes = dao.queryForAll();
            } catch (RuntimeException e) {
                Log.w(TAG, e);
                try {
                    dao.deleteBuilder().delete();
                    DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
                    DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
                } catch (SQLException e1) {
                    Log.e(TAG, "" + e1.getMessage(), e1);
                }
            }

            // listOfRoutes stays null when the read failed, and the empty map's values are
            // returned instead.
            if (listOfRoutes != null) {
                for (Route route : listOfRoutes) {
                    routes.put(route.id_route, route);
                    if (mode == RouteCore.MODE.ROUTELISTING) {
                        // In ROUTELISTING mode each route gets its own multimedia folder named
                        // after its id, for example id 7 gives Utils.getFullPath("route_7").
                        route.setMultimediaPath(Utils.getFullPath("route_" + route.getId()));
                    }
                }
            }
        }
        return listOfRoutes != null ? listOfRoutes : routes.values();
    }

    /**
     * Always reads the routes table fresh, unlike getRoutes. The cast relies on ORMLite's
     * queryForAll returning an ArrayList.
     */
    public ArrayList<Route> getRoutesList() {
        RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();
        ArrayList<Route> result = (ArrayList<Route>) dao.queryForAll();
        for (Route route : result) {
            if (mode == RouteCore.MODE.ROUTELISTING) {
                route.setMultimediaPath(Utils.getFullPath("route_" + route.getId()));
            }
        }

        // When the table and the cached map disagree in size, the caches are rebuilt so that later
        // getRoute calls match the database. The list already built is still the one returned.
        if (result.size() != this.getRoutes().size()) {
            clearCaches();
            getRoutes();
        }

        return result;
    }

    /**
     * Builds the roadbook map once from getRoadbookList and then keeps returning that same
     * instance until the caches are cleared.
     */
    @NonNull
    public SparseArray<Roadbook> getRoadbooks() {

        if (roadbooks == null) {
            roadbooks = new SparseArray<Roadbook>();
            List<Roadbook> list = getRoadbookList();
            for (Roadbook r : list) {
                roadbooks.put(r.id, r);
            }
        }
        return roadbooks;
    }

    final private static List<Roadbook> getRoadbookList() {
        RuntimeExceptionDao<Roadbook, Integer> dao = DatabaseHelper.getRoadbookDao();
        return dao.queryForAll();
    }

    /**
     * A null id throws. Otherwise the lookup goes through the lazily built roadbook map and
     * returns null for an unknown id.
     */
    public @Nullable
    Roadbook getRoadbook(Integer id) {
        if (id == null) {
            throw new NullPointerException("ID is Null!");
        }
        return getRoadbooks().get(id);
    }

    /**
     * Linear scan in map order; the first roadbook whose route list contains r by equals wins.
     * When none matches, a warning is logged and null is returned.
     */
    public @Nullable
    Roadbook getRoadbookContainingRoute(@NonNull Route r) {
        for (int i = 0; i < getRoadbooks().size(); i++) {
            // getRoadbooks in the loop condition has already filled the field, which is why the
            // assertion holds.
            assert roadbooks != null;
            if (roadbooks.valueAt(i).getRoutes().contains(r)) {
                return roadbooks.valueAt(i);
            }
        }
        Log.w(TAG, "getRoadbookContainingRoute did not found roadbook for route " + r);
        return null;
    }

    /**
     * Computed once with the current date and cached; see validRoutes.
     */
    public ArrayList<Route> getValidRoutes() {
        if (validRoutes == null) {
            validRoutes = getValidRoutesOnDate(new Date());
        }
        return validRoutes;
    }

    /**
     * Uses whatever Localization currently reports as the language; a null language makes the
     * delegate throw.
     */
    @NonNull
    public static List<Route> getValidRoutesForLanguage() {
        return getValidRoutesForLanguage(Localization.getCurrentLanguage());
    }

    /**
     * Same selection as getValidRoutesForLanguage(String), but the SQL orders the ids with
     * RANDOM(), so the order changes between calls.
     */
    public static List<Route> getValidRoutesForLanguageSortedByExpTypes(@NonNull String languageCode) {
        if (languageCode == null) {
            throw new RuntimeException("Code must not be null!");
        }

        ArrayList<Route> filteredRoutes = new ArrayList<>();

        // The join keeps a route only when a LocalizationEntry key equals its code_name in the
        // requested language, so routes without a name in that language are left out.
        final String exp = "SELECT DISTINCT routes.id_route FROM LocalizationEntry join routes on key = code_name WHERE key like \"Route_name_%\" and lang = ? ORDER BY RANDOM()";

        try {
            RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();
            RawRowMapper<String> mapper = new RawRowMapper<String>() {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    return resultColumns[0];
                }
            };
            // Each row's first column is the id as text; the language code is lowercased before
            // binding.
            List<String> ids = dao.queryRaw(exp, mapper, languageCode.toLowerCase()).getResults();

            Date date = new Date();

            // The check on the device year only shows a toast. Filtering still uses the device's
            // date.
            if (Calendar.getInstance().get(Calendar.YEAR) < 2015) {
                CodeUtils.toast("Your phone seems to have a wrong date.");
            }

            for (String id : ids) {
                // Ids come as strings and go through the singleton's route map, so a route in the
                // table but missing from the map returns null and is skipped.
                Route r = instance.getRoute(Integer.parseInt(id));
                if (r != null && CalendarManager.isRouteValidOnDate(r, date)) {
                    filteredRoutes.add(r);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return filteredRoutes;
    }

    /**
     * Same join as the random variant, ordered by num_order ascending. For example, ids "3" and
     * "5" where route 5 is not valid today give a list holding only route 3. A SQL error returns
     * whatever was collected, which is empty when the query itself failed.
     */
    @NonNull
    public static List<Route> getValidRoutesForLanguage(@NonNull String languageCode) {

        if (languageCode == null) {
            throw new RuntimeException("Code must not be null!");
        }

        ArrayList<Route> filteredRoutes = new ArrayList<>();

        final String exp = "SELECT DISTINCT routes.id_route FROM LocalizationEntry join routes on key = code_name WHERE key like \"Route_name_%\" and lang = ? ORDER BY num_order ASC";

        try {
            RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();
            // Clears the route DAO's object cache before the raw query. The Route objects returned
            // still come from the in-memory map through getRoute.
            dao.clearObjectCache();
            RawRowMapper<String> mapper = new RawRowMapper<String>() {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    return resultColumns[0];
                }
            };

            List<String> ids = dao.queryRaw(exp, mapper, languageCode.toLowerCase()).getResults();
            Log.d("ROUTES", "Ids size: " + ids.size());
            Date date = new Date();

            if (Calendar.getInstance().get(Calendar.YEAR) < 2015) {
                CodeUtils.toast("Your phone seems to have a wrong date.");
            }

            for (String id : ids) {
                Log.d("ROUTES", "Get route for id: " + id);
                Route r = instance.getRoute(Integer.parseInt(id));
                Log.d("ROUTES", "Route is valid: " + r);
                if (r != null && CalendarManager.isRouteValidOnDate(r, date)) {
                    filteredRoutes.add(r);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return filteredRoutes;
    }

    /**
     * Tests each route from getRoutes with CalendarManager for the given date and keeps those that
     * pass, in getRoutes' iteration order.
     */
    public ArrayList<Route> getValidRoutesOnDate(Date date) {
        ArrayList<Route> filteredRoutes = new ArrayList<Route>();
        for (Route r : this.getRoutes()) {
            if (CalendarManager.isRouteValidOnDate(r, date)) {
                filteredRoutes.add(r);
            }
        }
        return filteredRoutes;
    }

    /**
     * Looks up by primary key in the route points table only; null when absent.
     */
    @Nullable
    public static RoutePoint getRoutePointById(int id) {
        RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
        return dao.queryForId(id);
    }

    /**
     * Route points are checked before the points table, so an id present in both resolves to the
     * route point.
     */
    @Nullable
    public static Point getPointById(int id) {
        Point ret = getRoutePointById(id);

        if (ret == null) {
            RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
            ret = dao.queryForId(id);
        }

        return ret;
    }

    /**
     * First route point whose originalId matches; null both when none matches and when the query
     * fails.
     */
    @Nullable
    public static RoutePoint getRoutePointByOriginalId(int originalId) {
        RoutePoint result = null;
        try {
            RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
            QueryBuilder<RoutePoint, Integer> qb = dao.queryBuilder();
            qb.where().eq("originalId", originalId);
            result = qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Finds a POI by originalId, limited by an IN clause built from the cached routes, so POIs of
     * routes not in the map are not returned. A SQL error gives null.
     */
    @Nullable
    public Point getPoiByOriginalId(int originalId) {
        Point result = null;
        try {
            RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
            QueryBuilder<Point, Integer> qb = dao.queryBuilder();
            Where<Point, Integer> where = qb.where();
            where.eq("originalId", originalId);
            where.in("id_route", getRoutes());
            where.and(2);

            result = qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return result;
    }

    // DEBUG


    public static void printAllRoadbooks() {
        // Reads roadbooks straight from the database and calls isDownloaded(true) on each before
        // logging it, then logs its routes as a tree in which the last route gets a distinct
        // prefix.
        final List<Roadbook> roadbooks = DatabaseHelper.getRoadbookDao().queryForAll();
        for (final Roadbook roadbook : roadbooks) {
            roadbook.isDownloaded(true);
            Log.i(TAG, "" + roadbook);
            List<Route> routes = roadbook.getRoutes();
            if (routes.isEmpty()) continue;
            // The loop stops one short so that the last route is logged separately with the
            // closing prefix; the empty check above keeps routes.size() - 1 from going negative.
            for (int i = 0; i < routes.size() - 1; i++) {
                Route route = routes.get(i);
                Log.i(TAG, "\u251c\u2500 " + route);
            }
            Log.i(TAG, "\u2514\u2500 " + routes.get(routes.size() - 1));
        }
    }

    /**
     * Logs every stored route through its toString, reading the table rather than the cache.
     */
    public static void printAllRoutes() {
        RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();
        for (Route r : dao.queryForAll()) {
            Log.i(TAG, "\u2014\u2014 " + r.toString());
        }
    }

    /**
     * Only ROUTELISTING is supported; ROADBOOK throws synchronously instead of returning a faulted
     * task. The fresh server listing is compared with the stored routes, and a sticky has-update
     * event is posted when there are changes. Nothing is stored here; the comparison result is
     * passed on for the caller to act on.
     */
    public Task<ListUtils.ListComparator<Route>> checkForUpdates(@Nullable ArrayList<Integer> tagIds) {
        Log.i(TAG, "check For Updates");
        if (mode == RouteCore.MODE.ROUTELISTING) {
            return fetchRouteListingAsyncSilent(tagIds).onSuccess(new Continuation<RouteListingJSON, ListUtils.ListComparator<Route>>() {
                @Override
                public ListUtils.ListComparator<Route> then(Task<RouteListingJSON> task) throws Exception {
                    // Has errors will be handled by the continuation below.
                    final ArrayList<Route> routes = task.getResult().getRoutes();
                    final ListUtils.ListComparator<Route> result = ListUtils.ListComparator.compute2(getRoutesList(), routes);
                    if (result.hasChanges()) SyncState.postStickyHasUpdate();
                    return result;
                }
            }).continueWith(TaskUtils.<ListUtils.ListComparator<Route>>getPassThruLogErrorContinuation());
        } else
            throw new UnsupportedOperationException("Updates for Roadbooks haven't been implemented yet.");
    }

    /**
     * Reads app translations in ROUTELISTING mode and stores them under "APP". With fromDB true,
     * or while Localization is empty, the read is offline, and its success starts a second call
     * with fromDB false. In any other mode, or while an online request is already running, a
     * completed task with a null result is returned.
     */
    public Task<Object> getAppTranslations(boolean fromDB) {

        if (mode == MODE.ROUTELISTING) {
            // For example, fromDB false with Localization empty gives offline true: the stored
            // copy is loaded first, and the online call follows from the success continuation.
            final boolean offline = fromDB || Localization.isEmpty();

            // Because of short-circuiting, compareAndSet runs only for online requests, so offline
            // reads never take or hold the flag and can overlap freely.
            if (offline || requestingTranslations.compareAndSet(false, true)) {
                return MySightApi2.getAppTranslations(offline).onSuccess(new Continuation<TranslationsJSON.TranslationsContainerJSON, Void>() {
                    @Override
                    public
                    @Nullable
                    Void then(Task<TranslationsJSON.TranslationsContainerJSON> tcj) throws Exception {
                        // A null container becomes an error here, which the next continuation logs
                        // and rethrows.
                        if (tcj.getResult() == null)
                            throw new RuntimeException("Translations returned nothing!");

                        tcj.getResult().translations.store("APP");

                        // re-download asynchronously
                        if (offline) getAppTranslations(false);
                        return null;
                    }
                }).continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) throws Exception {
                        // Only an online call took the flag, so only an online call releases it.
                        // Releasing it from an offline call could free a guard held by another
                        // request.
                        if (!offline) requestingTranslations.set(false);
                        if (TaskUtils.hasErrors(TAG, "handleAppTranslations error", task)) throw task.getError();
                        return task.getResult();
                    }
                });
            }
        }
        Log.v(TAG, "Skipping app translations");

        return Task.forResult(null);
    }

    /**
     * Always asks the server and needs ROUTELISTING mode and a free flag. The flag is released
     * whether the request succeeded or failed, and a fault is rethrown so the caller's task fails.
     */
    public Task<Void> getOnlineAppTranslations() {

        Log.d("TRANSLATIONS", "MODE " + mode);

        if (mode == MODE.ROUTELISTING && requestingTranslations.compareAndSet(false, true)) {
            return MySightApi2.getAppTranslations(false).onSuccess(new Continuation<TranslationsJSON.TranslationsContainerJSON, Void>() {
                @Override
                public Void then(Task<TranslationsJSON.TranslationsContainerJSON> tcj) throws Exception {
                    tcj.getResult().translations.store("APP");
                    return null;
                }
            }).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    requestingTranslations.set(false);
                    if (task.isFaulted()) throw task.getError();
                    return task.getResult();
                }
            });
        } else {
            Log.v(TAG, "Skipping app translations");
            return Task.forResult(null);
        }

    }

    /**
     * A server route counts as different when no cached route has its id, when the versions
     * differ, or when the cached copy was never downloaded.
     */
    @Deprecated
    private boolean isDifferentFromCurrent(Route pR2) {
        Route currentRoute = getRoute(pR2.getId());

        return currentRoute == null || currentRoute.version != pR2.version || currentRoute.downloadStatus == Route.DownloadStatus.NOT_DOWNLOADED;
    }

    /**
     * Compares only presence and version with the cached roadbook of the same id.
     */
    @Deprecated
    private boolean isDifferentFromCurrent(Roadbook pRb) {
        Roadbook currentRoadbook = getRoadbook(pRb.getId());

        return currentRoadbook == null || currentRoadbook.version != pRb.version;
    }

    /**
     * Same resets as clearCaches except that UserPoint.Manager is not reloaded.
     */
    public void clear() {
        routes = null;
        roadbooks = null;
        validRoutes = null;
        routePointMapping = null;
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getRoadbookDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getActivityDao().clearObjectCache();
        DatabaseHelper.getStopPointDao().clearObjectCache();
    }

    /**
     * Sets all four in-memory caches to null and clears the object caches of six DAOs, then
     * reloads user points. baseMultimediaUrl and cachedRoadbook are not touched, nor are the
     * LocalizationEntry or Session DAO caches.
     */
    private void clearCaches() {
        routes = null;
        roadbooks = null;
        validRoutes = null;
        routePointMapping = null;
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getRoadbookDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getActivityDao().clearObjectCache();
        DatabaseHelper.getStopPointDao().clearObjectCache();

        UserPoint.Manager.reload();
    }

    /**
     * Deletes routes based on their app section code
     *
     * @param oldObjects     List of routes
     * @param appSectionCode App section codes to delete
     */
    void deleteRoutes(List<Route> oldObjects, List<Route.AppSectionCode> appSectionCode) {
        // Only routes whose section code is in the given list are deleted, so a sync limited to
        // some sections leaves the routes of other sections in place.
        for (Route oldObject : oldObjects) {
            if (appSectionCode.contains(oldObject.getAppSectionCode())) {
                Log.d("INITIAL_FLOW", "Deleting " + oldObject.getName());
                deleteRoute(oldObject);
            }
        }
    }

    /**
     * Deletes every route given, whatever its section.
     */
    void deleteRoutes(List<Route> oldObjects) {
        for (Route oldObject : oldObjects) {
            deleteRoute(oldObject);
        }
    }

    /**
     * Removes a route's stop points, route points, POIs and translations, drops it from the cached
     * map, then deletes its row. The dependent rows go first because they are found through the
     * route's id.
     */
    void deleteRoute(Route route) {
        RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();

        StopPoint.clearRoute(route);
        deleteRoutePoints(route);
        deletePOIs(route);
        Localization.deleteTranslationsForConnection(route.getTranslationConnection());

        if (routes != null) {
            routes.remove(route.id_route);
        }

        // The counts before and after are only used for the log line.
        long countBefore = dao.countOf();
        int i = route.id_route;
        dao.delete(route);
        Log.v(TAG, "Deleted route " + i + ". Table count before: " + countBefore + " now: " + dao.countOf());
    }

    /**
     * A null route does nothing. Otherwise every POI whose id_route matches is deleted, and a SQL
     * error is logged rather than thrown.
     */
    private static void deletePOIs(Route route) {
        if (route == null) return;
        RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
        try {
            DeleteBuilder<Point, Integer> pdb = dao.deleteBuilder();
            long countBefore = dao.countOf();
            pdb.where().eq("id_route", route.getId());
            int deleted = pdb.delete();
            Log.v(TAG, "Deleted " + deleted + " pois. Table count before: " + countBefore + " now: " + dao.countOf());
            Log.d("INITIAL_FLOW", "Deleted " + deleted + " points");
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Same pattern as deletePOIs, applied to the route points table.
     */
    private static void deleteRoutePoints(Route route) {
        if (route == null) return;
        RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
        try {

            DeleteBuilder<RoutePoint, Integer> pdb = dao.deleteBuilder();
            long countBefore = dao.countOf();
            pdb.where().eq("id_route", route.getId());
            int deleted = pdb.delete();
            Log.v(TAG, "Deleted " + deleted + " route points. Table count before: " + countBefore + " now: " + dao.countOf());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Deletes activities whose route_id foreign field refers to r; the Route object is passed and
     * matched through its foreign id. Failures are only logged.
     */
    private static void deleteRouteActivities(Route r) {
        RuntimeExceptionDao<RouteActivity, String> dao = DatabaseHelper.getActivityDao();
        try {
            DeleteBuilder<RouteActivity, String> db = dao.deleteBuilder();
            db.where().eq("route_id", r);
            int deleted = db.delete();
            Log.v(TAG, "Deleted " + deleted + " activities.");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Releases one reference to the database helper held through ORMLite's OpenHelperManager.
     */
    public static void finish() {
        OpenHelperManager.releaseHelper();
    }

    // MULTIMEDIA

    private void checkMultimediaAsyncV2() {
        // Starts the scan on the Bolts background executor and discards the task, so neither the
        // count nor any error reaches the caller.
        Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return checkMultimedia(limitAutoDownloadTo);
            }
        });
    }

    /**
     * Same background scan as checkMultimediaAsyncV2, but the caller gets the task holding the
     * number of files queued.
     */
    public Task<Integer> checkMultimediaAsync() {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return checkMultimedia(limitAutoDownloadTo);
            }
        });
    }

    /**
     * Runs in the background with quieter set. That flag is only logged, so the files queued are
     * the same as for checkMultimediaAsync.
     */
    public Task<Integer> checkMultimediaAsyncQuiet() {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return checkMultimedia(limitAutoDownloadTo, true, null);
            }
        });
    }

    /**
     * Runs the scan on the calling thread, so it blocks for the database reads and file checks.
     */
    public int checkMultimedia() {
        return checkMultimedia(limitAutoDownloadTo);
    }

    public int checkMultimediaQuiet() {
        return checkMultimedia(limitAutoDownloadTo, true, null);
    }

    /**
     * Downloads all the necessary multimedia files. All the roadbooks and routes needs to be added to the Core already.
     *
     * @return number of files queued for downloaded
     */
    public int checkMultimedia(EnumSet<Multimedia.Type> types) {
        // Delegates with quieter false and no precomputed list, so the database is scanned.
        return checkMultimedia(types, false, null);
    }

    /**
     * Downloads the necessary multimedia files. All the roadbooks and routes needs to be added to
     * the Core already.
     *
     * @param types    types of files to consider
     * @param quieter  quiet mode flag (only logged)
     * @param toUpdate list of files to process
     * @return number of files queued for downloaded
     */
    public int checkMultimedia(@Nullable EnumSet<Multimedia.Type> types, boolean quieter, @Nullable Collection<FileDownloader.Download> toUpdate) {
        // When toUpdate is given, the database scan is skipped and that collection is queued as it
        // stands.
        Log.d("MULTIMEDIA", "Quiet " + quieter);

        final Collection<FileDownloader.Download> downloads = (toUpdate == null ? getStuffToDownload(types) : toUpdate);
        Log.d("MULTIMEDIA", "Check multimedia download " + downloads.size() + " multimedias");
        final int size = downloads.size();
        Log.i(TAG, "Requesting " + size + " files.");
        for (FileDownloader.Download multimedia : downloads) {
            Log.v(TAG, multimedia.file + "");
        }

        // DOWNLOADED is set when files are queued, not when they finish. True only means that
        // nothing was missing at scan time. For example, 3 missing files are queued, the flag is
        // set to false and 3 is returned.
        if (size != 0) {
            FileDownloader.downloadFiles(downloads);
            Metadata.getMetadata().put(DOWNLOADED, false);
        } else {
            Metadata.getMetadata().put(DOWNLOADED, true);
        }

        return size;
    }

    /** Detect and return Multimedia Files that need to be downloaded.
     * Same as {@link #getStuffToDownload(EnumSet) getStuffToDownload(limitAutoDownloadTo)}
     */
    public Collection<FileDownloader.Download> getStuffToDownload() {
        // Uses limitAutoDownloadTo, which may be null and then means image extensions only.
        return getStuffToDownload(limitAutoDownloadTo);
    }

    /** Detect and return Multimedia Files that need to be downloaded.
     * @param types List of multimedia types to check for.
     */
    public Collection<FileDownloader.Download> getStuffToDownload(@Nullable EnumSet<Multimedia.Type> types) {

        // With no routes there is nothing to resolve relative names against, so an empty list is
        // returned without touching the disk.
        if (getRoutes().isEmpty()) return new ArrayList<>();

        final HashSet<FileDownloader.Download> result = new HashSet<>();

        File folder = Utils.getFullPath("");
        String baseMultimediaUrl = getAnyBaseMultimediaUrl();
        // The pattern is applied with find, so one column value can yield several names. For
        // example, ["a.jpg","b.png"] with a null type set yields a.jpg and then b.png, because
        // [^"]+ stops at each quote.
        final Pattern pattern = getPattern(types);

        try {
            // This rawQuery catches multimedia from routes, route points, activities and pois, additionalInfoStr from pois and route points and icon_link from pois and route points.
            String sql =
                    "SELECT multimedia FROM routes where multimedia is not NULL\n" +
                    "union \n" +
                    "Select multimedia from route_points where multimedia is not NULL\n" +
                    "union \n" +
                    "Select multimedia from activities where multimedia is not NULL\n" +
                    "union \n" +
                    "select multimedia from pois where multimedia is not NULL\n" +
                    "union \n" +
                    "select additionalInfoStr from pois where additionalInfoStr is not NULL\n" +
                    "union \n" +
                    "select additionalInfoStr from route_points where additionalInfoStr is not NULL\n" +
                    "union \n" +
                    "select DISTINCT icon_link from pois where icon_link is not NULL\n" +
                    "union \n" +
                    "select DISTINCT icon_link from route_points where icon_link is not NULL";

            for (String[] resultArray : DatabaseHelper.getRouteDao().queryRaw(sql).getResults()) {
                Matcher matcher = pattern.matcher(resultArray[0]);
                while (matcher.find()) {
                    processStrToDownload(result, folder, baseMultimediaUrl, matcher.group(1));
                }
            }

            // Audio file names live in translations rather than in these columns, so they are
            // added by a second pass, only when AUDIO is requested. That pass requires each whole
            // translation to match the pattern.
            if (types != null && types.contains(Multimedia.Type.AUDIO)) {
                List<String> audios = getAllMultimediaFilesForCurrentLang(pattern);
                if (audios != null) {
                    for (String s : audios) {
                        processStrToDownload(result, folder, baseMultimediaUrl, s);
                    }
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();

        return result;
    }

    /**
     * Builds downloads for given names against context.getExternalFilesDir(null) rather than
     * Utils.getFullPath(""), so it only matches the other scans when the two resolve to the same
     * folder.
     */
    public Collection<FileDownloader.Download> filenameListToDownloads(Collection<String> multimediaFiles) {
        final HashSet<FileDownloader.Download> result = new HashSet<>(multimediaFiles.size());
        String baseMultimediaUrl = getAnyBaseMultimediaUrl();
        final File folder = context.getExternalFilesDir(null);
        for (String s : multimediaFiles) {
            processStrToDownload(result, folder, baseMultimediaUrl, s);
        }
        return result;
    }

    /**
     * A null or empty set falls back to common image extensions. Otherwise the extensions are each
     * type's string form joined with |, so two types whose strings are x and y give
     * ([^"]+\.(?:x|y)). Matching ignores case.
     */
    protected static Pattern getPattern(@Nullable EnumSet<Multimedia.Type> types) {
        Pattern pattern;
        if (types == null || types.isEmpty()) {
            pattern = Pattern.compile("([^\"]+\\.(?:jpg|jpeg|gif|bmp|png))", Pattern.CASE_INSENSITIVE);
        } else {
            String exts = StringUtils.join(types, "|");
            pattern = Pattern.compile("([^\"]+\\.(?:" + exts + "))", Pattern.CASE_INSENSITIVE);
        }
        return pattern;
    }

    public String getAnyBaseMultimediaUrl() {
        String baseMultimediaUrl;
        // A cached non-blank value is returned without reading routes.
        if (StringUtils.isNotBlank(this.baseMultimediaUrl)) {
            baseMultimediaUrl = this.baseMultimediaUrl;
        } else {
            final Collection<Route> routes = getRoutes();
            Log.d("MULTIMEDIA_URL", "Routes size: " + routes.size());
            // With no routes the field stays unset and "" is returned.
            if (routes.isEmpty()) return "";
            Iterator<Route> iterator = getRoutes().iterator();
            if (iterator.hasNext()) this.baseMultimediaUrl = iterator.next().getBaseMultimediaUrl();
            Log.d("MULTIMEDIA_URL", "Multimedia url: " + this.baseMultimediaUrl);
            // Walks the routes until one has a non-blank base URL. If none does, the last route's
            // value is kept, which may itself be blank or null.
            while (StringUtils.isBlank(this.baseMultimediaUrl) && iterator.hasNext())
                this.baseMultimediaUrl = iterator.next().getBaseMultimediaUrl();
            baseMultimediaUrl = this.baseMultimediaUrl;
        }
        return baseMultimediaUrl;
    }

    /**
     * Spaces become %20. A relative name is appended to the base URL; its local name is
     * Utils.machinify of the name, which is how Multimedia looks it up. An absolute URL uses its
     * last path segment as the local name. For "img/a b.jpg" the URL is the base URL followed by
     * img/a%20b.jpg, and the local file is img/a_b.jpg under folder. Names bundled in the package,
     * and files that already exist (even empty ones), are not queued.
     */
    protected static void processStrToDownload(HashSet<FileDownloader.Download> result, File folder, String baseMultimediaUrl, String group) {
        String url, baseName;
        url = group.replace(" ", "%20");
        // The http prefix test also matches https, so both are taken as absolute URLs.
        if (!url.startsWith("http")) {
            baseName = Utils.machinify(group);
            url = baseMultimediaUrl + url;
        } else {
            baseName = NetworkingUtils.getLastSegmentOfURL(url);
        }
        // Bundled names are checked by local name before the disk, so a packaged file is never
        // queued even when no copy exists on storage.
        if (!UIL.existsOnPackage(baseName)) {
            File file = new File(folder, baseName);
            if (!file.exists()) {
                result.add(new FileDownloader.Download(url, file));
            }
        }
    }

    /**
     * Returns the .mp3 translation values of the current language, or of every language when none
     * is set, since "%" then matches any lang. A non-null pattern must match a whole value, not
     * just part of it. A SQL error gives null instead of an empty list.
     */
    @Nullable
    public static List<String> getAllMultimediaFilesForCurrentLang(@Nullable Pattern pattern) {
        List<String> results;

        try {
            RuntimeExceptionDao<LocalizationEntry, String> leDao = DatabaseHelper.getLocalizationEntryDao();
            QueryBuilder<LocalizationEntry, String> qb = leDao.queryBuilder();
            qb.selectRaw("translation");
            String currentLanguage = StringUtils.defaultString(Localization.getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: " + currentLanguage);

            qb.where().like("translation", "%.mp3") //
                    .and().like("lang", currentLanguage);
            // The statement is prepared as text and run raw, so rows come back as String arrays
            // holding only the translation column rather than mapped entities.
            GenericRawResults<String[]> rawResults = leDao.queryRaw(qb.prepareStatementString());
            results = new ArrayList<>();

            for (String[] resultArray : rawResults.getResults()) {

                if (pattern != null && !pattern.matcher(resultArray[0]).matches()) continue;

                results.add(resultArray[0]);
            }

        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            results = null;
        }
        return results;
    }

    /**
     * Returns the .mp3 translations of this route's translation connection in the current language
     * that are neither in the app's asset root nor among the external .mp3 files. Names are
     * compared exactly, case included. A SQL error gives null.
     */
    @Nullable
    public HashSet<String> getAllMp3ForCurrentLang(Route route) {
        long startTime = SystemClock.uptimeMillis();
        String translationConnection = route.getTranslationConnection();

        HashSet<String> results;
        try {

            long startTimeEx = SystemClock.uptimeMillis();
            // Both file lists are built before the query so that the timing log can show how long
            // gathering them took.
            List<String> assetFiles = FileUtils.assetsFileList(context.getResources(), null);
            List<String> sdcardFiles = FileUtils.extFileList(null, Pattern.compile(".*\\.mp3", Pattern.CASE_INSENSITIVE));
            HashSet<String> existingFiles = new HashSet<>(ListUtils.merge(assetFiles, sdcardFiles)); // case sensitive
            long durationEx = SystemClock.uptimeMillis() - startTimeEx;


            long startTimeDB = SystemClock.uptimeMillis();
            RuntimeExceptionDao<LocalizationEntry, String> leDao = DatabaseHelper.getLocalizationEntryDao();
            QueryBuilder<LocalizationEntry, String> qb = leDao.queryBuilder();
            qb.selectRaw("translation");
            String currentLanguage = StringUtils.defaultString(Localization.getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: " + currentLanguage);
            qb.where().like("translation", "%.mp3") //
                    .and().like("lang", currentLanguage).and().eq("connection", translationConnection);
            String queryStr = qb.prepareStatementString();
            GenericRawResults<String[]> rawResults = leDao.queryRaw(queryStr);
            List<String[]> translations = rawResults.getResults();
            long durationDB = SystemClock.uptimeMillis() - startTimeDB;



            long startTimeComp = SystemClock.uptimeMillis();
            results = new HashSet<>();

            for (String[] resultArray : translations) {
                if (!existingFiles.contains(resultArray[0])) results.add(resultArray[0]);
            }
            long durationComp = SystemClock.uptimeMillis() - startTimeComp;


            long duration = SystemClock.uptimeMillis() - startTime;
            // The three durations are only logged; the result does not depend on them.
            Log.d(TAG, String.format("getAllMp3ForCurrentLang - Total: %d ms ; Gathering Existing: %d ms ; BD: %d ms ; Comparison: %d ms", duration, durationEx, durationDB, durationComp));
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            results = null;
        }
        return results;
    }

    /**
     * Queues downloads for the point icon links that aren't available locally.
     */
    private static void addPointLinkIcons(Collection<FileDownloader.Download> multimediaList, File folder, HashSet<String> existingMultimediaFiles) {
        // Icon links of POIs and route points are merged by the union, so a link shared by both
        // tables is looked at once.
        String raw = "select DISTINCT icon_link from pois where icon_link is not NULL\n" +
                "union\n" +
                "select DISTINCT icon_link from route_points where icon_link is not NULL";
        final String[] NO_ARGS = new String[0];
        final RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
        GenericRawResults<String[]> res = dao.queryRaw(raw, NO_ARGS);

        // The column is found by name instead of assuming position 0.
        int index = Arrays.asList(res.getColumnNames()).indexOf("icon_link");
        try {
            final List<String[]> result = res.getResults();
            for (String[] s : result) {
                final String url = s[index];
                // The local name is the part after the last slash; for example, a link ending in
                // /icons/bus.png gives bus.png. A link with no slash keeps its whole text.
                final String filename = url.substring(url.lastIndexOf("/") + 1);
                if (existingMultimediaFiles.contains(filename)) continue;
                // Names already known are skipped before the protocol check, so only unknown
                // relative links log a warning.
                if (!url.startsWith("http")) {
                    Log.w(TAG, new RuntimeException("Missing protocol! " + url));
                    continue;
                }
                File f = new File(folder, filename);
                if (!f.exists()) multimediaList.add(new FileDownloader.Download(url, f));
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }


    }

    /**
     * When Route is a Roadbook route, clears all the Activities related to the Route.
     *
     * @param result A RouteDescriptionJSON that represents the Route.
     */
    private void updateWithRouteDescription(final Route route, final RouteDescriptionJSON result, boolean hackListing) {

        // Replaces the stored points of a route with those of a fetched description, then marks
        // the route TEXT_DOWNLOADED, stores its line and base URL, and writes its translations
        // last. Callers in this file run it from Bolts continuations, so it runs on whatever
        // thread completes the description task.
        final RuntimeExceptionDao<RoutePoint, Integer> routePointRuntimeDao = DatabaseHelper.getRoutePointDao();
        final RuntimeExceptionDao<Route, Integer> routeRuntimeDao = DatabaseHelper.getRouteDao();

        if (mode == RouteCore.MODE.ROADBOOK) {
            deleteRouteActivities(route);
        }

        // Stop points are cleared on every path, including when hackListing keeps the existing
        // points.
        StopPoint.clearRoute(route);

        // With hackListing true the old route points and POIs stay, and the createOrUpdate calls
        // below merge the new rows over them.
        if (!hackListing) {

            // Ensure Clear
            deleteRoutePoints(route);
            deletePOIs(route);
        }


        // Numbers stops in order and ties each other point to the last stop before it. For
        // example, A, B(stop), C, D(stop), E gives A hidden, B stop 0, C under B, D stop 1, E
        // under D, with orders 0 to 4.
        int stopN = 0;
        RoutePoint lastStop = null;
        final ArrayList<RoutePoint> routePoints = new ArrayList<>();
        for (int i = 0; i < result.routePoints.size(); i++) {
            RoutePoint rp = result.routePoints.get(i);
            rp.setOrder(i);
            rp.setRoute(route);
            if (rp.isStop()) {
                lastStop = rp;
                rp.stopNumber = stopN++;
            } else {
                if (lastStop == null) {
                    // points before the first stop will be hidden
                    rp.setHidden(true);
                } else {
                    rp.parent_stop = lastStop;
                }
            }
            rp.fixIconLink(route.getBaseMultimediaUrl());
            routePoints.add(rp);
        }

        // All route points are written in one ORMLite batch, with each point's ratings saved right
        // after it.
        routePointRuntimeDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (final RoutePoint rp : routePoints) {
                    routePointRuntimeDao.createOrUpdate(rp);
                    rp.saveRoutePointRatings();
                }
                return null;
            }
        });


        // POIs
        final ArrayList<Point> pointsToSave = new ArrayList<>();
        for (Point poi : result.pois) {
            poi.fixIconLink(route.getBaseMultimediaUrl());
            poi.setRoute(route);
            // Only the points that route.addPoi returns are saved; a null return leaves that POI
            // out.
            Point createdPoi = route.addPoi(poi);
            if (createdPoi != null) {
                pointsToSave.add(createdPoi);
            }
        }

        final RuntimeExceptionDao<Point, Integer> pointDao = DatabaseHelper.getPointRuntimeDao();
        pointDao.callBatchTasks(new Callable<Object>() {
            @Override public Object call() throws Exception {
                for (Point point : pointsToSave) {
                    pointDao.createOrUpdate(point);
                    point.savePointRatings();
                }
                return null;
            }
        });


        // Line Points
        route.setLine(result.mapPoint);
        Log.d("MULTIMEDIA_URL", "Url received from server: " + result.baseMultimediaUrl);

        // Finish

        route.setDownloadStatus(Route.DownloadStatus.TEXT_DOWNLOADED);
        route.setBaseMultimediaUrl(result.baseMultimediaUrl);
        routeRuntimeDao.update(route);

        // AFTER UPDATING
        routeRuntimeDao.refresh(route);
        // Only invisible_sequence routes split their line. A failure there is logged and does not
        // stop the translations from being stored.
        if (route.getType() == Route.RouteType.invisible_sequence) {
            try {
                route.splitLine(routePointRuntimeDao);
            } catch (Exception e)  {
                Log.e(TAG, "Exception on splitLine", e);
            }
        }

        Log.d("TRANSLATIONS2", "Begin write");

        // Translations are written last, so an exception earlier in this method leaves the route
        // without them.
        Localization.storeTranslations(result.translations, route.getTranslationConnection());
        Log.d("TRANSLATIONS2", "End write");
    }

    /**
     * Both the global switch and the route's own flag must be true.
     */
    private static boolean arePoisAssociatedByRadius(Route route) {
        return CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS && route.isPoisByRadius();
    }

    /**
     * Updates a Route with the downloaded activities, saves the activities to database and marks the
     * Route as text & media downloaded.
     *
     * @param route        The route that the activities belong to.
     * @param activityData A JSON object containing the activities.
     */
    private static void updateWithActivities(Route route, ActivitiesJSON activityData) {

        // A null activityData changes nothing, not even the download status. A non-null one marks
        // the route ALL_DOWNLOADED even when its activity list is empty.
        RuntimeExceptionDao<RouteActivity, String> activityDao = DatabaseHelper.getActivityDao();

        if (activityData != null) {
            List<RouteActivity> activities = activityData.activities;
            if (activities != null && !activities.isEmpty()) {
                for (int i = 0; i < activities.size(); i++) {
                    RouteActivity activity = activities.get(i);
                    // Each activity is given its route and its position in the list before being
                    // stored.
                    activity.setupFromJSON(route, i);
                    activityDao.createOrUpdate(activity);
                }
            }
            route.clearCaches();
            route.setDownloadStatusAndUpdate(Route.DownloadStatus.ALL_DOWNLOADED);

            Localization.storeTranslations(activityData.translations, route.getTranslationConnection());
        }
    }

    // SESSIONS

    public static List<Session> getSessionsForTodayForRoute(Route r) {
        // Uses today's date, matched by day only; see getSessionsForDateAndRoute.
        return getSessionsForDateAndRoute(new Date(), r);
    }

    public static List<Session> getSessionsForToday() {
        return getSessionsForDateAndRoute(new Date(), null);
    }

    /**
     * Matches sessions whose date text starts with the day in yyyy-MM-dd form. The UK locale keeps
     * the digits ASCII whatever the device locale. A null roadbook means all roadbooks. Results
     * come newest date first, and a SQL error gives an empty list.
     */
    public static List<Session> getSessionsForDateAndRoadbook(Date date, Roadbook r) {
        RuntimeExceptionDao<Session, Integer> dao = DatabaseHelper.getSessionDao();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String todayDate = df.format(date) + "%";
        List<Session> sessions;
        try {
            QueryBuilder<Session, Integer> qb = dao.queryBuilder();
            Where<Session, Integer> where = qb.where();
            where.raw("date like '" + todayDate + "'");
            if (r != null) where.and().eq("roadbook_id", r);
            qb.orderBy("date", false);
            sessions = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            sessions = new ArrayList<Session>();
        }
        return sessions;
    }

    /**
     * Same day match as the roadbook variant, with an optional route filter and ordered by
     * last_open, most recent first.
     */
    @NonNull
    public static List<Session> getSessionsForDateAndRoute(Date date, @Nullable Route r) {

        RuntimeExceptionDao<Session, Integer> dao = DatabaseHelper.getSessionDao();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String todayDate = df.format(date) + "%";
        List<Session> sessions;
        try {
            QueryBuilder<Session, Integer> qb = dao.queryBuilder();
            Where<Session, Integer> where = qb.where();
            where.raw("date like '" + todayDate + "'");
            if (r != null) where.and().eq("route_id", r);
            qb.orderBy("last_open", false);
            sessions = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            sessions = new ArrayList<Session>();
        }
        return sessions;
    }

    /**
     * Stamps the session with the current time and stores it at once.
     */
    public static Session newSession(final String customName, final Route r) {
        Session session = new Session(customName, r, new Date());
        DatabaseHelper.getSessionDao().create(session);
        return session;
    }

    public static Session newSession(final String customName, final Roadbook roadb, final Route r) {
        Session session = new Session(customName, roadb, r, new Date());
        DatabaseHelper.getSessionDao().create(session);
        return session;
    }

    // Download methods
    public File getBasePath() {
        // Logs a stack trace when the path was never set, then returns it anyway, so callers can
        // still receive null.
        if (basePath == null) {
            Log.e(TAG, "Roadbook path NOT set!", new IllegalStateException());
        }
        return basePath;
    }

    public void setBasePath(File basePath) {
        this.basePath = basePath;
    }

    /**
     * Downloads all the files used by the routes of the Roadbook
     *
     * @param roadbook The Roadbook that will have all the files downloaded
     */
    public static void downloadRoadbookMultimedia(Roadbook roadbook) {
        // A roadbook with no base URL is skipped with a warning. Otherwise every reference it
        // reports, unfiltered, is downloaded into Utils.getFullPath("").
        if (roadbook.getBaseMultimediaUrl() == null) {
            Log.w("Base Multimedia URL of Roadbook " + roadbook.getId() + " is NULL! Skipping download roadbook multimedia");
        } else {
            Set<String> multimediaFilenames = roadbook.getAllMultimediaReferences(null);
            Log.v(TAG, "Roadbook " + roadbook.getId() + " Finished, contains " + multimediaFilenames.size() + " multimedia files");
            downloadFiles(multimediaFilenames, roadbook.getBaseMultimediaUrl(), "");
        }
    }

    /**
     * Instance shortcut that applies limitAutoDownloadTo to the static variant.
     */
    public void downloadRouteMultimedia(Route route) {
        downloadRouteMultimedia(route, limitAutoDownloadTo);
    }

    /**
     * Downloads all the files used by the route.
     *
     * @param route The Route that will have all the files downloaded
     */
    public static void downloadRouteMultimedia(Route route, @Nullable EnumSet<Multimedia.Type> types) {
        // A null type set gives a null pattern, so the route reports its references without a type
        // filter.
        Set<String> multimediaFilenames = gatherFileReferences(route, types);
        String baseMultimediaUrl = route.getBaseMultimediaUrl();
        String basePath = "";
        downloadFiles(multimediaFilenames, baseMultimediaUrl, basePath);
    }

    /**
     * Wraps route.getAllMultimediaReferences in a set and logs how long the call took.
     */
    private static Set<String> gatherFileReferences(Route route, EnumSet<Multimedia.Type> types) {

        Log.v(TAG, "gatherFileReferences downloadRouteMultimedia " + route.getId());

        Set<String> multimediaFilenames = new HashSet<>();

        Pattern pattern = types == null ? null : Multimedia.getPatternForTypes(types);

        long bt = System.currentTimeMillis();
        multimediaFilenames.addAll(route.getAllMultimediaReferences(pattern));
        long at = System.currentTimeMillis();

        long duration = at - bt;

        Log.d(TAG, "gatherFileReferences downloadRouteMultimedia " + route.getId() + " getAllMultimediaReferences " + types + " time " + duration + "ms");

        return multimediaFilenames;
    }

    /**
     * Same as the route variant, applied to a roadbook.
     */
    private static Set<String> gatherFileReferences(Roadbook roadbook, EnumSet<Multimedia.Type> types) {

        Log.v(TAG, "gatherFileReferences downloadRoadbookMultimedia " + roadbook.getId());

        Set<String> multimediaFilenames = new HashSet<>();

        Pattern pattern = types == null ? null : Multimedia.getPatternForTypes(types);

        long bt = System.currentTimeMillis();
        multimediaFilenames.addAll(roadbook.getAllMultimediaReferences(pattern));
        long at = System.currentTimeMillis();

        long duration = at - bt;

        Log.d(TAG, "gatherFileReferences downloadRoadbookMultimedia " + roadbook.getId() + " getAllMultimediaReferences " + types + " time " + duration + "ms");

        return multimediaFilenames;
    }

    /**
     * Names without a dot are taken as not being files and are skipped. A file is queued when its
     * length is 0, which covers both missing and empty files, unlike processStrToDownload, which
     * skips any file that exists. For example, a missing map.png is queued from the base URL plus
     * map.png into the machinified local name.
     */
    private static void downloadFiles(Set<String> multimediaFilenames, String baseMultimediaUrl, String basePath) {
        File folder = Utils.getFullPath(basePath);
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();

        List<FileDownloader.Download> download = new ArrayList<>();

        for (String file : multimediaFilenames) {
            if (file == null || !file.contains(".")) continue;
            String remote = file.replace(" ", "%20");
            String local = Utils.machinify(file);
            File f = new File(folder, local);
            if (f.length() == 0) {
                download.add(new FileDownloader.Download(baseMultimediaUrl + remote, f));
            }
        }
        final int size = download.size();
        Log.i(TAG, "Requested " + size + " files.");
        if (size != 0) FileDownloader.downloadFiles(download);
    }

    /**
     * Holder set from outside; clearCaches does not reset it.
     */
    public void setCachedRoadbook(Roadbook cachedRoadbook) {
        this.cachedRoadbook = cachedRoadbook;
    }

    private Roadbook cachedRoadbook;

    public Roadbook getCachedRoadbook() {
        return cachedRoadbook;
    }

    /**
     * Maps a server originalId to the local primary key of the first matching route point, or null
     * when none matches or the query fails.
     */
    public static @Nullable Integer convertPointServerIDToID(int serverID) {
        try {
            QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
            qb.selectColumns("id");
            qb.where().eq("originalId", serverID);
            String[] strings = qb.queryRawFirst();
            if (strings != null && strings.length > 0) {
                return Integer.parseInt(strings[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * Returns the order column of the first route point whose originalId equals the given text, or
     * null when none matches or the query fails.
     */
    public static @Nullable Integer convertPointServerIDToOrder(String serverID) {
        try {
            QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
            qb.selectColumns("order");
            qb.where().eq("originalId", serverID);
            String[] strings = qb.queryRawFirst();
            if (strings != null && strings.length > 0) {
                return Integer.parseInt(strings[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * Contract for items that can show experiences: their experience codes, a name, a location and
     * the first gallery string.
     */
    public static interface HasExperiences {

        /**
         * This method is responsible for retrieving which experiences to display for a POI/RoutePoint
         *
         * @return An ArrayList with experience codes
         */
        public ArrayList<Integer> getExperiences();

        public String getName();

        public RCLocation getLocation();

        public String getFirstGalleryString();
    }


    /**
     * On first use, one grouped query collects, for each originalId, the comma-joined id_route
     * values, and keeps only routes from getValidRoutes. The array length equals the number of ids
     * found. Valid routes are packed at the front and the remaining slots stay null; for example,
     * ids 3,5,9 with route 5 not valid give [route 3, route 9, null]. An unknown originalId
     * returns null.
     */
    @Nullable
    public Route[] getRoutesForPoint(RoutePoint rp) {
        if (routePointMapping == null) {
            try {
                RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
                QueryBuilder<RoutePoint, Integer> qb = dao.queryBuilder();
                qb.selectRaw("originalId", "group_concat(id_route, \",\") as routes");
                qb.groupBy("originalId");
                GenericRawResults<String[]> strings = dao.queryRaw(qb.prepareStatementString());
                routePointMapping = new SparseArray<>();


                SparseArray<Route> validRoutesMap = new SparseArray<Route>();
                for (Route route : getValidRoutes()) {
                    validRoutesMap.put(route.getId(), route);
                }


                for (String[] row : strings) {
                    String routesString = row[1];
                    String[] routeIds = routesString.split(",");
                    Route[] rs = new Route[routeIds.length];
                    for (int i = 0, next = 0, len = routeIds.length; i < len; i++) {
                        int id = Integer.parseInt(routeIds[i]);
                        if (validRoutesMap.indexOfKey(id) >= 0) {
                            rs[next++] = validRoutesMap.get(id);
                        }
                    }
                    routePointMapping.put(Integer.valueOf(row[0]), rs);
                }
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                // A failed grouping query is turned into an unchecked exception, and the mapping
                // stays partly built.
                throw new RuntimeException(e);
            }
        }
        return routePointMapping.get(rp.getOriginalId());
    }

    /**
     * Adds the row counts of both point tables in one scalar query.
     */
    public static long pointCount() {
        return DatabaseHelper.getRoutePointDao().queryRawValue("SELECT (SELECT COUNT(*) FROM route_points) + (select count(*) from pois)");
    }


    public enum MODE {ROUTELISTING, ROADBOOK}

    /**
     * Hook run by fullRouteSync after every route description has been fetched. When null, an
     * empty whenAll is used, which completes at once.
     */
    @Nullable
    public static Callable<Task<Void>> additionalSync;

    public Task<Void> fullRoadbookSync() {
        // Raises the shared sync counter; the final continuation lowers it under the same label.
        SyncState.syncIncrement("Roadbook Sync");

        return fetchRoadbooksAndProcessAsync()
                .onSuccessTask(new Continuation<List<Roadbook>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Roadbook>> roadbooksTask) throws Exception {
                        return fetchRoadbookListContents(roadbooksTask.getResult());
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<Void> voidTask) throws Exception {
                        return checkMultimediaAsync();
                    }
                })
                .continueWith(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> stuffToDownloadTask) throws Exception {
                        try {

                            // clear caches before returning, regardless of errors
                            clearCaches();

                            Exception exception = stuffToDownloadTask.getError();
                            if (exception != null) {
                                Log.w(TAG, "Errors during full route sync.");
                                //noinspection ThrowableResultOfMethodCallIgnored
                                TaskUtils.logAggregateException(exception);
                                SyncState.postError("Errors during full route sync: " + exception.getMessage());
                            }
                            printAllRoadbooks();

                            SyncState.syncDecrement("Roadbook Sync");
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage(), e);
                        }
                        return null;
                    }
                });
    }

    /**
     * Fetches a list of all Roadbooks, and gathers a list of all their Routes
     *
     * @return A Task holding the List<Roadbook> if successful
     */
    public Task<List<Roadbook>> fetchRoadbooksAndProcessAsync() {
        // Processing runs on the background executor. The counter is lowered on both the success
        // and the error path, and an error is rethrown so callers still see the fault.
        SyncState.syncIncrement("Get Roadbook List");
        SyncState.post(SyncState.State.FETCHING_LIST, null);
        return fetchRoadbooksAsync().onSuccess(new Continuation<RoadbooksJSON, List<Roadbook>>() {
            public List<Roadbook> then(Task<RoadbooksJSON> roadbooksJSONTask) throws Exception {
                List<Roadbook> roadbooks = processRoadbooks(roadbooksJSONTask.getResult());
                SyncState.post(SyncState.State.LIST_FETCHED, null);
                return roadbooks;
            }
        }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<List<Roadbook>, List<Roadbook>>() {
            @Override
            public List<Roadbook> then(Task<List<Roadbook>> task) throws Exception {
                if (TaskUtils.hasErrors(TAG, "Errors processing roadbook list", task)) {
                    SyncState.syncDecrement("Get Roadbook List");
                    throw task.getError();
                }
                SyncState.syncDecrement("Get Roadbook List");
                return task.getResult();
            }
        });
    }

    /**
     * Shortcut with forceDownload false, so routes already downloaded are not fetched again.
     */
    public Task<Void> syncRoutes(@Nullable ArrayList<Integer> contentLevels,
                                 ArrayList<Integer> tripProfiles,
                                 String refLat,
                                 String refLon,
                                 List<Route.AppSectionCode> appSectionCodes) {

        return syncRoutes(contentLevels, tripProfiles, refLat, refLon, appSectionCodes, false);
    }

    public Task<Void> syncRoutes(@Nullable ArrayList<Integer> contentLevels,
                                 ArrayList<Integer> tripProfiles,
                                 String refLat,
                                 String refLon,
                                 List<Route.AppSectionCode> appSectionCodes,
                                 boolean forceDownload) {

        return processSyncRoutes(contentLevels, tripProfiles, refLat, refLon, appSectionCodes, forceDownload);

    }

    /**
     * Fetches the listing, stores the route changes in the background, fetches descriptions for
     * routes in the requested sections, then starts the multimedia scan without waiting for it. A
     * failed listing fetch is rethrown so that the later onSuccessTask steps are skipped.
     */
    private Task<Void> processSyncRoutes(final ArrayList<Integer> contentLevels, final ArrayList<Integer> tripProfiles, final String refLat, final String refLon, final List<Route.AppSectionCode> appSectionCodes, final boolean forceDownload) {

        return fetchRouteListingAsync(contentLevels)
                .continueWithTask(new Continuation<RouteListingJSON, Task<List<Route>>>() {
                    @Override
                    public Task<List<Route>> then(Task<RouteListingJSON> routeListingTask) throws Exception {
                        if (routeListingTask.isFaulted()) {
                            Log.d("INITIAL_FLOW", "Task is faulted, error from server");
                            throw routeListingTask.getError();
                        } else {
                            return processRouteListing(routeListingTask.getResult(), appSectionCodes, forceDownload);
                        }
                    }
                })
                .onSuccessTask(new Continuation<List<Route>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Route>> routeListingTask) throws Exception {
                        Log.d("INITIAL_FLOW", "Download route list");
                        return getRouteDescription(routeListingTask.getResult(), contentLevels, tripProfiles, refLat, refLon, appSectionCodes);
                    }
                })
                .onSuccessTask(downloadMultimedia)
                .makeVoid();
    }

    /**
     * Filters by section again and starts all description requests together. Once all of them
     * complete, only the route map is reset and reloaded. validRoutes and the DAO object caches
     * are left as they are.
     */
    protected Task<Void> getRouteDescription(List<Route> routes, final ArrayList<Integer> contentLevels, ArrayList<Integer> tripProfiles, String refLat, String refLon, List<Route.AppSectionCode> appSectionCodes) {

        Log.d("INITIAL_FLOW", "Going to download " + routes.size() + " routes");

        ArrayList<Task<Void>> tasks = new ArrayList<Task<Void>>();

        for (Route route : routes) {
            Log.d("INITIAL_FLOW", "Route type: " + route.getAppSectionCode());
            if (appSectionCodes.contains(route.getAppSectionCode())) {
                tasks.add(getRouteDescriptionTask(route, contentLevels, tripProfiles, refLat, refLon));
            }
        }

        return Task.whenAll(tasks).onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> voidTask) throws Exception {

                Log.d("INITIAL_FLOW", "Updating routes in memory");

                RouteCore.this.routes = null;
                getRoutes();

                return null;
            }
        });
    }

    /**
     * Runs on the background executor. It keeps the server routes of the requested sections,
     * applies their changes to the database, and stores the listing's translations. The new routes
     * are returned, followed by known routes that are not yet downloaded, or every known route
     * when forceDownload is true. The extra routes are appended to the comparator's newObjects
     * list itself.
     */
    private Task<List<Route>> processRouteListing(final RouteListingJSON result, final List<Route.AppSectionCode> appSectionCodes, final boolean forceDownload) {
        return Task.callInBackground(new Callable<List<Route>>() {
            public List<Route> call() throws Exception {

                Log.d("INITIAL_FLOW", "Routes received " + result.getRoutes().size() + " routes");
                List<Route> filteredRoutes = filterList(result.getRoutes(), appSectionCodes);

                Log.d("INITIAL_FLOW", "Going to process " + filteredRoutes.size() + " routes");

                ListUtils.ListComparator<Route> routeListComparator = processRoutesFromServer(filteredRoutes, appSectionCodes);
                result.getTranslations().store();
                Log.d("RouteCore", routeListComparator.toString());
                List<Route> compoundRouteList = routeListComparator.newObjects;
                for (Route r : routeListComparator.sameObjects) {
                    if (forceDownload || !r.isDownloaded()) compoundRouteList.add(r);
                }
                return compoundRouteList;
            }
        });
    }

    /**
     * Keeps server routes whose section code is in the list, in their original order.
     */
    private List<Route> filterList(List<Route> routes, List<Route.AppSectionCode> appSectionCodes) {
        Log.d("INITIAL_FLOW", "Filter route list with size: " + routes.size() + " for type: " + appSectionCodes);
        List<Route> filteredList = new ArrayList<Route>();

        if (!routes.isEmpty()) {
            for (Route r : routes) {
                if (appSectionCodes.contains(r.getAppSectionCode())) {
                    filteredList.add(r);
                }
            }
        }

        return filteredList;
    }

    /**
     * Compares a fresh read of the routes table with the server list. Old routes are deleted only
     * in the given sections. New routes are marked NOT_DOWNLOADED, their media status is cleared,
     * and they are stored. The caches are cleared last so that the stored rows are what the next
     * read returns.
     */
    protected ListUtils.ListComparator<Route> processRoutesFromServer(Collection<Route> serverRoutes, List<Route.AppSectionCode> appSectionCodes) {

        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();

        ListUtils.ListComparator<Route> comparator = ListUtils.ListComparator.compute2(getRoutesList(), serverRoutes);

        deleteRoutes(comparator.oldObjects, appSectionCodes);

        Log.d("INITIAL_FLOW", "Novas rotas: " + comparator.newObjects.size());
        for (Route route : comparator.newObjects) {
            route.setDownloadStatus(Route.DownloadStatus.NOT_DOWNLOADED);
            route.setMediaDownloaded(null);

            // A non-empty hackBoostType replaces type, and both hackBoostType and rType are
            // cleared before the route is stored. For example, a hackBoostType of x leaves type x
            // and both fields null.
            if (route.hackBoostType != null && !route.hackBoostType.isEmpty()) {
                route.type = route.hackBoostType;
                route.hackBoostType = null;
                route.rType = null;
            }
        }

        BaseDatabase.storeCollectionOnDao(comparator.newObjects, routeDao);

        // So that the new stuff actually gets into memory
        clearCaches();

        return comparator;
    }

    /**
     * Starts syncing all routes.
     *
     * @param includedSections content levels to request
     * @param refLat           refLat
     * @param refLon           refLon
     */
    public Task<Void> fullRouteSync(@Nullable ArrayList<Integer> includedSections, final ArrayList<Integer> tripProfiles, final String refLat, final String refLon) {


        // App translations are requested online in parallel and are not part of the returned
        // chain.
        getAppTranslations(false);

        Log.d("INITIAL_FLOW", "Full route sync start");

        // Unlike processSyncRoutes, this path applies no section filter: all old routes are
        // deleted and every new or undownloaded route gets its description fetched. The final
        // continuation only logs an error and prints the routes; it does not touch SyncState.
        return fetchRouteListingAsync(includedSections)
                .continueWithTask(new Continuation<RouteListingJSON, Task<List<Route>>>() {
                    @Override
                    public Task<List<Route>> then(Task<RouteListingJSON> routeListingTask) throws Exception {
                        return processRouteListingAsync(routeListingTask.getResult());
                    }
                })
                .onSuccessTask(new Continuation<List<Route>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Route>> routeListingTask) throws Exception {
                        Log.d("INITIAL_FLOW", "Download route list");
                        return downloadRouteList(routeListingTask.getResult(), includedSections, tripProfiles, refLat, refLon);
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> voidTask) throws Exception {
                        Log.v("will do additionalSync (" + (additionalSync == null ? "none" : "exists") + ")");
                        return additionalSync != null ? additionalSync.call() : Task.whenAll(new ArrayList<Task<Void>>());
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        Log.v("will do checkMultimediaAsync");
                        Log.d("INITIAL_FLOW", "Download multimedia");
                        checkMultimediaAsyncV2();
                        return null;
                    }
                })
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> stuffToDownloadTask) throws Exception {

                        Exception exception = stuffToDownloadTask.getError();
                        if (exception != null) {
                            Log.w(TAG, "Errors during full route sync.");
                            //noinspection ThrowableResultOfMethodCallIgnored
                            TaskUtils.logAggregateException(exception);
                        }

                        printAllRoutes();

                        return null;
                    }
                });
    }

    /**
     * Fetches the list of all Roadbooks
     *
     * @return A Task holding the RoadbooksJSON with all the roadbooks
     */
    private Task<RoadbooksJSON> fetchRoadbooksAsync() {
        // Thin wrappers over the server API; the silent listing fetch makes the same call as the
        // normal one.
        return MySightApi2.getRoadbooks();
    }

    private Task<RouteListingJSON> fetchRouteListingAsync(@Nullable ArrayList<Integer> tagIds) {
        return MySightApi2.getRouteListing(tagIds);
    }

    private Task<RouteListingJSON> fetchRouteListingAsyncSilent(@Nullable ArrayList<Integer> tagIds) {
        return MySightApi2.getRouteListing(tagIds);
    }

    /**
     * Runs processRoadbooks on the Bolts background executor.
     */
    private Task<List<Roadbook>> processRoadbooksAsync(final RoadbooksJSON result) {
        return Task.callInBackground(new Callable<List<Roadbook>>() {
            public List<Roadbook> call() throws Exception {
                return processRoadbooks(result);
            }
        });
    }

    /**
     * Updates all the Roadbooks in the Database.
     */
    private List<Roadbook> processRoadbooks(final RoadbooksJSON result) {
        // Compares the stored roadbooks with the server list, deletes the old ones and stores the
        // new ones. It then feeds the set of every route used by any server roadbook to
        // processRoutesFromServer, and stores the translations. Only the new roadbooks are
        // returned, not those already known.
        final RuntimeExceptionDao<Roadbook, Integer> dao = DatabaseHelper.getRoadbookDao();
        final List<Roadbook> newRoadbookList = result.getRoadbooks();
        final ListUtils.ListComparator<Roadbook> roadbookListComparator = ListUtils.ListComparator.compute(getRoadbookList(), newRoadbookList);

        dao.delete(roadbookListComparator.oldObjects);
        BaseDatabase.storeCollectionOnDao(roadbookListComparator.newObjects, dao);

        // The set merges routes shared by several roadbooks by their equals and hashCode, so each
        // route is compared once.
        Set<Route> routesInUse = new HashSet<>();
        for (Roadbook roadbook : newRoadbookList) {
            routesInUse.addAll(roadbook.getRoutes());
        }
        processRoutesFromServer(routesInUse);
        result.getTranslations().store();

        return roadbookListComparator.newObjects;
    }

    private Task<List<Route>> processRouteListingAsync(final RouteListingJSON result) {
        return Task.callInBackground(new Callable<List<Route>>() {
            public List<Route> call() throws Exception {
                ListUtils.ListComparator<Route> routeListComparator = processRoutesFromServer(result.getRoutes());
                result.getTranslations().store();
                Log.d("" + routeListComparator);
                List<Route> compoundRouteList = routeListComparator.newObjects;
                for (Route r : routeListComparator.sameObjects) {
                    if (!r.isDownloaded()) compoundRouteList.add(r);
                }
                return compoundRouteList;
            }
        });
    }

    /**
     * Same as the section-aware overload, except that every old route is deleted whatever its
     * section.
     */
    protected ListUtils.ListComparator<Route> processRoutesFromServer(Collection<Route> serverRoutes) {

        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();

        ListUtils.ListComparator<Route> comparator = ListUtils.ListComparator.compute2(getRoutesList(), serverRoutes);
        deleteRoutes(comparator.oldObjects);
        Log.d("INITIAL_FLOW", "Novas rotas: " + comparator.newObjects.size());
        for (Route route : comparator.newObjects) {
            route.setDownloadStatus(Route.DownloadStatus.NOT_DOWNLOADED);
            route.setMediaDownloaded(null);

            if (route.hackBoostType != null && !route.hackBoostType.isEmpty()) {
                route.type = route.hackBoostType;
                route.hackBoostType = null;
                route.rType = null;
            }
        }

        BaseDatabase.storeCollectionOnDao(comparator.newObjects, routeDao);

        // So that the new stuff actually gets into memory
        clearCaches();

        return comparator;
    }

    /**
     * Receives the processed roadbooks and returns an empty whenAll, so the chain moves straight
     * on to the multimedia check.
     */
    protected Task<Void> fetchRoadbookListContents(List<Roadbook> roadbooks) {
        // No roadbook contents are fetched here; the returned task completes immediately.
        ArrayList<Task<Void>> tasks = new ArrayList<Task<Void>>();
        return Task.whenAll(tasks);
    }

    private Task<Void> fetchRoadbookContentsAsync(final Roadbook roadbook) {
        // The two SyncState events bracket an empty whenAll, so both are posted with nothing
        // fetched between them.
        SyncState.post(SyncState.State.FETCHING_ROADBOOK, roadbook);

        ArrayList<Task<Void>> routeTasks = new ArrayList<Task<Void>>();

        return Task.whenAll(routeTasks).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                SyncState.post(SyncState.State.ROADBOOK_FETCHED, roadbook);
                return null;
            }
        });
    }

    /**
     * Syncs a single Roadbook with the server.
     * Does not perform additional sync.
     *
     * @param roadbook The Roadbook to sync
     * @return A Task holding Void
     */
    public Task<Void> syncSingleRoadbook(final Roadbook roadbook) {
        // The counter label includes the roadbook id, and the final continuation lowers it with
        // the same label. Errors are logged but not rethrown, so the returned task succeeds even
        // when the check failed.
        SyncState.syncIncrement("Sync Single Roadbook " + roadbook.id);

        return fetchRoadbookContentsAsync(roadbook)
                .onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<Void> task) throws Exception {
                        return checkMultimediaAsync();
                    }
                })
                .continueWith(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> stuffToDownloadTask) throws Exception {

                        Exception exception = stuffToDownloadTask.getError();
                        if (exception != null) {
                            Log.w(TAG, "Error syncing single roadbook: " + roadbook);
                            //noinspection ThrowableResultOfMethodCallIgnored
                            TaskUtils.logAggregateException(exception);
                        }
                        // May be outdated in memory at this point.
                        RouteCore.this.clearCaches();

                        SyncState.syncDecrement("Sync Single Roadbook " + roadbook.id);

                        return null;
                    }
                });
    }


    /**
     * Starts one description request per route, all at once, and completes when all of them have
     * finished.
     */
    protected Task<Void> downloadRouteList(List<Route> routes, ArrayList<Integer> tagIds, ArrayList<Integer> tripProfiles, String refLat, String refLon) {
        Log.d("INITIAL_FLOW", "Going to download " + routes.size() + " routes");

        ArrayList<Task<Void>> tasks = new ArrayList<Task<Void>>();

        for (Route route : routes) {
            Log.d("INITIAL_FLOW", "Route section: " + route.getAppSectionCode());
            tasks.add(getRouteDescriptionTask(route, tagIds, tripProfiles, refLat, refLon));
        }

        return Task.whenAll(tasks);
    }

    /**
     * Fetches one route's description and replaces its stored points (hackListing false). Errors
     * are passed to the log-error continuation built for this route.
     */
    public Task<Void> getRouteDescriptionTask(final Route route, ArrayList<Integer> tagIds, ArrayList<Integer> tripProfiles, String refLat, String refLon) {
        return MySightApi2.getRouteDescriptionV2(route.id_route, tagIds, tripProfiles, refLat, refLon)
                .onSuccess(new Continuation<RouteDescriptionJSON, Void>() {
                    @Override
                    public Void then(Task<RouteDescriptionJSON> routeDescriptionTask) throws Exception {

                        Log.d("INITIAL_FLOW", "Downloaded route: " + route.getName() + " with: " + routeDescriptionTask.getResult().pois.size() + " points and " + routeDescriptionTask.getResult().routePoints.size() + " routePoints");
                        updateWithRouteDescription(route, routeDescriptionTask.getResult(), false);
                        return null;
                    }
                })
                .continueWith(TaskUtils.getLogErrorContinuation(TAG, "Error requesting route " + route));
    }

    /**
     * Same as the five-argument variant, but passes hackListing through, so existing points can be
     * kept and merged.
     */
    public Task<Void> getRouteDescriptionTask(final Route route, ArrayList<Integer> tagIds, ArrayList<Integer> tripProfiles, String refLat, String refLon, boolean hackListing) {
        return MySightApi2.getRouteDescriptionV2(route.id_route, tagIds, tripProfiles, refLat, refLon)
                .onSuccess(new Continuation<RouteDescriptionJSON, Void>() {
                    @Override
                    public Void then(Task<RouteDescriptionJSON> routeDescriptionTask) throws Exception {
                        Log.d("INITIAL_FLOW", "Downloaded route: " + route.getName() + " with: " + routeDescriptionTask.getResult().pois.size() + " points and " + routeDescriptionTask.getResult().routePoints.size() + " routePoints");
                        updateWithRouteDescription(route, routeDescriptionTask.getResult(), hackListing);
                        return null;
                    }
                })
                .continueWith(TaskUtils.getLogErrorContinuation(TAG, "Error requesting route " + route));
    }

    /**
     * Fetches a route's activities and stores them through updateWithActivities, which marks the
     * route ALL_DOWNLOADED when data arrives.
     */
    private Task<Void> fetchRouteActivityTask(final Route route) {
        return MySightApi2.getActivities(route.id_route)
                .onSuccess(new Continuation<ActivitiesJSON, Void>() {
                    @Override
                    public Void then(Task<ActivitiesJSON> activitiesTask) throws Exception {
                        updateWithActivities(route, activitiesTask.getResult());
                        return null;
                    }
                })
                .continueWith(TaskUtils.getLogErrorContinuation(TAG, "Error requesting activities for route " + route));
    }
}
