/*
 * Base list adapter for points of interest. It stores each point's distance to the current
 * location, keeps the list ordered nearest first, and filters it by category codes and a maximum
 * distance. Locations come from the shared LocationManager; a new one recomputes every distance,
 * reapplies any distance filter and resorts. Adding or replacing items stamps distances, sorts,
 * then refilters. Filtering goes through the base adapter's Filter. Its per-item test reads
 * catsSet and maxDistanceM, while the constraint string only encodes that state. Subclasses supply
 * view creation and binding.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UnitUtils;
import com.google.android.gms.maps.LocationSource;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.old_utils.FilterView;

public abstract class BasePoiAdapter<T extends Point, V extends View> extends CFArrayAdapter2<T, V>
        implements LocationSource.OnLocationChangedListener, FilterView.CategoryFilter, FilterView.DistanceFilter {
    private static final String TAG = CodeUtils.getTag(PlacesAdapter.class);
    private static NumberFormat nf = new DecimalFormat("@#");
    /**
     * The same list handed to the superclass, so updating distances here updates the displayed
     * items.
     */
    private final List<T> objects;
    /**
     * Null means no category filter. Otherwise it holds the sub-type codes an item must match.
     */
    @Nullable
    private TreeSet<String> catsSet;
    /**
     * The last accepted location. It is the reference for the 100 m threshold and for stamping new
     * points.
     */
    private Location location;
    private SparseIntArray routesIdsColors;
    /**
     * Derived from maxDistanceKm by filter(int). Zero or less disables the distance test.
     */
    private int maxDistanceM;
    private int maxDistanceKm;

    public BasePoiAdapter(Context context, List<T> objects) {
        super(context, objects);
        this.objects = objects;
        // This runs from the constructor, so a subclass override of setup runs before the
        // subclass's own fields are initialized.
        setup(context);
    }

    protected void setup(Context context) {

        Log.d("PlACES", "Setup adapter");

        Location currentLocation = LocationManager.getManager().getCurrentSelectedLocation();
        if (currentLocation != null) {
            // If a location is already known, distances are computed and the list sorted right
            // away.
            onLocationChanged(currentLocation);
        }

    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void updateLocation() {
        // Only stores the location. Distances are not recomputed and nothing is resorted.
        location = LocationManager.getManager().getCurrentSelectedLocation();
    }

    public void useLocation() {
        // Registers this adapter for updates. stopLocating must be called to unregister it.
        LocationManager.getManager().addListenerAndLocate(this);
    }

    public void stopLocating() {
        LocationManager.getManager().removeListener(this);
    }

    protected static String distanceToText(@Nullable Float distanceTo) {
        // The fraction is dropped before formatting, so 152.7 m is passed on as 152.
        return distanceTo != null ? UnitUtils.stringForDistance(distanceTo.intValue()) : "";
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignore changes of less than 100 meters
        if (location == null || (this.location != null && this.location.distanceTo(location) < 100)) {
            Log.v("nope");
            return;
        }
        Log.v("Location! " + location);
        // The threshold compares against the last accepted fix. For example, with fixes 80 m and
        // then 160 m away, the first is dropped and the second becomes the new reference.
        this.location = location;
        updateObjectLocations(location);
        sort();
    }

    private void updateObjectLocations(Location location) {
        Log.d("PLACES","Update object location for " + location.getLatitude() + " lon " + location.getLongitude());
        for (T object : objects) {
            object.setDistanceTo(location);
        }

        // The distance filter is reapplied only when one is set.
        if (maxDistanceKm > 0) {
            filter(maxDistanceKm);
        }
    }

    public void addSorted(@Nullable T point) {
        if (point != null) {
            Location lastLocation = LocationManager.getManager().getCurrentSelectedLocation();
            // With no current location, the point is measured against its own location.
            if (lastLocation == null) lastLocation = point.getLocation();
            point.setDistanceTo(lastLocation);
            add(point);
            sort();
            filter();
        }
    }

    public void addSorted(List<T> result) {
        // Points are stamped only when a location is known; otherwise they keep any earlier
        // distance.
        if (location != null) {
            for (T point : result) {
                point.setDistanceTo(location);
            }
        }

        // Change notifications are suppressed only around the bulk add and are restored before
        // sort and filter.
        setNotifyOnChange(false);
        addAll(result);
        setNotifyOnChange(true);
        sort();
        filter();
    }

    public void setSorted(List<T> result) {
        if (location != null) {
            for (T point : result) {
                point.setDistanceTo(location);
            }
        }

        setNotifyOnChange(false);
        set(result);
        setNotifyOnChange(true);
        sort();
        filter();
    }

    /**
     * Updates list with items sorted by distance from center location.
     */
    public void sort() {
        sort(new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                // ObjectUtils.compare treats null as smaller. For example, distances null, 300 and
                // 120 sort as null, 120, 300, so points without a distance come first.
                return ObjectUtils.compare(lhs.getLastDistance(), rhs.getLastDistance());
            }
        });
    }

    public static <T extends Point> void openPoint(Context context, T item) {
        // Points without contents open nothing.
        if (item.hasContents()) {
            Router.getPlaceDetailIntent(context).point(item).start();
        }
    }

    @Override
    public void filter(List<FilterView.Category> categories) {
        // mLock comes from the superclass and guards the replacement of catsSet.
        synchronized (mLock) {
            if (categories.isEmpty()) {
                catsSet = null;
                // An empty category list removes the category filter.
                getFilter().filter(null);
            } else {
                catsSet = new TreeSet<>();
                for (FilterView.Category category : categories) {
                    // Duplicate codes collapse into one entry in the set.
                    catsSet.add(category.code);
                }
                filter();
            }
        }
    }

    @Override
    public void filter(int maxDistanceKm) {
        this.maxDistanceKm = maxDistanceKm;
        // For example, 5 km gives 5000 m, and 0 disables the test. Values above 2,147,483 km
        // overflow the int.
        maxDistanceM = (maxDistanceKm * 1000);
        Log.i(TAG, "Distance Filter: " +maxDistanceM);
        filter();
    }

    public void filter() {
        // The constraint encodes only the category count and the metres. Three categories and 5 km
        // give "3-5000"; no category filter and no distance give "-0". filterItem ignores the
        // string and reads the fields.
        getFilter().filter("" + (catsSet != null ? catsSet.size() : "") + "-" + maxDistanceM);
    }

    @Override
    protected boolean filterItem(@NonNull Point item, String constraint) {
        // Both tests must pass. For example, with a 5000 m limit, an item at 4200 m whose code is
        // in the set passes. An item with a null sub-type code fails whenever a set exists, and an
        // item with an unknown distance passes the distance test.
        return (catsSet == null || (item.getSubTypeNameCode() != null && catsSet.contains(item.getSubTypeNameCode())))
                && (maxDistanceM <= 0 || item.getLastDistance() == null || item.getLastDistance() <= maxDistanceM);
    }

    @Override
    protected abstract V instantiateView(ViewGroup parent);

    @Override
    protected abstract void setupView(V view, T item);
}
