/*
 * Covers the places screen: opening it from the B2B home menu, filtering cards by category tab,
 * keeping the last tab across openings, showing one map marker per filtered place, and sorting by
 * distance from the device in B2C. The helpers find the cards in the first child of the fragment
 * view inside the tab content, and the tabs in the first child of the tab strip, so both depend on
 * that view nesting. Card checks poll, because the cards may change after a tap returns.
 */
package pt.beware.wdaa.places;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Before
    public void sync() {
        TestServer.start();
        PlaceDetailTest.freshRegistry();
        TestServer.await(Sync.syncV2());
    }

    /** Registry keeps its values in a static field that outlives a test: leave the B2B default. */
    @After
    public void backToB2B() {
        Registry.get().setIsB2B(true);
    }

    /** Taps the Places row of the B2B home menu and opens the screen it starts. */
    static PlacesActivity openFromHome() {
        B2BHomeActivity home = Robolectric.buildActivity(B2BHomeActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.menuList);
        // The menu has header views before its rows, so the wait needs more items than headers,
        // and the loop starts after the headers.
        TestServer.waitUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > menu.getHeaderViewsCount());
        for (int i = menu.getHeaderViewsCount(); i < menu.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from the laid-out list, so a row
            // that is off screen can still be found and clicked.
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.itemName)).getText().toString().equals("Places"))
                row.findViewById(R.id.selectorView).performClick();
        }
        // Idles for 500 ms so that a start posted to the main looper has run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = shadowOf(home).getNextStartedActivity();
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, intent).setup().visible().get();
        TestServer.waitUntil(() -> cards(places).getAdapter() != null && cards(places).getAdapter().getCount() > 0);
        return places;
    }

    static GridView cards(PlacesActivity places) {
        // The cards are the first child of the fragment's view, which is itself the first child of
        // new_realtabcontent; if that nesting changes, the casts fail.
        ViewGroup fragmentView = (ViewGroup) ((ViewGroup) places.findViewById(R.id.new_realtabcontent)).getChildAt(0);
        return (GridView) fragmentView.getChildAt(0);
    }

    static List<String> names(GridView cards) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) names.add(((Point) cards.getAdapter().getItem(i)).getName());
        return names;
    }

    static void assertCards(PlacesActivity places, String... expected) {
        // Polls for up to 60 000 until the names match exactly and in order, then asserts, so a
        // mismatch fails showing both lists.
        TestServer.idleUntil(() -> names(cards(places)).equals(Arrays.asList(expected)), 60_000);
        assertEquals(Arrays.asList(expected), names(cards(places)));
    }

    static ViewGroup tabs(PlacesActivity places) {
        return (ViewGroup) ((ViewGroup) places.findViewById(R.id.tabs)).getChildAt(0);
    }

    static void tapTab(PlacesActivity places, String name) {
        for (int i = 0; i < tabs(places).getChildCount(); i++) {
            // Every tab whose text matches is clicked, so a repeated label would be clicked more
            // than once.
            if (((TextView) tabs(places).getChildAt(i)).getText().toString().equals(name)) tabs(places).getChildAt(i).performClick();
        }
    }

    @Test
    public void categoryTabsFilterTheCardsAndTheChoiceIsRemembered() {
        PlacesActivity places = openFromHome();
        List<String> tabNames = new ArrayList<>();
        for (int i = 0; i < tabs(places).getChildCount(); i++) tabNames.add(((TextView) tabs(places).getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("All", "Top", "Market", "Monument", "Viewpoint"), tabNames);
        // Before any tab is tapped, three cards are shown.
        assertEquals(3, cards(places).getAdapter().getCount());

        tapTab(places, "Top");
        assertCards(places, "São Jorge Castle");
        tapTab(places, "Viewpoint");
        assertCards(places, "Riverside promenade");

        // A fresh screen opened from the home still shows only the Viewpoint card, so the tab
        // choice outlives the activity.
        PlacesActivity again = openFromHome();
        assertCards(again, "Riverside promenade");

        cards(again).getChildAt(0).findViewById(R.id.selectorView).performClick();
        Intent detail = shadowOf(again).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extra defaults to -1, so a missing point id cannot match 1002.
        assertEquals(1002, detail.getIntExtra("point", -1));
    }

    @Test
    public void theMapShowsTheFilteredPlacesAndAMarkerOpensItsPlace() {
        PlacesActivity places = openFromHome();
        tapTab(places, "Market");
        assertCards(places, "Ribeira market");

        places.getNavBar().getOuterRightButton().performClick();
        // The map and its markers appear later, so the wait needs both a map and at least one
        // marker.
        TestServer.idleUntil(() -> places.getMapFragment().getMap() != null && !places.getMapFragment().getMap().getMarkers().isEmpty(), 60_000);
        GoogleMap map = places.getMapFragment().getMap();
        assertEquals(View.VISIBLE, places.findViewById(R.id.mapContainer).getVisibility());
        List<String> markers = new ArrayList<>();
        for (Marker m : map.getMarkers()) markers.add(m.getTitle());
        // Marker titles hold the point id as text, here "1003" for the one card left under Market.
        assertEquals(Arrays.asList("1003"), markers);

        map.clickInfoWindow(map.getMarkers().get(0));
        Intent detail = shadowOf(places).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1003, detail.getIntExtra("point", -1));

        // Pressing the same nav bar button a second time hides the map again.
        places.getNavBar().getOuterRightButton().performClick();
        assertEquals(View.GONE, places.findViewById(R.id.mapContainer).getVisibility());
    }

    @Test
    public void inB2CTheCardsAreSortedByDistanceFromTheGuest() {
        PlaceDetailTest.syncB2C();
        // Unlike openFromHome, the screen is built without an intent, and the wait is for the
        // loading container to be gone before All is tapped.
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().visible().get();
        TestServer.waitUntil(() -> cards(places).getAdapter() != null && places.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        tapTab(places, "All");
        // B2C shows five places, nearest first, where B2B showed three; the first card is 132 m
        // from the position set in syncB2C.
        assertCards(places, "Santa Justa lift", "Riverside promenade", "Tram 28", "São Jorge Castle", "Ribeira market");
        assertEquals("132 m", ((TextView) cards(places).getChildAt(0).findViewById(R.id.distance)).getText().toString());
        assertEquals(View.VISIBLE, places.findViewById(R.id.changeLocationBtn).getVisibility());
    }
}
