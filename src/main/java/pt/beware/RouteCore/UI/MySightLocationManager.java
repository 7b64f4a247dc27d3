package pt.beware.RouteCore.UI;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.LocationSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePositioning;

/**
 * The app's one source of location fixes. It asks the system's location providers for updates
 * while started (and only when the app holds a location permission), keeps the last fix and hands
 * every new one to its listeners. The instance is the app's LocationManager.
 */
public class MySightLocationManager {
    private static final String TAG = CodeUtils.getTag(MySightLocationManager.class);
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 5;

    private final List<LocationSource.OnLocationChangedListener> listeners = new CopyOnWriteArrayList<>();
    @Nullable private Location lastLocation;
    private boolean started;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            newLocation(location);
        }
    };

    protected MySightLocationManager() {
    }

    /** Same instance as pt.beware.wdaa.common.LocationManager.getManager(). */
    public static MySightLocationManager getManager() {
        return pt.beware.wdaa.common.LocationManager.getManager();
    }

    /** Starts following the fixes for route (see RoutePositioning.getOrFail). */
    public static void startNewRoute(Route route) {
        RoutePositioning.begin(route);
    }

    // region Listeners

    /** The map's location source: same as addListenerAndLocate. */
    public void activate(LocationSource.OnLocationChangedListener listener) {
        addListenerAndLocate(listener);
    }

    public void deactivate(LocationSource.OnLocationChangedListener listener) {
        removeListener(listener);
    }

    /** Starts the updates; a fix already known is handed to the listener at once. */
    public void addListenerAndLocate(LocationSource.OnLocationChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        start();
        Location known = getLastLocation();
        if (known != null) listener.onLocationChanged(known);
    }

    public void removeListener(LocationSource.OnLocationChangedListener listener) {
        listeners.remove(listener);
    }

    // endregion

    @Nullable
    public Location getLastLocation() {
        if (lastLocation == null && hasPermission()) {
            android.location.LocationManager lm = systemManager();
            try {
                for (String provider : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (lastLocation == null || l.getTime() > lastLocation.getTime())) lastLocation = l;
                }
            } catch (SecurityException e) {
                Log.w(TAG, e);
            }
        }
        return lastLocation;
    }

    /** Completes with the last fix, or with the next one when none is known yet. */
    public Task<Location> getLastLocationTask() {
        Location known = getLastLocation();
        if (known != null) return Task.forResult(known);

        final TaskCompletionSource<Location> tcs = new TaskCompletionSource<>();
        addListenerAndLocate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                removeListener(this);
                tcs.trySetResult(location);
            }
        });
        return tcs.getTask();
    }

    // region Updates

    /** Asks every enabled provider for updates; does nothing without a location permission. */
    public void start() {
        if (started) return;
        if (!hasPermission()) {
            Log.i(TAG, "No location permission; not locating.");
            return;
        }
        android.location.LocationManager lm = systemManager();
        try {
            for (String provider : lm.getProviders(true)) {
                if (android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, systemListener, Looper.getMainLooper());
            }
            started = true;
        } catch (SecurityException e) {
            Log.w(TAG, e);
        }
    }

    public void stop() {
        if (!started) return;
        try {
            systemManager().removeUpdates(systemListener);
        } catch (SecurityException e) {
            Log.w(TAG, e);
        }
        started = false;
    }

    /** Ends the route started by startNewRoute. */
    public void clear() {
        RoutePositioning.end();
    }

    // endregion

    private void newLocation(Location location) {
        lastLocation = location;
        for (LocationSource.OnLocationChangedListener l : listeners) l.onLocationChanged(location);
    }

    private static boolean hasPermission() {
        Context c = CFApp.getContext();
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static android.location.LocationManager systemManager() {
        return (android.location.LocationManager) CFApp.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Stored by ordinal: keep CURRENT first. */
    public enum LOCATION {CURRENT, HOTEL, AREA}
}
