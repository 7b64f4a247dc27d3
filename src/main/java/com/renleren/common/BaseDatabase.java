package com.renleren.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import bolts.Task;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * ORMLite helper that creates the tables of getClassList() and keeps one process-wide instance in
 * sInstance, which the static DAO helpers use.
 */
public abstract class BaseDatabase<T> extends OrmLiteSqliteOpenHelper {
    private static final String TAG = CodeUtils.getTag(BaseDatabase.class);

    protected static BaseDatabase sInstance;

    public BaseDatabase(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

    /** The entity classes that have a table in this database. */
    protected abstract ArrayList<Class<? extends BaseDaoEnabled>> getClassList();

    /** Runs each time the database is opened, so subclasses can bring their own tables up to date. */
    protected void onAppUpdate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            for (Class<?> c : getClassList()) {
                TableUtils.createTable(connectionSource, c);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The database is still being opened, so ORMLite must use this connection (as it does
        // around onCreate and onUpgrade).
        ConnectionSource cs = getConnectionSource();
        DatabaseConnection conn = cs.getSpecialConnection(null);
        boolean clearSpecial = false;
        try {
            if (conn == null) {
                conn = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
                clearSpecial = cs.saveSpecialConnection(conn);
            }
            onAppUpdate(db, cs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (clearSpecial) cs.clearSpecialConnection(conn);
        }
    }

    /** Drops and creates every table of getClassList(). */
    public void recreateDatabase() {
        recreateDatabase(getConnectionSource());
    }

    public void recreateDatabase(ConnectionSource connectionSource) {
        Log.i(TAG, "Recreating the database");
        try {
            recreateTables(connectionSource, getClassList().toArray(new Class<?>[0]));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void recreateTables(ConnectionSource connectionSource, Class<?>... classes) throws SQLException {
        for (Class<?> c : classes) {
            TableUtils.dropTable(connectionSource, c, true);
            TableUtils.createTable(connectionSource, c);
        }
    }

    public static <T, ID> RuntimeExceptionDao<T, ID> getRTDao(Class<T> clazz) {
        return sInstance.getRuntimeExceptionDao(clazz);
    }

    @Nullable
    public static BaseDatabase tryGetHelper() {
        return sInstance;
    }

    /** createOrUpdate of every item, in one batch. */
    public static <T> void storeCollectionOnDao(final Collection<T> items, final RuntimeExceptionDao<T, ?> dao) {
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (T item : items) {
                    dao.createOrUpdate(item);
                }
                return null;
            }
        });
    }

    public static <T> Task<T> callInTransactionBackground(final Callable<T> callable) {
        return Task.callInBackground(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return TransactionManager.callInTransaction(sInstance.getConnectionSource(), callable);
            }
        });
    }

    /**
     * Copies assets/dbName over the app's database of that name when the asset exists and force is
     * set, the database is missing or the copy in place is older than version. Returns the version
     * copied, or 0 when nothing was copied.
     */
    public static int placePrePopulatedDatabase(String dbName, int version, boolean force) {
        Context context = CFApp.getContext();
        String versionKey = "prepopulated_version_" + dbName;
        InputStream in;
        try {
            if (!FileUtils.assetsFileList(context.getResources(), null).contains(dbName)) return 0;
            File target = context.getDatabasePath(dbName);
            if (!force && target.exists() && PreferencesManager.getParameter(null, versionKey, 0) >= version) return 0;
            in = context.getAssets().open(dbName);
            //noinspection ResultOfMethodCallIgnored
            target.getParentFile().mkdirs();
            try {
                FileUtils.copy(in, target);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not place " + dbName, e);
            return 0;
        }
        PreferencesManager.setParameter(null, versionKey, version);
        Log.i(TAG, "Placed pre-populated " + dbName + " v" + version);
        return version;
    }
}
