/*
 * Checks that one syncV2 against TestServer fills the local stores: the entity, the screen
 * configuration, nearby points, events, routes and a localized label. The server is started once
 * for the whole class. The test awaits the sync task before reading each store.
 */
package pt.beware.wdaa.services;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.screens.AppScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    /**
     * Sorts the ids in natural order (sort(null)), so the assertions do not depend on storage
     * order.
     */
    private static List<Integer> ids(Iterable<? extends Point> points) {
        List<Integer> ids = new ArrayList<>();
        for (Point p : points) ids.add(p.getId());
        ids.sort(null);
        return ids;
    }

    @Test
    public void syncV2StoresWhatTheServerHolds() {
        // await returns the finished task; not faulted means the sync ended without an error.
        assertFalse(TestServer.await(Sync.syncV2()).isFaulted());

        assertEquals(501, Entity.getEntity().getId());
        assertEquals("Hotel Aurora Lisboa", Entity.getEntity().getName());
        List<Integer> screens = new ArrayList<>();
        for (AppScreen s : Configuration.getConfiguration().getScreens()) screens.add(s.getId());
        // Screen ids are compared unsorted, so their stored order is checked too.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), screens);
        assertEquals(Arrays.asList(3001, 3002, 3003), ids(NearByPoint.getAll()));
        assertEquals(Arrays.asList(4001, 4002), ids(EventFacade.getAll()));
        List<Integer> routes = new ArrayList<>();
        for (Route r : RouteCore.getCore().getRoutes()) routes.add(r.getId());
        routes.sort(null);
        assertEquals(Arrays.asList(101, 103), routes); // the sections it asks: PLACES, COLLECTIONS_PLACES, LOCAL_EXPERT
        // The label is polled with waitUntil rather than checked once, so it may be stored after
        // the sync task ends.
        TestServer.waitUntil(() -> "Rate us".equals(Localization.t("Label_wdaa_RateUsOnTheAppStore")));
    }
}
