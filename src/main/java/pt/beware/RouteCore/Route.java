package pt.beware.RouteCore;

import android.graphics.Color;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import pt.beware.common.Localization;

/**
 * A route (collection) of the listing. Its JSON names are the field names below; the texts are
 * translation keys (code_name, code_description) and multimedia is a Point-style map of category
 * to file names.
 */
@DatabaseTable(tableName = "routes")
public class Route extends BaseDaoEnabled implements RouteCore.HasExperiences, Multimedia.Contains, JSONDeserializable {

    private static final String TAG = CodeUtils.getTag(Route.class);

    @DatabaseField(id = true)
    int id_route;

    @DatabaseField
    int original_route_id;

    @DatabaseField
    String code_name;

    @DatabaseField
    String code_description;

    @DatabaseField
    int version;

    @DatabaseField
    int num_order;

    /** A RouteType name. */
    @DatabaseField
    String type;

    /** JSON only: when set, it replaces type before the route is first stored. */
    String hackBoostType;

    transient RouteType rType;

    @DatabaseField
    AppSectionCode appSectionCode;

    @DatabaseField
    String baseMultimediaUrl;

    /** JSON only; stored as its JSON text in the multimedia column. */
    Multimedia multimedia;

    @DatabaseField(columnName = "multimedia")
    String multimediaJson;

    /** "#RRGGBB" */
    @DatabaseField
    String color;

    /** "HH:mm"; "00:00" means none. */
    @DatabaseField
    String execTime;

    @DatabaseField
    Double distance;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Integer> experiences;

    @DatabaseField
    Double lat;

    @SerializedName("long")
    @DatabaseField
    Double lng;

    /** Metres, as text. When above zero, pois belong only to stops within this distance. */
    @DatabaseField
    String poiFenceRadius;

    /** "x y,x y" text, or a JSON array of such texts (see RouteDescriptionJSON). */
    @DatabaseField
    String line;

    @DatabaseField
    DownloadStatus downloadStatus;

    @DatabaseField
    Boolean mediaDownloaded;

    @DatabaseField
    boolean seenDescription;

    /** Null for routes that were not read through the routes DAO (ORMLite fills it; JSON does not). */
    @ForeignCollectionField
    transient ForeignCollection<RoutePoint> route_points;

    private transient List<RoutePoint> routePointsCache;
    private transient List<RCLocation> lineCache;
    private transient RCLocation location;
    private transient File multimediaPath;
    private transient List<PointUpdateListener> listeners = new ArrayList<>();

    Route() {
    }

    // region JSON

    @Override
    public void afterDeserialization() {
        if (multimedia != null) multimediaJson = multimedia.toJson();
    }

    // endregion

    public int getId() {
        return id_route;
    }

    @Override
    public String getName() {
        return Localization.t(code_name);
    }

    public String getDescription() {
        return Localization.t(code_description);
    }

    public String getExecTime() {
        return execTime == null ? "00:00" : execTime;
    }

    @Override
    public Multimedia getMultimedia() {
        if (multimedia == null) multimedia = Multimedia.createMultimediaObject(multimediaJson);
        return multimedia;
    }

    @Override
    @Nullable
    public String getFirstGalleryString() {
        return getMultimedia().getFirst(Multimedia.kGALLERY);
    }

    @Override
    @NonNull
    public ArrayList<Integer> getExperiences() {
        if (experiences == null) experiences = new ArrayList<>();
        return experiences;
    }

    @Override
    public RCLocation getLocation() {
        if (location == null) location = new RCLocation(lat, lng);
        return location;
    }

    /** Unknown or missing types read as sequence. */
    public RouteType getType() {
        if (rType == null) {
            try {
                rType = RouteType.valueOf(type);
            } catch (IllegalArgumentException | NullPointerException e) {
                rType = RouteType.sequence;
            }
        }
        return rType;
    }

    @Nullable
    public AppSectionCode getAppSectionCode() {
        return appSectionCode;
    }

    public String getBaseMultimediaUrl() {
        return baseMultimediaUrl;
    }

    public void setBaseMultimediaUrl(String baseMultimediaUrl) {
        this.baseMultimediaUrl = baseMultimediaUrl;
    }

    /** A missing or malformed colour reads as black. */
    public int getColor() {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }

    public String getTranslationConnection() {
        return "Route_" + id_route;
    }

