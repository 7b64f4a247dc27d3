/*
 * Checks the map on three screens and provides two helpers that other tests use. deviceAt grants
 * the location permission and sets a GPS last known location. shownMap waits for the latest map
 * fragment to show at least a given number of markers. Each test here first starts the test
 * server, resets the registry and syncs. The tests cover a collection's route map, the places map
 * with the user's position, and a single place's map with directions.
 */
package pt.beware.wdaa.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.GridView;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.places.PlaceDetailTest;
import pt.beware.wdaa.collections.CollectionDetailActivity;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.places.PlacesActivity;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void sync() {
        // Order matters: the server runs before the registry reset and the sync that calls it.
        TestServer.start();
        PlaceDetailTest.freshRegistry();
        TestServer.await(Sync.syncV2());
    }

    /** The device knows it is at lat, lng (GPS fix, location permission granted). */
    public static void deviceAt(double lat, double lng) {
        // The app reads the location only with this permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Stamps the position with the current time rather than leaving it at zero.
        here.setTime(System.currentTimeMillis());
        LocationManager system = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled for its last known location to be offered.
        shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Markers are added one by one as a background task publishes them, so this waits for the given count. */
    public static GoogleMap shownMap(int markers) {
        // Waits up to 60_000 for the latest fragment, its map and at least the given marker count;
        // ">=" lets extra markers through.
        TestServer.idleUntil(() -> MySightMapFragment.getLatestInstance() != null && MySightMapFragment.getLatestInstance().getMap() != null
                && MySightMapFragment.getLatestInstance().getMap().getMarkers().size() >= markers, 60_000);
        return MySightMapFragment.getLatestInstance().getMap();
    }

    @Test
    public void aRouteMapDrawsItsStopsAndLineAndAMarkerTapReachesTheScreen() {
        // Syncs the collections section's routes, which the collection screen reads.
        TestServer.await(BaseApp.interactorsFactory.getRouteInteractor().syncRoutes(Collections.singletonList(Route.AppSectionCode.COLLECTIONS), false));
        Intent intent = CollectionDetailActivity.getIntent(RuntimeEnvironment.getApplication(), 102);
        CollectionDetailActivity collection = Robolectric.buildActivity(CollectionDetailActivity.class, intent).setup().visible().get();
        ((NavBar) collection.findViewById(R.id.navbarRoutesBot)).getBackButton().performClick();
        // Route 102 has three stops, so this waits for three markers.
        GoogleMap map = shownMap(3);

        List<String> stops = new ArrayList<>();
        // Keeps each title once, in first-seen order, so the check is on the distinct stops and
        // their order.
        for (Marker m : map.getMarkers()) if (!stops.contains(m.getTitle())) stops.add(m.getTitle());
        assertEquals(Arrays.asList("2001", "2002", "2003"), stops);
        assertEquals(1, map.getPolylines().size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // The single line starts and ends at the coordinates checked here.
        assertEquals(new LatLng(38.7104, -9.1421), line.get(0));
        assertEquals(new LatLng(38.7133, -9.1339), line.get(line.size() - 1));

        // Marker 1 is stop 2002, and its info window opens that place.
        map.clickInfoWindow(map.getMarkers().get(1));
        Intent detail = shadowOf(collection).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // -1 as the default tells a missing extra apart from a real point.
        assertEquals(2002, detail.getIntExtra("point", -1));
    }

    @Test
    public void thePlacesMapShowsTheUserWithThePlaces() {
        deviceAt(38.7110, -9.1400);
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().visible().get();
        ViewGroup list = places.findViewById(R.id.new_realtabcontent);
        // Waits for the first tab's grid to list all three places before the map opens.
        TestServer.waitUntil(() -> list.getChildCount() > 0 && ((GridView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getCount() == 3);
        places.getNavBar().getOuterRightButton().performClick();
        GoogleMap map = shownMap(3);

        assertEquals(3, map.getMarkers().size());
        // The map's own location comes from the last known location set by deviceAt.
        assertNotNull(map.getMyLocation());
        assertEquals(38.7110, map.getMyLocation().getLatitude(), 1e-9);
    }

    @Test
    public void aSinglePlaceMapOffersDirections() {
        // Builds the place detail intent for point 1001.
        Intent intent = Router.getPlaceDetailIntent(RuntimeEnvironment.getApplication()).point(RouteCore.getPointById(1001)).build();
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().visible().get();
        // The condition never holds, so this idles 500 to let the screen finish loading.
        TestServer.idleUntil(() -> false, 500);
        detail.findViewById(R.id.mapBtn).performClick();
        GoogleMap map = shownMap(1);
        // A marker's title is the point id as text.
        assertEquals("1001", map.getMarkers().get(0).getTitle());

        Button directions = detail.findViewById(R.id.directions);
        assertEquals("Get directions", directions.getText().toString());
        directions.performClick();
        Intent geo = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The directions button starts a VIEW intent whose data holds the destination coordinates.
        assertEquals(true, geo.getDataString().contains("38.7139,-9.1334"));
    }
}
