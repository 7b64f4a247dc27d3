// Part of the Google Maps stand-in: the location source the real map uses when the app sets none, i.e.
// the device's own location providers (last known fix, then updates while the my-location layer is on).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

final class DeviceLocationSource implements LocationSource {
    private final LocationManager system;
    private OnLocationChangedListener listener;

    private final LocationListener updates = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            if (listener != null) listener.onLocationChanged(location);
        }
    };

    DeviceLocationSource(Context context) {
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override public void activate(OnLocationChangedListener listener) {
        this.listener = listener;
        try {
            Location last = null;
            for (String provider : system.getProviders(true)) {
                Location l = system.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                system.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
            }
            if (last != null) listener.onLocationChanged(last);
        } catch (SecurityException e) {
            Log.i("GoogleMap", "no location permission: no my-location dot");
        }
    }

    @Override public void deactivate() {
        listener = null;
        system.removeUpdates(updates);
    }
}
