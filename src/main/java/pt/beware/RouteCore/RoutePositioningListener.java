package pt.beware.RouteCore;

import android.location.Location;

/**
 * Told by RoutePositioning where the user is on the current route.
 */
public interface RoutePositioningListener {
    void onLocationChanged(Location location);

    void onEnteringStop(RoutePoint stop);

    void onExitingStop(RoutePoint stop);

    void onEnteringPoint(Point point);

    void onExitingPoint(RoutePoint point);

    /** Between two stops; fraction goes from 0 at from to 1 at to. */
    void onSection(RoutePoint from, RoutePoint to, double fraction);
}
