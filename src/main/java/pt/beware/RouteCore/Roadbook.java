/*
 * Stores a roadbook's id, version, base URL and the ids of its routes. Routes parsed from JSON are
 * held directly, while a stored roadbook looks up each id in the core on its first getRoutes call
 * and caches the result. performAfterJSONSerialization turns the parsed routes into the stored id
 * list and prepares each route's multimedia text. The download check and the multimedia references
 * are both gathered over that same route list, and equality and hash use only the id.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A group of routes (roadbook mode). The JSON carries the routes themselves; the table keeps
 * their ids.
 */
@DatabaseTable(tableName = "roadbooks")
public class Roadbook extends BaseDaoEnabled {
    private static final String TAG = CodeUtils.getTag(Roadbook.class);

    @DatabaseField(id = true)
    int id;

    @DatabaseField
    int version;

    @DatabaseField
    String baseMultimediaUrl;

    /**
     * Serialized into a single column; null until performAfterJSONSerialization sets it or the row
     * is read.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Integer> routeIds;

    @Nullable
    List<Route> routes;

    public int getId() {
        return id;
    }

    public String getBaseMultimediaUrl() {
        return baseMultimediaUrl;
    }

    /** Stored roadbooks look their routes up in the core; unknown ids are left out. */
    public List<Route> getRoutes() {
        // The list is cached after it is first built, even when empty, so routes added to the core
        // later are not seen.
        if (routes == null) {
            routes = new ArrayList<>();
            if (routeIds != null) {
                for (Integer routeId : routeIds) {
                    Route r = RouteCore.getCore().getRoute(routeId);
                    if (r != null) routes.add(r);
                }
            }
        }
        return routes;
    }

    /**
     * afterDeserialization copies each route's multimedia into its stored JSON text; the ids are
     * kept in route order.
     */
    public void performAfterJSONSerialization() {
        routeIds = new ArrayList<>();
        for (Route r : getRoutes()) {
            r.afterDeserialization();
            routeIds.add(r.getId());
        }
    }

    /** With log, every route that is not downloaded yet is logged. */
    public boolean isDownloaded(boolean log) {
        // The loop does not stop at the first missing route, so each one can be logged; a roadbook
        // with no routes counts as downloaded.
        boolean downloaded = true;
        for (Route r : getRoutes()) {
            if (!r.isDownloaded()) {
                downloaded = false;
                if (log) Log.i(TAG, "Not downloaded: " + r);
            }
        }
        return downloaded;
    }

    public Set<String> getAllMultimediaReferences(@Nullable Pattern pattern) {
        Set<String> files = new HashSet<>();
        for (Route r : getRoutes()) files.addAll(r.getAllMultimediaReferences(pattern));
        return files;
    }

    @Override
    public boolean equals(Object o) {
        // The version is ignored here, whereas Route.equals also compares versions.
        return o instanceof Roadbook && ((Roadbook) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "{RB " + id + " v" + version + "}";
    }
}