    public boolean isPoisByRadius() {
        return NumberUtils.toDouble(poiFenceRadius) > 0;
    }

    public EnumSet<MapOptions> mapOptions() {
        EnumSet<MapOptions> options = EnumSet.of(MapOptions.DISPLAY_MAP, MapOptions.DISPLAY_STOPS);
        // Only plain sequences have a visible path.
        if (getType() == RouteType.sequence) options.add(MapOptions.DISPLAY_ROUTE);
        if (isPoisByRadius()) options.add(MapOptions.DISPLAY_RADIUS);
        return options;
    }

    // region Download state

    public boolean isDownloaded() {
        return downloadStatus == DownloadStatus.TEXT_DOWNLOADED || downloadStatus == DownloadStatus.ALL_DOWNLOADED;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadStatusAndUpdate(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
        DatabaseHelper.getRouteDao().update(this);
    }

    public void setMediaDownloaded(@Nullable Boolean mediaDownloaded) {
        this.mediaDownloaded = mediaDownloaded;
    }

    public void setMultimediaPath(File multimediaPath) {
        this.multimediaPath = multimediaPath;
    }

    public boolean hasSeenDescription() {
        return seenDescription;
    }

    /** Written to the database at once. */
    public void setSeenDescription(boolean seenDescription) {
        this.seenDescription = seenDescription;
        DatabaseHelper.getRouteDao().update(this);
    }

    // endregion

    // region Line

    public void setLine(String mapPoint) {
        line = mapPoint;
        lineCache = null;
    }

    /** The vertices of the path, in order; pieces of a collection are joined. */
    public List<RCLocation> getLine() {
        if (lineCache == null) {
            lineCache = new ArrayList<>();
            if (StringUtils.startsWith(line, "[")) {
                for (String piece : new Gson().fromJson(line, String[].class)) {
                    lineCache.addAll(parseLine(piece));
                }
            } else {
                lineCache.addAll(parseLine(line));
            }
        }
        return lineCache;
    }

    /** "x y,x y" to locations; x is the longitude. Malformed pairs are skipped. */
    static List<RCLocation> parseLine(@Nullable String text) {
        List<RCLocation> result = new ArrayList<>();
        if (StringUtils.isBlank(text)) return result;
        for (String pair : text.split(",")) {
            String[] xy = pair.trim().split("\\s+");
            if (xy.length == 2 && NumberUtils.isCreatable(xy[0]) && NumberUtils.isCreatable(xy[1])) {
                result.add(new RCLocation(Double.valueOf(xy[1]), Double.valueOf(xy[0])));
            }
        }
        return result;
    }

    static String formatLine(List<RCLocation> locations) {
        List<String> pairs = new ArrayList<>();
        for (RCLocation l : locations) pairs.add(l.getLongitude() + " " + l.getLatitude());
        return StringUtils.join(pairs, ",");
    }

    /**
     * Cuts the line at the vertices closest to the stops: every stop but the last keeps, as its
     * section, the piece of the line that leads to the next stop.
     */
    public void splitLine(RuntimeExceptionDao<RoutePoint, Integer> dao) {
        clearCaches();
        List<RCLocation> vertices = getLine();
        SparseArray<RoutePoint> stops = getAllStops();
        if (vertices.isEmpty()) return;
        for (int i = 0; i + 1 < stops.size(); i++) {
            RoutePoint from = stops.valueAt(i);
            int a = closestVertex(vertices, from.getLocation());
            int b = closestVertex(vertices, stops.valueAt(i + 1).getLocation());
            from.section = formatLine(vertices.subList(Math.min(a, b), Math.max(a, b) + 1));
            dao.update(from);
        }
    }

    static int closestVertex(List<RCLocation> vertices, Location l) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < vertices.size(); i++) {
            float d = vertices.get(i).distanceTo(l);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    // endregion

    // region Points

    /** Ordered by the point's position in the server list. */
    public List<RoutePoint> getRoutePoints() {
        if (routePointsCache == null) {
            try {
                QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
                qb.where().eq(Point.FIELD_NAME_ROUTE, new SelectArg(id_route));
                qb.orderBy("order", true);
                routePointsCache = qb.query();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                return new ArrayList<>();
            }
        }
        return routePointsCache;
    }

    /** Keyed by stop number. */
    public SparseArray<RoutePoint> getAllStops() {
        SparseArray<RoutePoint> stops = new SparseArray<>();
        for (RoutePoint rp : getRoutePoints()) {
            if (rp.isStop()) stops.put(rp.stopNumber, rp);
        }
        return stops;
    }

    /** Keyed by order. */
    public SparseArray<RoutePoint> getAllPointsOrdered() {
        SparseArray<RoutePoint> points = new SparseArray<>();
        for (RoutePoint rp : getRoutePoints()) points.put(rp.order, rp);
        return points;
    }

    public int getStopCount() {
        return getAllStops().size();
    }

    @Nullable
    public RoutePoint getPointById(int id) {
        for (RoutePoint rp : getRoutePoints()) {
            if (rp.getId() == id) return rp;
        }
        return null;
    }

    public List<Point> getPoisOfType(EnumSet<Point.PointType> types) {
        List<String> names = new ArrayList<>();
        for (Point.PointType t : types) names.add(t.name());
        try {
            QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
            qb.where().eq(Point.FIELD_NAME_ROUTE, new SelectArg(id_route)).and().in("point_type", names);
            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public Iterable<Point> getPoisOfType(Point.PointType... types) {
        EnumSet<Point.PointType> set = EnumSet.noneOf(Point.PointType.class);
        for (Point.PointType t : types) set.add(t);
        return getPoisOfType(set);
    }

    /**
     * Links the poi to its closest stop and tells the listeners. With a poi fence radius, a poi
     * farther than that from every stop is not part of the route: null is returned.
     */
    @Nullable
    public Point addPoi(Point poi) {
        List<RoutePoint> stops;
        try {
            stops = DatabaseHelper.getRoutePointDao().queryBuilder().where()
                    .eq(Point.FIELD_NAME_ROUTE, new SelectArg(id_route))
                    .and().eq("point_type", new SelectArg(Point.PointType.Stop.name())).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            stops = new ArrayList<>();
        }

        RoutePoint closest = null;
        float closestDistance = Float.MAX_VALUE;
        for (RoutePoint stop : stops) {
            float d = stop.distanceTo(poi.getLocation());
            if (d < closestDistance) {
                closestDistance = d;
                closest = stop;
            }
        }

        if (isPoisByRadius() && (closest == null || closestDistance > NumberUtils.toDouble(poiFenceRadius))) {
            return null;
        }
        if (closest != null) {
            DatabaseHelper.getStopPointDao().create(new StopPoint(this, closest, poi));
        }
        for (PointUpdateListener listener : new ArrayList<>(listeners)) {
            listener.poiAdded(poi);
        }
        return poi;
    }

    public void addListener(PointUpdateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(PointUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Route points, pois and the route's own files. */
    public Set<String> getAllMultimediaReferences(@Nullable Pattern pattern) {
        return Multimedia.GetAllFiles(pattern, this, getRoutePoints(), getPoisOfType(EnumSet.allOf(Point.PointType.class)));
    }

    public void clearCaches() {
        routePointsCache = null;
        lineCache = null;
        location = null;
    }

    // endregion

    @Override
    public boolean equals(Object o) {
        // A route listed at another version is another route: the sync replaces it.
        return o instanceof Route && ((Route) o).id_route == id_route && ((Route) o).version == version;
    }

    @Override
    public int hashCode() {
        return id_route;
    }

    @Override
    public String toString() {
        return "{R " + id_route + " " + code_name + " (" + appSectionCode + ")}";
    }

    public enum DownloadStatus {NOT_DOWNLOADED, TEXT_DOWNLOADED, ALL_DOWNLOADED}

    /** sequence: ordered stops joined by a drawn path; invisible_sequence: ordered, path hidden; no_sequence: unordered points. */
    public enum RouteType {sequence, invisible_sequence, no_sequence}

    public enum AppSectionCode {PLACES, COLLECTIONS, COLLECTIONS_PLACES, LOCAL_EXPERT}

    public enum MapOptions {DISPLAY_MAP, DISPLAY_ROUTE, DISPLAY_RADIUS, DISPLAY_STOPS, DISPLAY_ACTIVITIES, DISPLAY_POINTS_AND_ACTIVITIES}

    public interface PointUpdateListener {
        void poiAdded(Point p);
    }
}
