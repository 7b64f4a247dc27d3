/*
 * Resolves the location to use from the registry's stored choice: the device's last known fix, the
 * entity's location, or the coordinates of a stored area. A single lazily created instance is
 * shared through getManager.
 */
package pt.beware.wdaa.common;

import android.location.Location;

import com.renleren.common.utils.Log;

import java.util.List;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;

public class LocationManager extends MySightLocationManager {

    private static final String TAG = "LocationManager";
    private static LocationManager manager;

    public static LocationManager getManager() {
        if (manager == null) {
            manager = new LocationManager();
        }
        return manager;
    }

    public Location getCurrentSelectedLocation() {
        Location currentLoc = null;

        int locationIndex = Registry.getCurrentSelectedLocation();
        // The stored value is an ordinal of LOCATION; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        LOCATION type = LOCATION.values()[locationIndex];

        Log.d(TAG, "Using location type: " + type);

        switch (type) {
            case CURRENT:
                currentLoc = getLastLocation();
                break;
            case HOTEL:
                currentLoc = Entity.getEntity().getLocation();
                break;
            // Areas of the current location id are scanned for one whose id equals the stored area
            // id. With no match the result stays null, and with several matches the last one wins.
            case AREA:
                int areaId = Registry.getAreaId();
                List<LocationsB2C.Area> areas = LocationsB2C.getAreas(Registry.getLocationId());
                if (!areas.isEmpty()) {
                    for (LocationsB2C.Area tmpArea : areas) {
                        if (tmpArea.getLocationId() == areaId) {
                            currentLoc = new Location("");
                            currentLoc.setLatitude(Double.valueOf(tmpArea.getLatitude()));
                            currentLoc.setLongitude(Double.valueOf(tmpArea.getLongitude()));
                        }
                    }
                }
                break;
        }

        // Null is returned when nothing was resolved, as with an unmatched area or a type without
        // a case here.
        if (currentLoc != null) {
            Log.d(TAG, "Using location: " + currentLoc.getLatitude() + " | " + currentLoc.getLongitude());
        }

        return currentLoc;
    }
}
