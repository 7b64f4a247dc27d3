/*
 * Caches a location's points of interest in the local ORMLite "entities" table and serves them to
 * the map. fetch and fetchV2 ask the API for a LocationEntitiesData payload, and its
 * afterDeserialization flattens each entity. processNewLocations then upserts every entity,
 * deletes rows missing from the response, stores translations and queues images for download. The
 * static getters read back through the DAO from AppDatabaseHelper and log and swallow
 * SQLException. Coordinates are kept as strings and parsed on demand, with commas read as decimal
 * points.
 */
package pt.beware.wdaa.services;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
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
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

@DatabaseTable(tableName = "entities")
public class EntityLocation extends BaseDaoEnabled implements JSONDeserializable, BaseRouteCoreGoogleMapBridge.MapItem {
    private static final String TAG = CodeUtils.getTag(EntityLocation.class);

    /**
     * Parses the stored strings once and caches the result in location; for example latitude
     * "38,72" becomes 38.72. Returns null when either string is empty. The cache is only filled
     * while it is null, so later changes to latitude or longitude are not seen unless setLocation
     * replaces it.
     */
    @Nullable
    public CFLocation getLocation() {
        if (latitude .isEmpty() || longitude .isEmpty()) {
            return null;
        }
        if (location == null) {
            location = new CFLocation(Double.parseDouble(latitude .replace(",", ".")),
                    Double.parseDouble(longitude.replace(",", ".")));
        }
        return location;
    }

    /**
     * Not a database column, so getLocation rebuilds it after each load from the table.
     */
    private  CFLocation location;

    /**
     * Replaces the cached value; getLocation returns any non-null value set here, whatever the
     * coordinate strings hold.
     */
    public void setLocation(CFLocation location) {
        this.location = location;
    }
    private Multimedia multimediaObj;

    /**
     * Not persisted; holds whatever the caller last set, and 0 until then.
     */
    private float lastCalculatedDistance;

    public float getLastCalculatedDistance() {
        return lastCalculatedDistance;
    }

    public void setLastCalculatedDistance(float lastCalculatedDistance) {
        this.lastCalculatedDistance = lastCalculatedDistance;
    }


    public int getEntityOriginalId() {
        return entityOriginalId;
    }

