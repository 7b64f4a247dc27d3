/*
 * Runs the app's data sync as one task. It starts the nearby-points, entity, route and
 * online-translation fetches together, and adds the configuration fetch only for B2B builds. The
 * returned task completes once all of them have finished.
 */
package pt.beware.wdaa.services;

import bolts.Task;

import com.renleren.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.Registry;

public final class Sync {
    private Sync() {
    }

    public static Task<Void> syncV2() {
        // Each fetch is called while the list is built, so all four start at once rather than one
        // after another.
        List<Task<?>> syncs = ListUtils.list(
                NearByPoint.fetch(),
                Entity.fetchEntity(),
                fetchRoutes(),
                RouteCore.getCore().getOnlineAppTranslations()
        );

        if (Registry.isB2B()) {
            syncs.add(Configuration.fetchConfiguration());
        }

        // Bolts' whenAll finishes only after every task has completed, and faults if any of them
        // faulted.
        return Task.whenAll(syncs);
    }

    /**
     * Syncs routes for three app sections, passing false as syncRoutes' second argument.
     */
    public static Task<Void> fetchRoutes() {
        List<Route.AppSectionCode> codes = new ArrayList<>();

        codes.add(Route.AppSectionCode.COLLECTIONS_PLACES);
        codes.add(Route.AppSectionCode.PLACES);
        codes.add(Route.AppSectionCode.LOCAL_EXPERT);
        return BaseApp.interactorsFactory.getRouteInteractor().syncRoutes(codes, false);
    }
}
