/*
 * Synchronizes routes through RouteCore for the requested app sections and then fetches events,
 * after first choosing a reference location. B2B mode sends a zero coordinate. Otherwise the
 * selected location is used, falling back to the original entity's stored coordinates. After a
 * successful route sync, Registry is updated with the base multimedia URL, the local expert flag
 * and, outside B2B, the location the request used.
 */
package pt.beware.wdaa.Interactors;

import android.location.Location;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.services.EventFacade;

public class RouteInteractorImpl implements RouteInteractor {
    private static final String TAG = "RouteInteractorImpl";
    /**
     * Holds the location chosen by the last syncRoutes call that had no explicit location; each
     * such call overwrites it.
     */
    private Location currentLocation;

    @Override
    public Task<Void> syncRoutes(List<Route.AppSectionCode> appSectionCodeList, boolean force) {
        Log.d(TAG, "Sync routes");
        Task<Void> task;
        if (Registry.isB2B()) {
            // B2B syncs always use coordinates 0.0, 0.0, and routeSync later skips storing them as
            // the request location.
            currentLocation = new Location("");
            currentLocation.setLatitude(0.0);
            currentLocation.setLongitude(0.0);
            task = sync(currentLocation, appSectionCodeList, force);
        } else {
            currentLocation = LocationManager.getManager().getCurrentSelectedLocation();
            // No selected location falls back to the original entity's coordinates; if that entity
            // is not found, currentLocation stays null and the sync sends no reference point.
            if (currentLocation == null) {
                Log.d(TAG, "We don't have a location, get hotel location");
                // get location id of original entity, we should get the actual new entity

                EntityLocation entity = EntityLocation.getByOriginalEntityId(Integer.valueOf(Registry.getOriginalEntityIdStr()));
                if (entity != null) {
                    Log.d(TAG, "We choose location: " + entity.getName());
                    Log.d(TAG, "We have location lat: " + entity.getLatitude() + " lon: " + entity.getLongitude());
                    currentLocation = new Location("");
                    // The entity stores coordinates as strings, and Double.parseDouble throws on a
                    // non-numeric value.
                    currentLocation.setLatitude(Double.parseDouble(entity.getLatitude()));
                    currentLocation.setLongitude(Double.parseDouble(entity.getLongitude()));
                }
            }
            task = sync(currentLocation, appSectionCodeList, force);
        }
        return task;
    }

    @Override
    public Task<Void> syncRoutes(List<Route.AppSectionCode> appSectionCodeList, Location location, boolean force) {
        return sync(location, appSectionCodeList, force);
    }


    private Task<Void> sync(final Location location, final List<Route.AppSectionCode> appSectionCodes, final boolean force) {
        // Starting from a completed task puts the route sync inside a continuation, so exceptions
        // while reading Registry fault the returned task instead of being thrown to the caller.
        Task<Void> task = Task.forResult(null);
        return task
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        ArrayList<Integer> contentLevels = new ArrayList<>(Registry.getContentLevels());
                        ArrayList<Integer> tripProfiles = new ArrayList<>();
                        // Only the current trip profile is sent, while contentLevels is copied
                        // into a new list.
                        tripProfiles.add(Integer.valueOf(Registry.getTripProfileIdStr()));

                        return routeSync(location, contentLevels, tripProfiles, appSectionCodes, force);
                    }
                })
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return EventFacade.fetch().makeVoid();
                    }
                });
    }

    private Task<Void> routeSync(final Location loc, ArrayList<Integer> contentLevels, ArrayList<Integer> tripProfiles, List<Route.AppSectionCode> appSectionCodes, boolean force) {
        Log.d(TAG, "Route sync for: " + appSectionCodes);

        // A null location sends null latitude and longitude.
        return RouteCore.getCore().syncRoutes(
                contentLevels,
                tripProfiles,
                loc != null ? String.valueOf(loc.getLatitude()) : null,
                loc != null ? String.valueOf(loc.getLongitude()) : null,
                appSectionCodes,
                force)
                .onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        Registry.get().setBaseMultimediaUrl(RouteCore.getCore().getAnyBaseMultimediaUrl());
                        // The local expert flag is recomputed only when that section was part of
                        // this sync; otherwise the previous value stays.
                        if (appSectionCodes.contains(Route.AppSectionCode.LOCAL_EXPERT)) {
                            Registry.get().setLocalExpert(!RouteCoreHelper.getLocalExpertRoutes().isEmpty());
                        }
                        if (!Registry.isB2B() && loc != null) {
                            Log.d(TAG, "Sets the request location for lat: " + loc.getLatitude() + " lon: " + loc.getLongitude());
                            Registry.get().setLastRequestLocation(loc);
                        }
                        return null;
                    }
                });
    }
}
