/*
 * Database helper shared through a singleton, which extends DatabaseHelper with this app's tables
 * and its own schema versioning. The version in use is stored in preferences under WDAA_DB_V and
 * read when the helper is built. On an app update, onAppUpdate compares that value with
 * CURRENT_DB_VERSION. It either rebuilds the whole database or recreates the tables changed since
 * the stored version, and it writes the new number only when every step succeeds.
 * clearSomeTablesToChangeEntity removes data tied to one entity, and the static accessors return
 * runtime-exception DAOs for each persisted class.
 */
package pt.beware.wdaa.services;

import android.database.sqlite.SQLiteDatabase;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Utils;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.Register;

public class AppDatabaseHelper extends DatabaseHelper {
    private static final String TAG = CodeUtils.getTag(AppDatabaseHelper.class);

    /**
     * When this is raised, a matching "wdaa_db_v < N" block in onAppUpdate must name the tables
     * that changed. Otherwise existing installs only have their stored number moved forward.
     */
    private static final int CURRENT_DB_VERSION = 26;
    /**
     * Preferences key that holds the schema version last applied successfully.
     */
    public static final String WDAA_DB_V = "WDAA_DB_V";

    /**
     * Creates the helper on the first call and returns the same one afterwards. The cast depends
     * on sInstance holding this subclass.
     */
    public static AppDatabaseHelper getHelper() {
        if (sInstance == null) sInstance = new AppDatabaseHelper();
        return (AppDatabaseHelper) sInstance;
    }

    public AppDatabaseHelper() {
        // -1 means no version has ever been stored, which onAppUpdate treats as a fresh install.
        wdaa_db_v = PreferencesManager.getParameter(null, WDAA_DB_V, -1);
        // For example, a stored value of 22 logs "Existing version: 22. New version: 26", and a
        // stored 26 logs only "Existing version: 26.".
        String format = String.format("Initializing the Database. Existing version: %d.%s", wdaa_db_v, wdaa_db_v != CURRENT_DB_VERSION ? (" New version: " + CURRENT_DB_VERSION) : "");
        Log.i(TAG, format);
    }


    private int wdaa_db_v;

    @Override
    protected void onAppUpdate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Log.i(TAG, "onAppUpdate. Existing: " + wdaa_db_v + " New:" + CURRENT_DB_VERSION);