    public int getEntityId() {
        return entityId;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getShortNameCode() {
        return Localization.t(shortNameCode);
    }

    public String getDescriptionCode() {
        return Localization.t(descriptionCode);
    }

    public int getMobileApplicationId() {
        return mobileApplicationId;
    }

    public String getImageRepositoryPath() {
        return imageRepositoryPath;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getHospitalityTypeId() {
        return hospitalityTypeId;
    }

    public boolean isPartner() {
        return isPartner;
    }

    @DatabaseField
    String descriptionCode;
    /**
     * Primary key: createOrUpdate in processNewLocations matches rows on it, and the stale-row
     * delete compares against it.
     */
    @DatabaseField(id = true)
    int entityId;
    /**
     * afterDeserialization does not fill this from the nested payload; getId and
     * getByOriginalEntityId use this value rather than entityId.
     */
    @DatabaseField()
    int entityOriginalId;
    @DatabaseField()
    int locationId;
    @DatabaseField
    String imageRepositoryPath;
    @DatabaseField
    int mobileApplicationId;
    @DatabaseField()
    String latitude;
    @DatabaseField()
    String longitude;
    @DatabaseField
    String nameCode;
    @DatabaseField
    String shortNameCode;
    @DatabaseField
    String imageFileName;
    @DatabaseField()
    int hospitalityTypeId;
    @DatabaseField()
    boolean isPartner;
    @DatabaseField
    String imageURL;

    /**
     * Nested payload shape with no column of its own; when present, afterDeserialization copies
     * its fields over the flat ones.
     */
    LocationsEntities locationsEntities;

    private static LocationEntitiesData fetchCache;

    /**
     * Overwrites the flat fields from locationsEntities when the JSON carried it, so both payload
     * shapes end up in the same columns. entityOriginalId is not copied and keeps whatever the
     * flat JSON set, or 0 if it was absent.
     */
    @Override
    public void afterDeserialization() {
        if (locationsEntities != null) {
            entityId = locationsEntities.entityId;
            locationId = locationsEntities.locationId;
            nameCode = locationsEntities.nameCode;
            shortNameCode = locationsEntities.shortNameCode;
            descriptionCode = locationsEntities.descriptionCode;
            mobileApplicationId = locationsEntities.mobileApplicationId;
            imageRepositoryPath = locationsEntities.imageRepositoryPath;
            imageFileName = locationsEntities.imageFileName;
            imageURL = locationsEntities.imageURL;
            latitude = locationsEntities.latitude;
            longitude = locationsEntities.longitude;
            hospitalityTypeId = locationsEntities.hospitalityTypeId;
            isPartner = locationsEntities.isPartner;
        }
    }


    /**
     * Takes fetchV2's coordinates from the selected device location, or else from the stored
     * LocationsB2C row for Registry.getLocationId(). If that row is missing, get(0) throws
     * IndexOutOfBoundsException before any request is made. The hospitality type filter is passed
     * as null.
     */
    public static Task<List<EntityLocation>> getEntities() {
        Location location = LocationManager.getManager().getCurrentSelectedLocation();
        String lat = "";
        String lon = "";
        if (location == null) {     //use default location;
            Log.d(TAG, "Location is null get city loc");
            LocationsB2C city = LocationsB2C.getByID(Registry.getLocationId()).get(0);
            lat = String.valueOf(city.getLatitude());
            lon = String.valueOf(city.getLongitude());
        }else {
            lat = String.valueOf(location.getLatitude());
            lon = String.valueOf(location.getLongitude());
        }
        return EntityLocation.fetchV2(Registry.getLocationId(), lat, lon,null);
    }

    /**
     * Same flow as fetch, but this one sends coordinates and an optional hospitality type to the
     * V2 endpoint. onSuccess runs processNewLocations only when the request succeeded;
     * continueWith then receives the task whatever the outcome.
     */
    public static Task<List<EntityLocation>> fetchV2(int locationId,final String lat , String lon, final String hospitalityType) {
        return API.getLocationsEntitiesV2(locationId,lat,lon,hospitalityType).onSuccess(new Continuation<LocationEntitiesData, List<EntityLocation>>() {
            @Override
            public List<EntityLocation> then(Task<LocationEntitiesData> task) throws Exception {
                return processNewLocations(task.getResult());
            }
        }).continueWith(TaskUtils.<List<EntityLocation>>getPassThruLogErrorContinuation(TAG, "Error fetching LocationsB2C"));
    }

    public static Task<List<EntityLocation>> fetch(int locationId) {
        return API.getLocationsEntities(locationId).onSuccess(new Continuation<LocationEntitiesData, List<EntityLocation>>() {
            @Override
            public List<EntityLocation> then(Task<LocationEntitiesData> task) throws Exception {
                return processNewLocations(task.getResult());
            }
        }).continueWith(TaskUtils.<List<EntityLocation>>getPassThruLogErrorContinuation(TAG, "Error fetching LocationsB2C"));
    }
    /**
     * Syncs the table to the response. Every entity is upserted by entityId and its image URL is
     * queued, and then rows whose entityId is not in the response are deleted. For example, stored
     * ids 1, 2, 3 and a response of 2, 4 leave rows 2 and 4. A SQLException from the delete is
     * logged and the upserts stay. Translations are stored and the queued URLs are handed to the
     * downloader. The method returns the response list itself, not a reread of the table.
     */
    public static List<EntityLocation> processNewLocations(LocationEntitiesData data) {
        MultimediaDownloader downloader = new MultimediaDownloader();

        ArrayList<Integer> ids = new ArrayList<>();
        RuntimeExceptionDao<EntityLocation, Integer> dao = AppDatabaseHelper.getLocationsB2CEntitiesDao();

        for (final EntityLocation entityLocation : data.entities) {
            dao.createOrUpdate(entityLocation);
            ids.add(entityLocation.getEntityId());
            downloader.addURL(entityLocation.imageURL);
        }

        try {
            DeleteBuilder<EntityLocation, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().notIn("entityId", ids);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        data.translations.store();

        downloader.download();

        return data.entities;
    }


    /**
     * Returns every stored row, or an empty list if the query throws SQLException.
     */
    @NonNull
    public static List<EntityLocation> getAll() {
        try {
            return AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }



    /**
     * Matches entityOriginalId, not the primary key. Returns the first matching row, or null when
     * none matches or the query fails.
     */
    public static EntityLocation getByOriginalEntityId(int ID) {
        try {
            Log.d("EntityLocation", "getByOriginalEntityId: " + ID);

            EntityLocation loc =
            AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder().where()
                    .eq("entityOriginalId", ID).queryForFirst();

            return loc;



        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return null;
    }


    /**
     * Filters with greater-or-equal, not equality: getWithID(2) returns rows with
     * hospitalityTypeId 2, 3 and higher, but not 1.
     */
    @NonNull
    public static List<EntityLocation> getWithID(int ID) {
        try {
            return AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder().where()
                    .ge("hospitalityTypeId",ID).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * The builder applies no filter, so this returns the same rows as getAll.
     */
    @NonNull
    public static List<EntityLocation> getAllValid() {
        try {
            return getLocationIntegerQueryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * RuntimeExceptionDao wraps SQLException in a RuntimeException, so unlike validCount this
     * method can throw.
     */
    public static long count() {
        return AppDatabaseHelper.getLocationsB2CEntitiesDao().countOf();
    }

    /**
     * Counts the same unfiltered rows as count, but returns 0 if the query throws SQLException.
     */
    public static long validCount() {
        try {
            return getLocationIntegerQueryBuilder().countOf();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return 0;
    }

    private static QueryBuilder<EntityLocation, Integer> getLocationIntegerQueryBuilder() throws SQLException {
        return AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder();
    }


    /**
     * Reads commas as decimal points like getLocation, but without its empty check. ""
     * throws NumberFormatException.
     */
    @Override
    public Double getItemLatitude() {
        return Double.parseDouble(latitude.replace(",", "."));
    }

    /**
     * Parses the same way as getItemLatitude and fails the same way on an empty string.
     */
    @Override
    public Double getItemLongitude() {
        return Double.parseDouble(longitude.replace(",", "."));
    }

    /**
     * Map items are identified by entityOriginalId, which differs from the entityId primary key.
     */
    @Override
    public int getId() {
        return entityOriginalId;
    }

    /**
     * getTitle and getName both translate nameCode; the short name and the description use their
     * own codes.
     */
    @Override
    public String getTitle() {
        return Localization.t(nameCode);
    }

    @Override
    public String getName() {
        return Localization.t(nameCode);
    }

    /**
     * Returns false when either coordinate string is empty.
     */
    @Override
    public boolean hasLocation() {
        return !latitude.isEmpty() && !longitude.isEmpty();
    }

    public static class LocationEntitiesData implements JSONDeserializable {
        TranslationsJSON translations;
        List<EntityLocation> entities;

        public List<EntityLocation> getEntities() { return entities; }

        /**
         * Flattens each entity before processNewLocations persists it; a null entities list throws
         * NullPointerException here.
         */
        @Override
        public void afterDeserialization() {
            for (EntityLocation area : entities) {
                area.afterDeserialization();
            }
        }
    }

    /**
     * Field names mirror the nested JSON object, which carries no entityOriginalId.
     */
    private static class LocationsEntities {
        int locationId;
        int entityId;
        String nameCode;
        String shortNameCode;
        String descriptionCode;
        String imageRepositoryPath;
        String imageFileName;
        String imageURL;
        String longitude;
        String latitude;
        int mobileApplicationId;
        int hospitalityTypeId;
        boolean isPartner;

    }
}
