/*
 * Keeps a local table of nearby points in step with the server. fetch() sends the last known
 * location to the API and, on success, passes the deserialized response to
 * processNewNearByPoints(). That method upserts every received point, deletes stored rows whose id
 * was not received, and stores the translations that came with them. getById, getAll and count
 * read the same table afterwards.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;
import pt.beware.wdaa.services.API;
import pt.beware.wdaa.services.AppDatabaseHelper;

/**
 * A point near the user or the entity (JSON "points" of the points=true answer, Point fields plus
 * subTypeMultimedia, the URL of its sub-type's icon), kept in its own table.
 */
@DatabaseTable(tableName = "nearby_points")
public class NearByPoint extends Point {
    public static final String TAG = CodeUtils.getTag(NearByPoint.class);

    /**
     * Persisted column holding the sub-type icon URL; processNewNearByPoints() hands it to the
     * downloader for each point.
     */
    @DatabaseField
    String subTypeMultimedia;

    public String getSubTypeMultimedia() {
        return subTypeMultimedia;
    }

    @Nullable
    public static NearByPoint getById(Integer id) {
        return DatabaseHelper.getNearbyPointsDao().queryForId(id);
    }

    /**
     * Response shape for the nearby-points API: the point list plus the translations stored
     * alongside it.
     */
    public static class NearPointsData implements JSONDeserializable {
        public List<NearByPoint> points;
        public TranslationsJSON translations;

        /** Every received point is typed nearby. */
        @Override
        public void afterDeserialization() {
            // A response without "points" becomes an empty list, so the loop in
            // processNewNearByPoints() never meets null.
            if (points == null) points = new ArrayList<>();
            for (NearByPoint point : points) {
                point.performAfterJSONSerialization();
                point.setPointType(PointType.nearby);
            }
        }
    }

    /**
     * Without a last known location, latitude and longitude stay null and are passed to the API as
     * null. The final continuation logs any failure from the request or from processing.
     */
    public static Task<List<pt.beware.RouteCore.NearByPoint>> fetch() {
        String latitude = null;
        String longitude = null;
        Location location = LocationManager.getManager().getLastLocation();
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        } else {
            Log.d(TAG, "We don't have a location");
        }

        return API.getNearbyPointsV2(latitude, longitude, null)
                .onSuccess(new Continuation<pt.beware.RouteCore.NearByPoint.NearPointsData, List<pt.beware.RouteCore.NearByPoint>>() {
                    @Override
                    public List<pt.beware.RouteCore.NearByPoint> then(Task<pt.beware.RouteCore.NearByPoint.NearPointsData> task) throws Exception {
                        return processNewNearByPoints(task.getResult());
                    }
                })
                .continueWith(TaskUtils.getPassThruLogErrorContinuation("NearByPoint", "Error processing NearBy Points"));
    }

    /**
     * Upserts each point, records its id and queues its icon URL, then deletes every stored row
     * whose id was not received. Example: stored ids 1, 2, 3 and received ids 2, 4 leave 2
     * updated, 4 created, and 1 and 3 deleted.
     */
    protected static List<pt.beware.RouteCore.NearByPoint> processNewNearByPoints(pt.beware.RouteCore.NearByPoint.NearPointsData data) {
        MultimediaDownloader multimediaDownloader = new MultimediaDownloader();
        ArrayList<Integer> l = new ArrayList<>();
        RuntimeExceptionDao<pt.beware.RouteCore.NearByPoint, Integer> nbDAO = DatabaseHelper.getNearbyPointsDao();
        for (pt.beware.RouteCore.NearByPoint point : data.points) {
            nbDAO.createOrUpdate(point);
            // The id is read after createOrUpdate, so it matches the row just written.
            l.add(point.getId());
            multimediaDownloader.addURL(point.getSubTypeMultimedia());
        }
        // Remove stored points that are no longer in the received set
        try {
            DeleteBuilder<pt.beware.RouteCore.NearByPoint, Integer> deleteBuilder = nbDAO.deleteBuilder();
            deleteBuilder.where().notIn("id", l);
            deleteBuilder.delete();
        } catch (SQLException e) {
            // A failed delete is only printed; the translations are still stored and the points
            // still returned.
            e.printStackTrace();
        }

        data.translations.store();

        return data.points;
    }

    public static List<pt.beware.RouteCore.NearByPoint> getAll() {
        return DatabaseHelper.getNearbyPointsDao().queryForAll();
    }

    /**
     * Counts rows in the same nearby-points table that getAll() reads.
     */
    public static long count() {
        return AppDatabaseHelper.getNearbyPointsDao().countOf();
    }
}
