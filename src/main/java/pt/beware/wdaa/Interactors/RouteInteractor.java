package pt.beware.wdaa.Interactors;

import android.location.Location;

import bolts.Task;

import java.util.List;

import pt.beware.RouteCore.Route;

/**
 * Syncs the routes of some app sections with the server.
 */
public interface RouteInteractor {

    /** Picks the location itself (B2B: 0,0; B2C: the selected one). */
    Task<Void> syncRoutes(List<Route.AppSectionCode> appSectionCodeList, boolean force);

    Task<Void> syncRoutes(List<Route.AppSectionCode> appSectionCodeList, Location location, boolean force);
}
