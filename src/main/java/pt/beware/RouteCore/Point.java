/*
 * Models a map point that Gson fills from server JSON and ORMLite stores in the "pois" table,
 * together with a nested ratings table. Lists that arrive as JSON (trip profiles, experiences,
 * additional info) live in plain fields and are mirrored into string columns. prepareUpdate, which
 * runs from update() and performAfterJSONSerialization, writes those columns and fills the gallery
 * cache before a row is stored. Getters work the other way and parse the stored strings lazily.
 * Name, summary and description hold codes that are resolved through Localization, except for user
 * points. Location, type, multimedia, gallery and ratings are each computed once and cached on the
 * instance.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;

/**
 * Point representation
 * <p/>
 * Attributes:
 * <ul>
 * <li>id
 * <li>point_type - string containing the type of the point ("POI")
 * <li>code_name
 * <li>code_summary - string with the code for the summary
 * <li>code_description - string with the code for the description
 * <li>latitude and longitude - double with the geo coordinates
 * <li>multimedia - string with the multimedia code
 * <li>experiences - list of experiences
 * <li>radius - the radius of the point
 * </ul>
 */
@DatabaseTable(tableName = Point.TABLE_NAME)
public class Point extends BaseDaoEnabled implements Multimedia.Contains, Cloneable,
        BaseRouteCoreGoogleMapBridge.MapItem, RouteCore.HasExperiences {

    private static final String TAG = CodeUtils.getTag(Point.class);

    /**
     * Orders points by their localized names, ignoring case, so names that differ only in case
     * compare as equal.
     */
    public static final Comparator<Point> NAME_COMPARATOR = new Comparator<Point>() {
        @Override
        public int compare(Point lhs, Point rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    /**
     * Alphabetical order comparator
     */
    public static Comparator<Point> ALPHABETICAL_ORDER = new Comparator<Point>() {
        // Gives a total order: a case-insensitive comparison first, then a case-sensitive
        // tie-break. For example "abc" and "ABC" tie on the first test, and compareTo then puts
        // "ABC" first because 'A' (65) sorts before 'a' (97).
        @Override
        public int compare(Point o1, Point o2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            return (res != 0) ? res : o1.getName().compareTo(o2.getName());
        }
    };

    public static final String ID_FIELD_NAME = "id";
    public static final String TABLE_NAME = "pois";

    public static final String FIELD_NAME_SERVERID = "originalId";
    public static final String FIELD_NAME_ROUTE = "id_route";

    public static final String TYPE_FORM = "FORM";
    public static final String TYPE_URL = "EXTERNAL_URL";

    /**
     * Integer ID representing the point
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    Integer id;

    /**
     * The Route that the point belongs to.
     */
    @DatabaseField(columnName = FIELD_NAME_ROUTE, foreign = true, foreignAutoRefresh = false)
    @Nullable
    Route route;

    /**
     * RoutePoint that the point is linked to as the nearest one, stored as a foreign key column.
     */
    @DatabaseField(foreign = true)
    RoutePoint closestPoint;

    @DatabaseField
    protected String code_name;

    @DatabaseField
    protected String code_summary;

    @DatabaseField
    protected String code_description;

    @SerializedName("IsPoiFixed")
    @DatabaseField
    private boolean isFixed;

    /**
     * Starts at 0 so that hasLocation reports no location until a coordinate is set.
     */
    @DatabaseField
    protected Double lat = 0d;

    @SerializedName("long")
    @DatabaseField
    protected Double lng = 0d;

    /**
     * Not a database or JSON column; getLocation builds it from lat and lng on first use and keeps
     * it afterwards, so later calls to setLatitude or setLongitude don't change it.
     */
    RCLocation location = null;

    /**
     * List of JSON coordinates that will be turned into real Points on {@link #generateInstances(Point)}
     */
    @SerializedName(value = "coords")
    List<ExtraCoord> jsonCoords;

    /**
     * Defaults to 15 when the JSON or row leaves it out; isInside treats a value of 1 or less as
     * having no area.
     */
    @DatabaseField
    int radius = 15;

    @DatabaseField
    String subTypeNameCode;

    @DatabaseField
    boolean isTop;

    @SerializedName("type")
    @DatabaseField
    String point_type;

    /**
     * Can be filled straight from the JSON "multimedia" object or stored as a serialized column;
     * when it is null, getMultimedia builds it from the "_m" string instead.
     */
    @SerializedName("multimedia")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Multimedia multimediaObj;

    @DatabaseField
    public String icon_link;

    /**
     * The Server ID of the Point, when it differs from the internal ID.
     */
    @DatabaseField
    @Nullable
    Integer originalId;

    @DatabaseField
    String link;

    /**
     * useGetSet makes ORMLite read and write this column through getAdditionalInfoStr and
     * setAdditionalInfoStr, so a parsed list is serialized on save even when the string itself is
     * null.
     */
    @DatabaseField(useGetSet = true)
    @Nullable
    private String additionalInfoStr;

    /**
     * Parsed form of additionalInfoStr, filled by Gson or lazily by getAdditionalInfo.
     */
    @Nullable
    private ArrayList<AdditionalInfo> additionalInfo;

    @DatabaseField
    public String requestURL;

    @DatabaseField
    public int requestTypeId;

    @DatabaseField
    private boolean keep = false;

    /**
     * JSON str with a list of the IDs of the Trip Profiles
     */
    @SerializedName("_tripProfiles")
    @DatabaseField
    private String tripProfiles;

    /**
     * This is to hold the Trip Profiles that come from the JSON. They're a list of IDs
     */
    @SerializedName("tripProfiles")
    private ArrayList<Integer> tripProfiles_list;


    /**
     * A point counts as requestable if it has a positive request type or a request URL that isn't
     * blank after trimming. For example, a URL of only spaces with type 0 is not requestable.
     */
    public boolean isRequestable() {
        return getRequestTypeId() > 0 || StringUtils.isNotBlank(getRequestURL());
    }

    // ###############################################################
    // #Ratings                                                   #
    // ###############################################################
    /**
     * This is to save the objects that come from the JSON. They're a list of
     * ratings from the Point
     */
    @SerializedName("ratings")
    ArrayList<RatingPoints> ratingsJSON;

    /**
     * Eager ORMLite collection of RatingPoints rows whose pointId refers to this point, loaded
     * when the point is read.
     */
    @SerializedName(value = "_ratings")
    @ForeignCollectionField(eager = true)
    private ForeignCollection<RatingPoints> ratings;

    /**
     * Copy of the rating collection made on first access; later changes to the collection don't
     * show here.
     */
    ArrayList<RatingPoints> ratingsCache;

    /**
     * Copies the foreign collection into a list on the calling thread, or uses an empty list when
     * there is no collection, and returns the same cached list on every later call.
     */
    public ArrayList<RatingPoints> getRatings() {
        if (ratingsCache == null) {
            if (ratings == null) {
                ratingsCache = new ArrayList<>();
            } else {
                ratingsCache = new ArrayList<>(ratings);
            }
        }
        return ratingsCache;
    }

    /**
     * Does the same as getRatings, but runs the copy of the eager collection on the given
     * executor. A cached or empty result returns at once as a completed task.
     */
    public Task<ArrayList<RatingPoints>> getRatingsTask(Executor executor) {
        if (ratingsCache != null) return Task.forResult(ratingsCache);

        if (ratings == null) {
            ratingsCache = new ArrayList<>();
            return Task.forResult(ratingsCache);
        }

        return Task.call(new Callable<ArrayList<RatingPoints>>() {
            @Override
            public ArrayList<RatingPoints> call() throws Exception {
                ratingsCache = new ArrayList<>(Point.this.ratings);
                return ratingsCache;
            }
        }, executor);


    }

    /**
     * Links each rating from the JSON to this point and writes it with createOrUpdate, so saving
     * again replaces rows with the same derived id instead of adding new ones.
     */
    public void savePointRatings() {
        RuntimeExceptionDao<RatingPoints, Integer> dao = DatabaseHelper.getRatingsDao();

        Log.d("RATINGS ", "Ratings for " + getCodeName() + " are " + ratingsJSON);
        Log.d("POINT", "Save rating Point id " + getId());

        for (RatingPoints rate : ratingsJSON) {
            if (!ratingsJSON.isEmpty()) {
                Log.d("RATINGS ", "Saving " + this.getClass().getSimpleName() + " ratings " + ratingsJSON.size());
                // The rating id is the point id times 100 plus the rating type (below 100), e.g.
                // point 7000 with type 3 gives 700003, apart from point 7001 with type 2. This
                // expects ratingsJSON to have been filled from JSON.
                rate.setId(getId() * 100 + rate.getRatingTypeId());
                rate.setPoint(this);
                dao.createOrUpdate(rate);
            }
        }
    }

    /**
     * Same as savePointRatings, but fills the routePoint link instead of point. The cast means it
     * only works when this instance is a RoutePoint.
     */
    public void saveRoutePointRatings() {
        RuntimeExceptionDao<RatingPoints, Integer> dao = DatabaseHelper.getRatingsDao();

        for (RatingPoints rate : ratingsJSON) {
            if (!ratingsJSON.isEmpty()) {
                Log.d("RATINGS", "Saving " + this.getClass().getSimpleName() + " ratings " + ratingsJSON.size());
                rate.setRoutePoint((RoutePoint) this);
                rate.setId(getId() * 100 + rate.getRatingTypeId());
                dao.createOrUpdate(rate);
            }
        }
    }

    /**
     * Reads each item's "ratingTypeId" through reflection, looking it up once on the first item's
     * own class. getDeclaredField doesn't see inherited fields, so each item must declare it
     * itself. Items that implement JSONDeserializable get afterDeserialization before dao.create
     * inserts them.
     */
    protected static <T> void store(RuntimeExceptionDao<T, Integer> dao, ArrayList<T> array) throws NoSuchFieldException, IllegalAccessException {
        ArrayList<Integer> integers = new ArrayList<>();
        Field idField = null;

        for (T r : array) {
            Log.d("Ratings", r.toString());
        }

        Log.d("Ratings", "Store " + array.size() + " ratings");

        for (T item : array) {
            if (idField == null) idField = item.getClass().getDeclaredField("ratingTypeId");
            if (item instanceof JSONDeserializable) {
                ((JSONDeserializable) item).afterDeserialization();
            }
            integers.add(idField.getInt(item));
            dao.create(item);
        }

    }

    /**
     * A point has contents if either its localized description or its first gallery entry isn't
     * blank.
     */
    public boolean hasContents() {
        return (StringUtils.isNotBlank(getDescription()) || StringUtils.isNotBlank(getFirstGalleryString()));
    }

    // ###################
    // # Class functions #
    // ###################

    public void setKeep(boolean keep) {
        // Writes the flag to the database right away through update(), which also runs
        // prepareUpdate. A SQLException is only logged, so the flag in memory can differ from the
        // stored row.
        this.keep = keep;
        try {
            update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public boolean shouldKeep() {
        return keep;
    }

    public String getLink() {
        return link;
    }

    /**
     * Stores the distance to the given location
     */
    public void setDistanceTo(Location l) {
        // Caches the distance so that lists can read it later through getLastDistance without
        // computing it again.
        lastDistance = getLocation().distanceTo(l);
    }

    /**
     * Stays null until setDistanceTo is called; it is not persisted.
     */
    @Nullable
    private Float lastDistance;

    /**
     * Method to return the distance from last location if a distance was set or null
     */
    @Nullable
    public Float getLastDistance() {
        return lastDistance;
    }

    /**
     * @return top
     */
    public boolean isTop() {
        return isTop;
    }

    /**
     * Method that returns the type string
     *
     * @return returns the object's type
     */
    public String getPointType() {
        return point_type;
    }

    /**
     * Method that returns the type enumerator
     *
     * @return returns the object's type
     */
    public PointType getType() {
        // Resolves the enum once and caches it. valueOf matches case exactly, so "poi" becomes
        // OTHER while "POI" maps to POI; a null point_type causes a NullPointerException that is
        // caught and also gives OTHER.
        if (pointType == null) {
            try {
                pointType = PointType.valueOf(point_type);
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.w(TAG, "" + e.getMessage(), e);
                pointType = PointType.OTHER;
            }
        }
        return pointType;
    }

    /**
     * Method that returns the name code
     *
     * @return returns the object's name code
     */
    public String getCodeName() {
        return code_name;
    }

    /**
     * Method that returns the instance's summary code
     *
     * @return returns the object's summary code
     */
    public String getCodeSummary() {
        return code_summary;
    }

    /**
     * Method that returns the instance's single description code
     *
     * @return returns the object's description code
     */
    public String getCodeDescription() {
        return code_description;
    }

    /**
     * Method that returns the instance's latitude
     *
     * @return returns the object's latitude
     */
    public Double getLat() {
        return lat;
    }

    /**
     * Method that returns the instance's longitude
     *
     * @return returns the object's longitude
     */
    public Double getLng() {
        return lng;
    }

    /**
     * Returns -1 for a null point, which callers can tell apart from any real distance because
     * those are never negative.
     */
    public double distanceTo(Point point) {
        return point == null ? -1 : distanceTo(point.getLocation());
    }

    public float distanceTo(Location l) {
        return getLocation().distanceTo(l);
    }

    /**
     * Method that returns the instance's first multimedia file of the given type
     *
     * @return returns the object's first multimedia file of the given type
     */
    @Deprecated
    @Nullable
    public File getFileFirstMultimedia(String typeString) {
        return getMultimedia().getFirstFile(typeString);
    }

    @Nullable
    public Integer getOriginalId() {
        return originalId;
    }

    /**
     * Prefers the server ID from originalId and falls back to the internal id.
     */
    public int getAnyId() {
        return originalId != null ? originalId : id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        // User-created points keep their literal text in code_name; every other type treats it as
        // a localization key.
        return getType() == PointType.user ? code_name : Localization.t(code_name);
    }

    public String getSummary() {
        return Localization.t(code_summary);
    }

    public String getDescription() {
        // Follows the same user/localized rule as getName.
        return getType() == PointType.user ? code_description : Localization.t(code_description);
    }

    public String getSubTypeNameCode() {
        return subTypeNameCode;
    }

    public String getSubTypeName() {
        // Null or empty codes give "" without calling Localization.
        if (subTypeNameCode == null || subTypeNameCode.isEmpty()) return "";
        return Localization.tf(subTypeNameCode);
    }

    public boolean isOfType(String fake) {
        // Compares the raw type string while ignoring case, unlike getType, which matches case
        // exactly.
        return point_type.equalsIgnoreCase(fake);
    }

    public void fixIconLink(String baseMultimediaUrl) {
        // Only relative links get the base URL in front. For example "icons/a.png" with base "B/"
        // becomes "B/icons/a.png", while any link that starts with "http" (including "https") is
        // left as it is.
        if (icon_link != null && !icon_link.startsWith("http")) {
            icon_link = baseMultimediaUrl + icon_link;
        }
    }


    // ##################
    // # Point methods #
    // ##################
    public static class ExtraCoord extends BaseDaoEnabled {
        /**
         * One extra position from the JSON "coords" array; generateInstances copies its lat, lng
         * and radius onto a Point.
         */
        protected Double lat = 0d;

        @SerializedName("long")
        protected Double lng = 0d;
        int radius = 15;
    }

    public void performAfterJSONSerialization() {
        // Run after Gson fills the object, so that the JSON lists are written into their string
        // columns before the point is saved.
        prepareUpdate();
    }

    @Override
    public RCLocation getLocation() {
        if (location == null) {
            location = new RCLocation(lat, lng);
        }
        return location;
    }

    public boolean isInside(Location l) {
        // Both conditions must hold: a radius of 0 or 1 means the point can never contain a
        // location, whatever the distance.
        return radius > 1 && distanceTo(l) <= radius;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Returns the Route of this point, reloading it from the core if its points aren't loaded.
     */
    @Nullable
    public Route getRoute() {
        // A Route loaded through this foreign field, which has auto-refresh off, carries only its
        // id. Missing route_points is taken as that case, and the full Route is fetched from
        // RouteCore and kept in its place.
        if (route == null) return null;

        if (route.route_points == null) {
            route = RouteCore.getCore().getRoute(route.getId());
        }
        return route;
    }

    public void setRoute(@Nullable Route route) {
        this.route = route;
    }

    @Override
    public boolean hasLocation() {
        // (0, 0) is treated as "no location", which matches the default values of lat and lng.
        return lat != 0 || lng != 0;
    }

    public static ArrayList<Point> generateInstances(Point poi) {
        // Splits one JSON point that has several coordinates into one Point per coordinate. A null
        // list or a single entry returns the point unchanged, without copying that entry's
        // coordinate.
        final List<ExtraCoord> extraCoordinates = poi.jsonCoords;

        if (extraCoordinates == null || extraCoordinates.size() <= 1) return ListUtils.list(poi);

        final ArrayList<Point> points = new ArrayList<>();
        // Removing the first entry changes the point's own jsonCoords list; that entry's values go
        // onto the original instance.
        ExtraCoord first = extraCoordinates.remove(0);

        {
            int i = 0;
            // IDs become base*1000 plus an index. For point 7 with three coords the original
            // becomes 7000 and the clones become 7001 and 7002. The 1000 factor keeps them apart
            // from other points only while there are fewer than 1000 coordinates.
            poi.id = 1000 * poi.id + (i++);

            poi.lat = first.lat;
            poi.lng = first.lng;
            poi.radius = first.radius;
            // Cleared before cloning, so that clones (which are shallow copies of this instance)
            // don't carry the coordinate list with them.
            poi.jsonCoords = null;

            points.add(poi);

            for (ExtraCoord coord : extraCoordinates) {
                try {
                    // Each clone shares caches and references (such as multimedia, ratings and the
                    // cached location) with the original; only id, lat, lng and radius are set
                    // again here.
                    Point clone = (Point) poi.clone();
                    clone.id = poi.id + (i++);
                    clone.lat = coord.lat;
                    clone.lng = coord.lng;
                    clone.radius = coord.radius;

                    points.add(clone);
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return points;
    }

    @Override
    public String toString() {
        return "{P " + id + " " + getName() + " (" + point_type + ")}";
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy, made accessible here so that generateInstances can duplicate a point.
        return super.clone();
    }

    @Override
    public int update() throws SQLException {
        // Prepares the string columns before ORMLite writes the row; calling super.update() alone
        // would store old trip profile, experience and gallery values.
        prepareUpdate();
        return super.update();
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCodeName(String code_name) {
        this.code_name = code_name;
    }

    public void setCodeDescription(String code_description) {
        this.code_description = code_description;
    }

    public void setLatitude(Double lat) {
        this.lat = lat;
    }

    public void setLongitude(Double lng) {
        this.lng = lng;
    }

    public void setPointType(PointType type) {
        // Sets both the string column and the cached enum, so getType doesn't parse again. A null
        // type stores the text "null".
        this.point_type = String.valueOf(type);
        this.pointType = type;
    }

    public RoutePoint getClosestPoint() {
        return closestPoint;
    }

    public void setClosestPoint(RoutePoint closestPoint) {
        this.closestPoint = closestPoint;
    }

    @Nullable
    public String getAdditionalInfoStr() {
        // A stored string takes precedence; otherwise a non-empty parsed list is serialized, and
        // an empty or missing list gives null.
        if (additionalInfoStr != null) return additionalInfoStr;

        if (additionalInfo != null && !additionalInfo.isEmpty()) {
            return new Gson().toJson(additionalInfo);
        }

        return null;
    }

    public void setAdditionalInfoStr(@Nullable String additionalInfoStr) {
        this.additionalInfoStr = additionalInfoStr;
    }

    @NonNull
    public List<AdditionalInfo> getAdditionalInfo() {
        // Parses the stored JSON once and caches it. When there is nothing to parse, the method
        // returns an immutable empty list, so callers must not add to the result.
        if (additionalInfo == null && StringUtils.isNotBlank(additionalInfoStr)) {
            additionalInfo = new Gson().fromJson(additionalInfoStr, new TypeToken<ArrayList<AdditionalInfo>>() {
            }.getType());
        }
        return additionalInfo == null ? Collections.<AdditionalInfo>emptyList() : additionalInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on id, so the clones made by generateInstances, which have
        // different ids, count as different points.
        return o instanceof Point && id.equals(((Point) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    // ###############################################################
    // #Trip Profiles                                                   #
    // ###############################################################
    /**
     * Serializes the trip profiles and experiences lists into their stored JSON strings
     */
    public void prepareUpdate() {
        Log.d(TAG, "Prepare Update");
        // Only lists that are present overwrite the string columns; a null list leaves the value
        // already stored.
        if (tripProfiles_list != null) tripProfiles = new Gson().toJson(tripProfiles_list);
        if (experiences_list != null) experiences = new Gson().toJson(experiences_list);
        // firstGalleryCache is a persisted column, so it has to be resolved here for the stored
        // row to include it.
        getFirstGallery(); // Calls this to ensure that the field is populated BEFORE storing.
    }

    // ###################
    // # Enums and stuff #
    // ###################
    public enum PointType {
        /**
         * getType matches these names exactly, case included; values from JSON or the database
         * that match none of them become OTHER.
         */
        Stop, publicity, Audio, pos, POI, fake, OTHER, nearby, event, _slave, user
    }

    public String getRequestURL() {
        // Blank or whitespace-only URLs come back as null.
        return StringUtils.stripToNull(requestURL);
    }

    public int getRequestTypeId() {
        return requestTypeId;
    }

    @Override
    public Double getItemLatitude() {
        return lat;
    }

    @Override
    public Double getItemLongitude() {
        return lng;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    PointType pointType;

    /**
     * Serialized into the row, so the gallery file is ready again after loading without rebuilding
     * the multimedia.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    File firstGalleryCache;

    /**
     * In memory only; filled from the multimedia on first use.
     */
    protected String firstGalleryStringCache;

    @DatabaseTable(tableName = "ratings")
    public static class RatingPoints extends BaseDaoEnabled {

        /**
         * Primary key, set by the save methods as owner id * 100 + rating type.
         */
        @DatabaseField(id = true)
        int rid;

        @DatabaseField
        int ratingTypeId;

        @DatabaseField
        float rating;

        @DatabaseField(columnName = "routePointId", foreign = true, foreignAutoRefresh = true)
        @Nullable
        RoutePoint routePoint;

        @DatabaseField(columnName = "nearbyPointId", foreign = true, foreignAutoRefresh = true)
        @Nullable
        NearByPoint nearByPoint;

        @DatabaseField(columnName = "pointId", foreign = true, foreignAutoRefresh = true)
        @Nullable
        Point point;

        @DatabaseField(columnName = "eventId", foreign = true, foreignAutoRefresh = true)
        @Nullable
        Event event;

        public int getRatingTypeId() {
            return ratingTypeId;
        }

        public float getRating() {
            return rating;
        }


        public void setId(int rid) {
            this.rid = rid;

        }


        public void setPoint(@Nullable Point point) {
            this.point = point;
        }

        public void setRoutePoint(@Nullable RoutePoint point) {
            this.routePoint = point;
        }

        @Nullable
        public RoutePoint getRoutePoint() {
            return routePoint;
        }

        @Nullable
        public Point getPoint() {
            return point;
        }

        @Nullable
        public NearByPoint getNearByPoint() {
            return nearByPoint;
        }

        @Nullable
        public Event getEvent() {
            return event;
        }
    }


    @Override
    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            // Builds the object from the "_m" string on first use, unless JSON or the database
            // already supplied it.
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    /**
     * Builds the multimedia object on the given executor when it isn't cached yet; a cached object
     * returns as a completed task.
     */
    public Task<Multimedia> getMultimediaTask(Executor executor) {
        if (multimediaObj != null) {
            return Task.forResult(multimediaObj);
        }

        return Task.call(new Callable<Multimedia>() {
            @Override
            public Multimedia call() throws Exception {
                multimediaObj = Multimedia.createMultimediaObject(multimedia);
                return multimediaObj;
            }
        }, executor);
    }

    @Nullable
    public File getFirstGallery() {
        if (firstGalleryCache == null) {
            // Resolves the first gallery name into a full file path through Utils and keeps the
            // result.
            firstGalleryCache = Utils.getFullPath(getFirstGalleryString());
        }
        return firstGalleryCache;
    }

    @Override
    @Nullable
    public String getFirstGalleryString() {
        if (firstGalleryStringCache == null) {
            // Takes the first "gallery" entry of the multimedia and caches it.
            firstGalleryStringCache = getMultimedia().getFirst("gallery");
        }
        return firstGalleryStringCache;
    }

    public Task<String> getFirstGalleryStringTask(Executor executor) {
        if (firstGalleryStringCache != null) {
            return Task.forResult(firstGalleryStringCache);
        }
        // Builds the multimedia off-thread first; getMultimedia in the continuation then returns
        // that cached object instead of building it again.
        return getMultimediaTask(executor).onSuccess(new Continuation<Multimedia, String>() {
            @Override
            public String then(Task<Multimedia> task) throws Exception {
                firstGalleryStringCache = getMultimedia().getFirst("gallery");
                return firstGalleryStringCache;
            }
        });
    }

    @Deprecated
    public ArrayList<String> getAllMultimediaReferences() {
        return getMultimedia().getAllFileNames();
    }

    @SerializedName("_experiences")
    @DatabaseField
    private String experiences;

    /**
     * Gson fills this from the JSON "experiences" array; prepareUpdate writes it into the
     * "_experiences" string column.
     */
    @SerializedName("experiences")
    private ArrayList<Integer> experiences_list;

    public boolean isFixed() {
        return isFixed;
    }

    @Override
    @NonNull
    public ArrayList<Integer> getExperiences() {

        // The cached list takes precedence. Otherwise the stored string is parsed once; null or
        // the literal ["" ] gives an empty list, and malformed JSON is logged and also gives an
        // empty list.
        if (experiences_list == null) {
            if ((experiences == null || experiences.equals("[\"\"]")))
                experiences_list = new ArrayList<>();
            else {
                try {
                    experiences_list = new Gson().fromJson(experiences, new TypeToken<ArrayList<Integer>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                    experiences_list = new ArrayList<>();
                }
            }
        }

        return experiences_list;
    }

    @SerializedName("_m")
    @DatabaseField
    private String multimedia;

    public static <T extends Point> void printPoints(List<T> points) {
        // Sorts the list passed in, in place, before logging it, so the caller's order changes.
        Collections.sort(points, ALPHABETICAL_ORDER);
        for (T p : points) {
            Log.d("POINT", "Point " + p.getName());
        }
    }

    public static long count() {
        // Asks the points table each time; nothing is cached.
        return DatabaseHelper.getPointRuntimeDao().countOf();
    }

    public static boolean isNotEmpty() {
        return DatabaseHelper.getPointRuntimeDao().countOf() > 0;
    }
}
