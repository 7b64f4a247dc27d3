/*
 * Mirrors the API's location list in the "locations" table, together with each location's areas.
 * LocationData.afterDeserialization first flattens each item and serializes its areas into
 * areasJson. fetch then passes a successful response to processNewLocations. That method upserts
 * by locationId, deletes rows missing from the response, stores translations and queues images.
 * Read methods query the same DAO and turn SQLException into empty results. getAreas rebuilds Area
 * objects from areasJson for rows loaded from the table.
 */
package pt.beware.wdaa.services;

import android.location.Location;
import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Multimedia;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

@DatabaseTable(tableName = "locations")
public class LocationsB2C extends BaseDaoEnabled implements JSONDeserializable {
    private static final String TAG = CodeUtils.getTag(LocationsB2C.class);
    @DatabaseField
    int entityId;
    /**
     * Primary key, so getByID returns at most one row; the stale-row delete compares against it.
     */
    @DatabaseField(id = true)
    int locationId;
    @DatabaseField
    String nameCode;
    @DatabaseField
    String imageRepositoryPath;
    @DatabaseField
    String imageFileName;
    @DatabaseField
    String imageRefCode;
    @DatabaseField
    int totalHotels;
    @DatabaseField
    int totalPlaces;
    @DatabaseField
    int totalCollections;
    @DatabaseField
    String imageURL;
    /**
     * Filled from the nested latitude field; getLatitude and setLastDistance read it.
     */
    @DatabaseField
    double latitute;
    @DatabaseField
    double longitude;
    /**
     * Nested payload shape, not a column; only afterDeserialization reads it.
     */
    LocationsApplication locations;
    /**
     * Gson text of areasList, written in afterDeserialization; it is the only persisted copy of
     * the areas.
     */
    @DatabaseField
    String areasJson;
    /**
     * Set only by Gson from the JSON key "areas". Rows loaded from the table have it null, so
     * getAreas falls back to areasJson.
     */
    @SerializedName("areas")
    ArrayList<Area> areasList;
    private static LocationData fetchCache;
    private float lastDistance;
    private Multimedia multimediaObj;

