package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.android.gms.maps.LocationSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.beware.RouteCore.UI.MySightLocationManager;

/**
 * Follows the location fixes for the current route (see MySightLocationManager.startNewRoute) and
 * tells its listeners when the user enters or leaves the route's stops and points, and where they
 * are between two stops.
 */
public class RoutePositioning implements LocationSource.OnLocationChangedListener {

    @Nullable private static RoutePositioning current;

    private final Route route;
    private final List<RoutePositioningListener> listeners = new CopyOnWriteArrayList<>();
    private boolean onlyNotifyOfFirstInside;
    private Set<Integer> inside = new HashSet<>();
    @Nullable private RoutePoint lastStop;

    private RoutePositioning(Route route) {
        this.route = route;
    }

    /** Throws when no route was started. */
    public static RoutePositioning getOrFail() {
        if (current == null) throw new IllegalStateException("No route started.");
        return current;
    }

    /** Makes route the current one; a null route just ends the previous one. */
    public static void begin(@Nullable Route route) {
        end();
        if (route != null) current = new RoutePositioning(route);
    }

    public static void end() {
        if (current != null) {
            MySightLocationManager.getManager().removeListener(current);
            current = null;
        }
    }

    /** The first listener starts the location updates. */
    public void addListener(RoutePositioningListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        if (listeners.size() == 1) MySightLocationManager.getManager().addListenerAndLocate(this);
    }

    public void removeListener(RoutePositioningListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) MySightLocationManager.getManager().removeListener(this);
    }

    /** When true, of several points holding the location only the first in route order counts. */
    public void setOnlyNotifyOfFirstInside(boolean onlyNotifyOfFirstInside) {
        this.onlyNotifyOfFirstInside = onlyNotifyOfFirstInside;
    }

    @Override
    public void onLocationChanged(Location location) {
        for (RoutePositioningListener l : listeners) l.onLocationChanged(location);

        List<RoutePoint> points = new ArrayList<>();
        for (RoutePoint p : route.getRoutePoints()) {
            if (!p.isHidden()) points.add(p);
        }

        Set<Integer> nowInside = new HashSet<>();
        for (RoutePoint p : points) {
            if (p.isInside(location)) {
                nowInside.add(p.getId());
                if (onlyNotifyOfFirstInside) break;
            }
        }

        for (RoutePoint p : points) {
            boolean was = inside.contains(p.getId());
            boolean is = nowInside.contains(p.getId());
            if (is && !was) {
                if (p.isStop()) lastStop = p;
                for (RoutePositioningListener l : listeners) {
                    if (p.isStop()) l.onEnteringStop(p);
                    else l.onEnteringPoint(p);
                }
            } else if (was && !is) {
                for (RoutePositioningListener l : listeners) {
                    if (p.isStop()) l.onExitingStop(p);
                    else l.onExitingPoint(p);
                }
            }
        }
        inside = nowInside;

        if (lastStop != null && nowInside.isEmpty()) {
            RoutePoint next = nextStop(lastStop);
            if (next != null) {
                double fraction = fraction(lastStop, next, location);
                for (RoutePositioningListener l : listeners) l.onSection(lastStop, next, fraction);
            }
        }
    }

    @Nullable
    private RoutePoint nextStop(RoutePoint stop) {
        SparseArray<RoutePoint> stops = route.getAllStops();
        int i = stops.indexOfKey(stop.stopNumber);
        return i >= 0 && i + 1 < stops.size() ? stops.valueAt(i + 1) : null;
    }

    /** Along the stop's section of the line when it has one, else by straight distances. */
    private static double fraction(RoutePoint from, RoutePoint to, Location l) {
        List<RCLocation> section = from.getSection();
        if (section.size() > 1) {
            int i = Route.closestVertex(section, l);
            // The section may run from either end.
            double f = (double) i / (section.size() - 1);
            return section.get(0).distanceTo(from.getLocation()) <= section.get(section.size() - 1).distanceTo(from.getLocation()) ? f : 1 - f;
        }
        float a = from.distanceTo(l);
        float b = to.distanceTo(l);
        return a + b == 0 ? 0 : a / (a + b);
    }
}
