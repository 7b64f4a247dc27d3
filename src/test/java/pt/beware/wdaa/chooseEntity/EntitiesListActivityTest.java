/*
 * Drives the accommodation list opened after a city pick, with the B2C sync, the Lisbon location
 * and location id 10 set up first. Helpers read entity rows, type tabs and the class of the next
 * started activity. The tests cover tabs by type and picking from them, nearest-first sorting,
 * search from three letters, picking on the map, the skip footer, and the adapter's ordering of
 * entries with and without a location. Each pick is checked through the values the registry
 * stores. Registry is dropped after each test so that the next one builds its own.
 */
package pt.beware.wdaa.chooseEntity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.common.MapTest;
import pt.beware.wdaa.city.ChooseLocationActivityTest;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.contentLevel.ContentLevelActivity;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.tripType.ChooseTripTypeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntitiesListActivityTest {

    /**
     * Drops the registry kept in a static so the next test's application starts from its own
     * preferences.
     */
    @After
    public void leave() {
        TestServer.dropRegistry();
    }
    private EntitiesListActivity activity;
    private ListView list;

    /** Lisbon was picked on the city screen. */
    @Before
    public void openLisbon() {
        ChooseLocationActivityTest.syncB2C();
        ChooseLocationActivityTest.locateInLisbon();
        Registry.get().setLocationId(10);
        activity = Robolectric.buildActivity(EntitiesListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.listEntities);
        // Child 0 of the list is not an entity row, so a count of 2 means one entity is shown.
        TestServer.waitUntil(() -> list.getChildCount() == 2);
    }

    private String row(int i) {
        // Skips child 0, so row(0) is the first entity.
        return ((TextView) list.getChildAt(i + 1).findViewById(R.id.txtNameLocation)).getText().toString();
    }

    private View tab(int i) {
        // The tab views sit inside the first child of the tabs container.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i);
    }

    private String next() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity has been started since the last read.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void listsTheCitysHotelsByTypeAndAPickStoresItAndMovesOn() {
        assertEquals("Hotel", ((TextView) tab(0)).getText());
        assertEquals("Hostel", ((TextView) tab(1)).getText());
        assertEquals("Hotel Aurora Lisboa", row(0));

        // The Hostel tab swaps the list; waiting on the name as well as the count keeps the hotel
        // row from passing the check.
        tab(1).performClick();
        TestServer.waitUntil(() -> list.getChildCount() == 2 && row(0).equals("Casa do Largo Hostel"));
        // Child 1 is the first entity row; picking it stores the hostel's ids and type, then opens
        // the trip type screen.
        list.getChildAt(1).performClick();
        assertEquals(1117, Registry.getMobileAppId());
        assertEquals(503, Registry.getOriginalEntityId());
        assertEquals("2", Registry.getHospitalityTypeId());
        assertEquals(ChooseTripTypeActivity.class.getName(), next());
    }

    @Test
    public void sortsTheHotelsNearestFirst() {
        // An adapter built straight from the stored locations, with null as its second argument,
        // so its order can be compared with the stored one.
        EntitiesListAdapter adapter = new EntitiesListAdapter(activity, null, EntitiesListAdapter.EntityItem.convertLocations(EntityLocation.getAll()));
        assertEquals("Hotel Aurora Lisboa", EntityLocation.getAll().get(0).getName());
        // The stored list has the hotel first, yet the adapter puts the hostel first, because it
        // is nearer the Lisbon location of the setup.
        assertEquals("Casa do Largo Hostel", adapter.getItem(0).getName());
        assertTrue(adapter.getItem(0).getLastCalculatedDistance() < adapter.getItem(1).getLastCalculatedDistance());
    }

    @Test
    public void searchesFromThreeLetters() {
        activity.findViewById(R.id.searchBtn).performClick();
        EditText input = (EditText) activity.findViewById(R.id.searchInput);
        TextView counter = (TextView) activity.findViewById(R.id.counter);
        input.setText("ca");
        // Two letters start no search, so the progress stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.searchProgress).getVisibility());

        input.setText("cas");
        // A three-letter query runs the search; the counter appears with the number of hits.
        TestServer.waitUntil(() -> counter.getVisibility() == View.VISIBLE);
        assertEquals("1", counter.getText().toString());
        // The hit is a hostel: the Hotel tab has none, the Hostel tab shows it.
        assertEquals(1, list.getChildCount());
        tab(1).performClick();
        TestServer.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("Casa do Largo Hostel", row(0));

        // Closed and opened again, the search has no result yet: a tab shows all its hotels.
        activity.findViewById(R.id.searchBtn).performClick();
        // The second click reopens the search empty, and the tabs list all their hotels again.
        activity.findViewById(R.id.searchBtn).performClick();
        tab(0).performClick();
        TestServer.waitUntil(() -> list.getChildCount() == 2 && row(0).equals("Hotel Aurora Lisboa"));
    }

    @Test
    public void theMapShowsTheTabsHotelsAndAMarkerPicksOne() {
        ((NavBar) activity.findViewById(R.id.navbarEntities)).getOuterRightButton().performClick();
        GoogleMap map = MapTest.shownMap(1);
        // The outer right nav button shows the map container; shownMap(1) waits for the Hotel
        // tab's one marker.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapContainer).getVisibility());
        assertEquals(1, map.getMarkers().size());

        // The info window pick stores that hotel's app id 1115 and goes on to the trip type
        // screen.
        map.clickInfoWindow(map.getMarkers().get(0));
        assertEquals(1115, Registry.getMobileAppId());
        assertEquals(ChooseTripTypeActivity.class.getName(), next());
    }

    @Test
    public void skipTakesTheCitysOwnAppThenTheContentLevelUntilOneIsChosen() {
        View footer = activity.findViewById(R.id.footer);
        // Clicks are checked only once the footer has faded in fully.
        TestServer.waitUntil(() -> footer.getAlpha() == 1f);
        footer.performClick();
        assertTrue(Registry.hasSkipped());
        // Skipping marks the registry and stores the city's own app id 1110; the content level is
        // still to be chosen, so that screen opens.
        assertEquals(1110, Registry.getMobileAppId());
        assertEquals(ContentLevelActivity.class.getName(), next());

        // Once a content level is chosen, the same skip goes straight to the trip type screen.
        Registry.get().setChooseContentLevel();
        footer.performClick();
        assertEquals(ChooseTripTypeActivity.class.getName(), next());
    }

    private static EntitiesListAdapter.EntityItem member(String name, String location) {
        // location is put in the JSON as given, so "null" gives a member without a location and a
        // quoted pair gives a "lat,lng" string.
        return new EntitiesListAdapter.EntityItem(new Gson().fromJson(
                "{\"entityName\": \"" + name + "\", \"location\": " + location + "}", EntityMember.class));
    }

    @Test
    public void entriesSortByDistanceAfterOneWithoutLocationAndSurviveBeingSetAgain() {
        ArrayList<EntitiesListAdapter.EntityItem> items = new ArrayList<>(Arrays.asList(
                member("Nowhere", "null"), member("Porto", "\"41.15,-8.61\""), member("Baixa", "\"38.711,-9.139\"")));
        EntitiesListAdapter adapter = new EntitiesListAdapter(activity, null, items);
        // The member without a location stays first, and the rest follow by distance: Baixa, near
        // the Lisbon location, before Porto.
        assertEquals("Baixa", adapter.getItem(1).getName());
        // Porto is about 275 km from the setup's Lisbon location, so the bound fits a distance
        // counted in metres.
        assertTrue(adapter.getItem(2).getLastCalculatedDistance() > 270000);

        // Setting the same items again keeps three entries in the same order.
        adapter.setEntities(items);
        assertEquals(3, adapter.getCount());
        assertEquals("Porto", adapter.getItem(2).getName());
    }
}