    public int getEntityId() {
        return entityId;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getNameCode() {
        return Localization.t(nameCode);
    }

    public String imageRefCode() {
        return  imageRefCode;
    }

    public String imageRepositoryPath() {
        return  imageRepositoryPath;
    }

    public String imageFileName() {
        return  imageFileName;
    }

    public String imageURL() {
            return  imageURL;
    }

    public int totalHotels() {
        return totalHotels;
    }

    public int totalPlaces() {
        return totalPlaces;
    }

    public int totalCollections() {
        return  totalCollections;
    }

    public double getLatitude(){
        return latitute;
    }

    public double getLongitude(){
        return longitude;
    }

    public float getLastDistance() {
        return  lastDistance;
    }

    /**
     * Builds an Android Location at the stored coordinates and stores distanceTo(currentLocation),
     * which is in meters; the empty provider name does not affect the distance.
     */
    public void setLastDistance(Location  currentLocation){
        Location  ourLocation = new Location("");
        ourLocation.setLatitude(latitute);
        ourLocation.setLongitude(longitude);
        this.lastDistance=ourLocation.distanceTo(currentLocation);
    }



    /**
     * Serializes areasList before anything else; if the JSON had no areas, Gson writes the text
     * null. Then, when locations is present, its fields overwrite the flat ones, and its latitude
     * lands in latitute.
     */
    @Override
    public void afterDeserialization() {
        areasJson = new Gson().toJson(areasList);

        if (locations != null) {
            entityId = locations.entityId;
            locationId = locations.locationId;
            totalCollections = locations.totalCollections;
            totalHotels = locations.totalHotels;
            totalPlaces = locations.totalPlaces;
            imageFileName = locations.imageFileName;
            imageRefCode = locations.imageRefCode;
            nameCode = locations.nameCode;
            imageRepositoryPath = locations.imageRepositoryPath;
            imageURL = locations.imageURL;
            latitute = locations.latitude;
            longitude = locations.longitude;
        }
    }

    /**
     * Prefers the in-memory list from deserialization and otherwise parses areasJson. A row saved
     * without areas holds the text null, which Gson parses back to null rather than to an empty
     * list.
     */
    public ArrayList<Area> getAreas() {
        return areasList != null ? areasList :
                new Gson().<ArrayList<Area>>fromJson(areasJson, new TypeToken<ArrayList<Area>>(){}.getType());

    }

    public static Task<List<LocationsB2C>> fetch() {
        return API.getLocations().onSuccess(new Continuation<LocationData, List<LocationsB2C>>() {
            @Override
            public List<LocationsB2C> then(Task<LocationData> task) throws Exception {
                return processNewLocations(task.getResult());
            }
        }).continueWith(TaskUtils.<List<LocationsB2C>>getPassThruLogErrorContinuation(TAG, "Error fetching LocationsB2C"));
    }

    /**
     * Same sync as EntityLocation.processNewLocations, keyed on locationId: stored ids 1, 2 and a
     * response of 2, 3 leave rows 2 and 3. A failed delete is logged and the upserts stay. The
     * method returns the response list.
     */
    protected static List<LocationsB2C> processNewLocations(LocationData data) {
        MultimediaDownloader downloader = new MultimediaDownloader();

        ArrayList<Integer> ids = new ArrayList<>();
        RuntimeExceptionDao<LocationsB2C, Integer> dao = AppDatabaseHelper.getLocationsB2CDao();

        for (final LocationsB2C locationsB2C : data.locations) {
            dao.createOrUpdate(locationsB2C);
            ids.add(locationsB2C.getLocationId());
            downloader.addURL(locationsB2C.imageURL);
        }

        try {
            DeleteBuilder<LocationsB2C, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().notIn("locationId", ids);
            deleteBuilder.delete();
        }  catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        data.translations.store();

        downloader.download();

        return data.locations;
    }


    @NonNull
    public static List<LocationsB2C> getAll() {
        try {
            return AppDatabaseHelper.getLocationsB2CDao().queryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Empty when the id is unknown or the query fails; otherwise it holds at most one element,
     * because locationId is the key.
     */
    @NonNull
    public static List<LocationsB2C> getByID(int ID) {
        try {
            return getLocationByID(ID).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    private static QueryBuilder<LocationsB2C, Integer>  getLocationByID(int ID) throws SQLException {
        QueryBuilder<LocationsB2C, Integer> qb = AppDatabaseHelper.getLocationsB2CDao().queryBuilder();
        qb.where().eq("locationId", ID);
        return qb;
    }

    /**
     * Unfiltered, so it returns the same rows as getAll.
     */
    @NonNull
    public static List<LocationsB2C> getAllValid() {
        try {
            return getLocationIntegerQueryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Goes through RuntimeExceptionDao, so a database error surfaces as a RuntimeException rather
     * than as the 0 that validCount returns.
     */
    public static long count() {
        return AppDatabaseHelper.getLocationsB2CDao().countOf();
    }

    public static long validCount() {
        try {
            return getLocationIntegerQueryBuilder().countOf();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * If ListUtils.first yields null, a new empty list is returned. Otherwise it returns the row's
     * areas, which may be null as described at getAreas.
     */
    public static List<Area> getAreas(int locationId) {
        LocationsB2C first = ListUtils.first(getByID(locationId));
        return first != null ? first.getAreas() : new ArrayList<Area>();
    }

    private static QueryBuilder<LocationsB2C, Integer> getLocationIntegerQueryBuilder() throws SQLException {
        return AppDatabaseHelper.getLocationsB2CDao().queryBuilder();
    }

    public static class LocationData implements JSONDeserializable {
        TranslationsJSON translations;
        List<LocationsB2C> locations;

        /**
         * Flattens every location and serializes its areas before processNewLocations stores them;
         * a null locations list throws NullPointerException.
         */
        @Override
        public void afterDeserialization() {
            for (LocationsB2C area : locations) {
                area.afterDeserialization();
            }
        }
    }

    /**
     * Field names mirror the nested JSON object; its latitude maps to the outer latitute column.
     */
    private static class LocationsApplication {
        int entityId;
        int locationId;
        String nameCode;
        String imageRepositoryPath;
        String imageFileName;
        String imageURL;
        int totalPlaces;
        int totalHotels;
        int totalCollections;
        String imageRefCode;
        double latitude;
        double longitude;
    }


    /**
     * Not a table; it is stored only inside its owner's areasJson, with coordinates kept as
     * strings.
     */
    public static class Area {

        int locationId;
        String nameCode;
        String imageURL;
        String latitude;
        String longitude;
        String descriptionCode;

        public String getDescriptionCode() {
            return Localization.t(descriptionCode);
        }



        public String getImageURL() {
            return imageURL;
        }

        public String getLatitude() {
            return latitude;
        }

        public int getLocationId() {
            return locationId;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getNameCode() {
            return Localization.t(nameCode);
        }

        /**
         * Both codes pass through Localization.t, so the text depends on the current translations.
         */
        @Override
        public String toString() {
            return "Area{" +
                    "descriptionCode='" + Localization.t(descriptionCode) + '\'' +
                    ", locationId=" + locationId +
                    ", nameCode='" + Localization.t(nameCode) + '\'' +
                    ", imageURL='" + imageURL + '\'' +
                    ", latitude='" + latitude + '\'' +
                    ", longitude='" + longitude + '\'' +
                    '}';
        }
    }

}
