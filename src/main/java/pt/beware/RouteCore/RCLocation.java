package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import pt.beware.RouteCore.UI.MySightLocationManager;

/**
 * A location made from stored coordinates. Locations compare by their distance to the last known
 * fix, nearest first.
 */
public class RCLocation extends Location implements Comparable<RCLocation> {

    /** A null coordinate counts as 0. */
    public RCLocation(@Nullable Double lat, @Nullable Double lng) {
        super("RouteCore");
        setLatitude(lat == null ? 0 : lat);
        setLongitude(lng == null ? 0 : lng);
    }

    /** Without a fix, by latitude and then longitude. */
    @Override
    public int compareTo(@NonNull RCLocation other) {
        Location fix = MySightLocationManager.getManager().getLastLocation();
        if (fix != null) return Float.compare(distanceTo(fix), other.distanceTo(fix));
        int res = Double.compare(getLatitude(), other.getLatitude());
        return res != 0 ? res : Double.compare(getLongitude(), other.getLongitude());
    }
}
