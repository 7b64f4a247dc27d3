/*
 * Keeps the single SQLite database for routes, points, events, sessions and related entities
 * through ORMLite. getHelper hands out one shared instance, getClassList names the entity classes
 * it manages, and the static getters return a RuntimeExceptionDao for each entity through the
 * inherited getRTDao, so callers get unchecked exceptions instead of SQLException. onUpgrade
 * brings an existing database up to version 64, either by recreating the whole database or by
 * recreating only the tables that changed. getDbName builds prefixed file names from the same base
 * name.
 */
package pt.beware.RouteCore;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.LocalizationEntry;

public class DatabaseHelper extends BaseDatabase<DatabaseHelper> {

    private static final String TAG = CodeUtils.getTag(DatabaseHelper.class);

    public static final String DATABASE_NAME = "routeCore.db";
    /**
     * Passed to the base constructor. The last upgrade step in onUpgrade is `oldVersion < 64`,
     * which matches this value, so raising it needs a new step with the new number.
     */
    private static final int DATABASE_VERSION = 64;

    /**
     * Version number that the two-argument placePrePopulatedDatabase passes to the inherited
     * overload; it is separate from DATABASE_VERSION.
     */
    private static final int POPULATED_DATABASE_VERSION = 3;

    public static final String INSTALLED_DB_VERSION = "INSTALLED_DB_VERSION";

    /**
     * Creates the helper on the first call and returns the same stored sInstance after that; the
     * cast narrows the inherited field to this class.
     */
    public static DatabaseHelper getHelper() { // Singleton!
        if (DatabaseHelper.sInstance == null) {
            DatabaseHelper.sInstance = new DatabaseHelper();
        }
        return (DatabaseHelper)DatabaseHelper.sInstance;
    }