        // If the stored version is equal to or newer than the current one, nothing is changed or
        // written.
        if (wdaa_db_v < CURRENT_DB_VERSION) {
            if (wdaa_db_v == -1) {
                // Tables are new, create them
                recreateDatabase(connectionSource);

            } else if (wdaa_db_v < CURRENT_DB_VERSION) {
                try {
                    // The checks add up rather than exclude each other. For example, a stored
                    // version of 21 runs the <22, <23, <25 and <26 blocks, in that order.
                    if (wdaa_db_v < 12) {
                        recreateTables(connectionSource, Configuration.ContentLevels.class, Configuration.RatingTypes.class, Configuration.TripProfile.class, Configuration.HospitalityType.class, Configuration.Experience.class, Configuration.ExperienceType.class, Entity.Facility.class, Entity.Service.class, Entity.Contact.class, CMessage.class);
                    }

                    if (wdaa_db_v < 18) {
                        recreateTables(connectionSource, LocationsB2C.class, EntityLocation.class);
                    }

                    if (wdaa_db_v < 20) {
                        recreateTables(connectionSource, Entity.class);
                    }

                    if (wdaa_db_v < 22) {
                        recreateTables(connectionSource, Entity.EntityRequest.class, Event.class);
                    }

                    if (wdaa_db_v < 23) {
                        recreateTables(connectionSource, Configuration.RequestType.class);
                    }

                    // A version below 18 causes LocationsB2C to be recreated twice, once here and
                    // once in the <18 block.
                    if (wdaa_db_v < 25) {
                        recreateTables(connectionSource, LocationsB2C.class);
                    }

                    if (wdaa_db_v < 26) {
                        recreateTables(connectionSource, Configuration.class);
                    }
                } catch (SQLException e) {
                    // The exception is logged and the version below is not stored, so the steps
                    // are tried again on the next launch.
                    Log.e(TAG, "" + e.getMessage(), e);
                    return;
                }
            }

            // Reached after either branch unless a step failed, marking the database as current.
            PreferencesManager.setParameter(null, WDAA_DB_V, CURRENT_DB_VERSION);
        }
    }

    @Override
    protected ArrayList<Class<? extends BaseDaoEnabled>> getClassList() {
        return ListUtils.add( super.getClassList(),
                Entity.class, Configuration.class, Configuration.ContentLevels.class, Configuration.TripProfile.class,
                Configuration.HospitalityType.class, Configuration.RatingTypes.class, Configuration.Experience.class,
                Configuration.ExperienceType.class, Configuration.RequestType.class,
                Entity.Contact.class, Entity.Facility.class, Entity.Service.class,
                Entity.EntityRequest.class,
                LocationsB2C.class,
                EntityLocation.class, CMessage.class, Register.class);
    }

    /**
     * Clear the tables that have IDs that will change for each entity.
     */
    public void clearSomeTablesToChangeEntity() throws SQLException {
        final ConnectionSource cs = getConnectionSource();
        // All the table clears and the directory delete run inside one callInTransaction. ORMLite
        // rolls back the database changes if the callable throws, but it cannot undo files that
        // were already deleted.
        TransactionManager.callInTransaction(cs, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                TableUtils.clearTable(cs, Route.class);
                TableUtils.clearTable(cs, Point.class);
                TableUtils.clearTable(cs, RoutePoint.class);
                TableUtils.clearTable(cs, Event.class);
                TableUtils.clearTable(cs, NearByPoint.class);
                TableUtils.clearTable(cs, Point.RatingPoints.class);
                TableUtils.clearTable(cs, Configuration.class);

                // Deletes the directory that Utils.getFullPath("") resolves to, along with its
                // contents.
                FileUtils.deleteDir(Utils.getFullPath(""));

                Log.d(TAG, "Data deleted");
                return null;
            }
        });
    }


















    // ENTITY

    public static RuntimeExceptionDao<Entity, Integer> getEntityDao() {
        // Each accessor below returns the inherited getRTDao for one class. Its key type is
        // Integer, so lookups use int ids.
        return getRTDao(Entity.class);
    }




    // CONFIGURATION

    public static RuntimeExceptionDao<Configuration, Integer> getConfigurationDao() {
        return getRTDao(Configuration.class);
    }

    public static RuntimeExceptionDao<Entity.Contact, Integer> getContactDao() {
        return getRTDao(Entity.Contact.class);
    }

    public static RuntimeExceptionDao<Entity.Facility, Integer> getFacilityDao() {
        return getRTDao(Entity.Facility.class);
    }

    public static RuntimeExceptionDao<Configuration.ContentLevels, Integer> getContentLevelsDao() {
        return getRTDao(Configuration.ContentLevels.class);
    }

    public static RuntimeExceptionDao<Configuration.TripProfile, Integer> getTripProfileDao() {
        return getRTDao(Configuration.TripProfile.class);
    }

    public static RuntimeExceptionDao<Configuration.HospitalityType, Integer> getHospitalityTypesDao() {
        return getRTDao(Configuration.HospitalityType.class);
    }

    public static RuntimeExceptionDao<Configuration.Experience, Integer> getExperiencesDao() {
        return getRTDao(Configuration.Experience.class);
    }

    public static RuntimeExceptionDao<Configuration.ExperienceType, Integer> getExperiencesTypesDao() {
        return getRTDao(Configuration.ExperienceType.class);
    }

    public static RuntimeExceptionDao<Entity.EntityRequest, Integer> getEntityRequestsDao() {
        return getRTDao(Entity.EntityRequest.class);
    }

    public static RuntimeExceptionDao<Configuration.RequestType, Integer> getRequestTypesDao() {
        return getRTDao(Configuration.RequestType.class);
    }

    public static RuntimeExceptionDao<Configuration.RatingTypes, Integer> getRatingsTypesDao() {
        return getRTDao(Configuration.RatingTypes.class);
    }

    public static RuntimeExceptionDao<Entity.Service, Integer> getServicesDao() {
        return getRTDao(Entity.Service.class);
    }





    // LOCATIONS B2C
    public static RuntimeExceptionDao<LocationsB2C, Integer> getLocationsB2CDao() {
        return getRTDao(LocationsB2C.class);
    }

    // LOCATION TO ENTITY RELATIONS B2C
    public static RuntimeExceptionDao<EntityLocation, Integer> getLocationsB2CEntitiesDao() {
        return getRTDao(EntityLocation.class);
    }



    public static RuntimeExceptionDao<Register, Integer> getRegistersDao() {
        return getRTDao(Register.class);
    }

    // CONCIERGE MESSAGES

    public static RuntimeExceptionDao<CMessage, Integer> getCMessageDao() {
        // DAO for the concierge message table, which the version-12 upgrade step recreates.
        return getRTDao(CMessage.class);
    }
}
