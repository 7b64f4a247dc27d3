/*
 * Robolectric tests of route syncing against the test server started once for the class. Syncing
 * two sections must store only their routes and POIs and download point media under the name
 * Multimedia looks for. A route stored at a version other than the server's is fetched again
 * whole. A guest whose selection gives no place to start from still gets routes. Ratings of
 * different points are kept as separate rows. TestServer.await runs a sync task to its end and
 * returns it, so isFaulted can be checked.
 */
package pt.beware.RouteCore;

import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.city.ChooseLocationActivityTest;
import pt.beware.wdaa.common.Registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RouteSyncTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    /**
     * POIs keyed by id in a TreeMap, so keySet is ascending and the list comparisons do not depend
     * on the order the route returns them in.
     */
    private static Map<Integer, Point> pois(Route route) {
        Map<Integer, Point> points = new TreeMap<>();
        for (Point p : route.getPoisOfType(Point.PointType.POI)) points.put(p.getId(), p);
        return points;
    }

    @Test
    public void storesTheAskedSectionsWithTheirPointsAndDownloadsTheirMedia() {
        assertFalse(TestServer.await(BaseApp.interactorsFactory.getRouteInteractor()
                .syncRoutes(Arrays.asList(Route.AppSectionCode.PLACES, Route.AppSectionCode.LOCAL_EXPERT), false)).isFaulted());

        // A TreeMap again, so the route ids compare in ascending order.
        Map<Integer, Route> routes = new TreeMap<>();
        for (Route r : RouteCore.getCore().getRoutes()) routes.put(r.getId(), r);
        assertEquals(Arrays.asList(101, 103), new ArrayList<>(routes.keySet())); // 102 is a COLLECTIONS route
        assertEquals(Arrays.asList(1001, 1002, 1003), new ArrayList<>(pois(routes.get(101)).keySet()));
        Map<Integer, Point> points = pois(routes.get(103));
        assertEquals(Arrays.asList(1011, 1012), new ArrayList<>(points.keySet()));

        // 1012's picture, "custard tarts.png", is saved under the name Multimedia looks it up by.
        File file = points.get(1012).getMultimedia().getFiles(Multimedia.kGALLERY).get(0);
        // The space in "custard tarts.png" becomes an underscore in the stored name.
        assertEquals("custard_tarts.png", file.getName());
        // The download finishes asynchronously, so the test waits for the file instead of
        // asserting that it exists at once.
        TestServer.waitUntil(file::exists);

        // Stored at another version than the server lists: the next sync fetches it again, whole.
        routes.get(101).version = 0;
        // Version 0 is stored and point 1003 deleted, so that a full refetch becomes visible:
        // afterwards the version is back to 1 and 1003 is present again.
        DatabaseHelper.getRouteDao().update(routes.get(101));
        DatabaseHelper.getPointRuntimeDao().deleteById(1003);
        assertFalse(TestServer.await(BaseApp.interactorsFactory.getRouteInteractor()
                .syncRoutes(Arrays.asList(Route.AppSectionCode.PLACES), false)).isFaulted());
        // 1 is the version the server lists for route 101.
        assertEquals(1, RouteCore.getCore().getRoute(101).version);
        assertEquals(Arrays.asList(1001, 1002, 1003), new ArrayList<>(pois(RouteCore.getCore().getRoute(101)).keySet()));
    }

    @Test
    public void aGuestWithNoPlaceToStartFromStillGetsTheRoutes() {
        ChooseLocationActivityTest.syncB2C();
        // As the test name says, this area and entity give the sync no place to start from.
        Registry.get().setCurrentSelectedLocation(MySightLocationManager.LOCATION.AREA).setAreaId(-5).setOriginalEntityId(999);
        // Clears the routes held in memory, so the assertion below sees only what this sync
        // stored.
        RouteCore.getCore().reset();
        // Whether the task faulted is not asserted; only the routes it left behind are.
        TestServer.await(BaseApp.interactorsFactory.getRouteInteractor().syncRoutes(Arrays.asList(Route.AppSectionCode.PLACES), false));
        assertFalse(RouteCore.getCore().getRoutes().isEmpty());
        // Drops the registry so that the guest selection does not carry over into other tests.
        TestServer.dropRegistry();
    }

    @Test
    public void ratingsOfNeighbouringPointsKeepRowsOfTheirOwn() {
        Gson gson = new Gson();
        // Points parsed straight from JSON, each with one rating; the ids and rating types differ
        // between the two.
        gson.fromJson("{\"id\": 7000, \"ratings\": [{\"ratingTypeId\": 3, \"rating\": 4}]}", Point.class).savePointRatings();
        gson.fromJson("{\"id\": 7001, \"ratings\": [{\"ratingTypeId\": 2, \"rating\": 2}]}", Point.class).savePointRatings();
        // Two rows: saving point 7001's rating keeps point 7000's row.
        assertEquals(2, DatabaseHelper.getRatingsDao().countOf());
    }
}