    public DatabaseHelper() {
        // Takes the application context from CFApp, so the helper can be built without a Context
        // from the caller.
        super(CFApp.getContext(), DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected ArrayList<Class<? extends BaseDaoEnabled>> getClassList() {
        // Keep this list in step with the getters below: each of the sixteen getters asks getRTDao
        // for one of these sixteen classes.
        return ListUtils.list(Roadbook.class, Route.class, RoutePoint.class, Point.class, NearByPoint.class, Event.class,
                Point.RatingPoints.class,
                RouteActivity.class,
                LocalizationEntry.class, Season.class, CustomDay.class,
                Metadata.class, Session.class, SessionEntry.class,
                AccessiblePoint.class, StopPoint.class);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        Log.i(TAG, "Upgrading DB from v" + oldVersion + " to v" + newVersion);
        // Downgrades and any old version below 62 go to recreateDatabase and return at once, so
        // v40 to v64 rebuilds everything, while v62 and v63 go on to the table steps below.
        if (oldVersion > newVersion || oldVersion < 56 || oldVersion < 62) {
            recreateDatabase();
            return;
        }

        // Transformation of the new db version. Each version is numbered. Every time a DB change
        // occurs, increment the DATABASE_VERSION, and add a if(oldVersion < X) inside this function.
        if (oldVersion < 57) {
            getRouteDao().executeRaw("ALTER TABLE `routes` ADD COLUMN distance DOUBLE PRECISION;");
            getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN distance DOUBLE PRECISION;");
            getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN distance DOUBLE PRECISION;");
        }

        // 59 - Added additionalInfoStr field to Point
        if (oldVersion < 59) {
            getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN additionalInfoStr VARCHAR;");
            getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN additionalInfoStr VARCHAR;");
        }
        // 60 - Added poiFenceRadius field to Route
        if (oldVersion < 60) {
            getRouteDao().executeRaw("ALTER TABLE `routes` ADD COLUMN poiFenceRadius VARCHAR;");

            try {
                TableUtils.createTable(connectionSource, StopPoint.class);
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        // 61 - Added isFixed field to Point
        if (oldVersion < 61) {
            try {
                getPointRuntimeDao().executeRaw("ALTER TABLE `pois` ADD COLUMN isFixed SMALLINT;");
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
            try {
                getRoutePointDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN isFixed SMALLINT;");
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        // 63 - Recreate the RoutePoint and Point tables
        if (oldVersion < 63) {
            // Starting from v62, the RoutePoint and Point tables are recreated here and then the
            // Event table below; starting from v63, only the Event step runs.
            try {
                recreateTables(connectionSource, RoutePoint.class, Point.class);
            } catch (SQLException e) {
                // Each step catches and logs its own failure, so a failing table neither stops the
                // later steps nor aborts the upgrade.
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        // 64 - Recreate the Event table
        if (oldVersion < 64){
            try{
                // Event gets a step of its own, so both v62 and v63 reach it.
                recreateTables(connectionSource, Event.class);
            } catch (SQLException e){
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
     }

    /**
     * All getters are static and pass the entity class to getRTDao. The second type argument is
     * the id type: String for LocalizationEntry and RouteActivity, Integer for the rest.
     */
    public static RuntimeExceptionDao<Route, Integer> getRouteDao() {
        return getRTDao(Route.class);
    }

    public static RuntimeExceptionDao<Roadbook, Integer> getRoadbookDao() {
        return getRTDao(Roadbook.class);
    }

    public static RuntimeExceptionDao<RoutePoint, Integer> getRoutePointDao() {
        return getRTDao(RoutePoint.class);
    }

    public static RuntimeExceptionDao<Point, Integer> getPointRuntimeDao() {
        return getRTDao(Point.class);
    }

    public static RuntimeExceptionDao<AccessiblePoint, Integer> getAccessiblePointDao() {
        return getRTDao(AccessiblePoint.class);
    }

    public static RuntimeExceptionDao<StopPoint, Integer> getStopPointDao() {
        return getRTDao(StopPoint.class);
    }

    public static RuntimeExceptionDao<Metadata, Integer> getMetadataDao() {
        return getRTDao(Metadata.class);
    }

    public static RuntimeExceptionDao<CustomDay, Integer> getCustomDayDao() {
        return getRTDao(CustomDay.class);
    }

    public static RuntimeExceptionDao<Season, Integer> getSeasonDao() {
        return getRTDao(Season.class);
    }

    public static RuntimeExceptionDao<LocalizationEntry, String> getLocalizationEntryDao() {
        return getRTDao(LocalizationEntry.class);
    }

    public static RuntimeExceptionDao<RouteActivity, String> getActivityDao() {
        return getRTDao(RouteActivity.class);
    }

    public static RuntimeExceptionDao<Session, Integer> getSessionDao() {
        return getRTDao(Session.class);
    }

    public static RuntimeExceptionDao<SessionEntry, Integer> getSessionEntryDao() {
        return getRTDao(SessionEntry.class);
    }

    public static RuntimeExceptionDao<Point.RatingPoints, Integer> getRatingsDao() {
        return getRTDao(Point.RatingPoints.class);
    }

    public static RuntimeExceptionDao<NearByPoint, Integer> getNearbyPointsDao() {
        return getRTDao(NearByPoint.class);
    }

    public static RuntimeExceptionDao<Event, Integer> getEventsDao() {
        return getRTDao(Event.class);
    }

    /**
     * Fills in POPULATED_DATABASE_VERSION and leaves the name and force to the caller; it returns
     * whatever the inherited three-argument overload returns.
     */
    public static int placePrePopulatedDatabase(@NonNull String databaseName, boolean force) {
        return placePrePopulatedDatabase(databaseName, POPULATED_DATABASE_VERSION, force);
    }

    /** Returns {@code namePrefix + DATABASE_NAME}. If `namePrefix` is null/empty it will be "". */
    @NonNull
    public static String getDbName(@Nullable String namePrefix) {
        // Example: "demo_" gives "demo_routeCore.db", and null gives "routeCore.db".
        return StringUtils.defaultIfEmpty(namePrefix, "") + DATABASE_NAME;
    }
}
