/*
 * Covers walk collections after a sync as app 1115, using the shared helpers from AgendaTest. One
 * helper opens the Walks list from the home menu, checks its single row and returns the detail
 * intent it starts. The detail test then goes through the header, the description popup, the stop
 * diagram, the header collapse on scroll and the route map in the bottom bar. shownPlace and
 * collect read the place a tap opens and the stop views on screen.
 */
package pt.beware.wdaa.collections;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.places.PlaceDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.TestServer.texts;
import static pt.beware.wdaa.agenda.AgendaTest.fromHomeMenu;
import static pt.beware.wdaa.agenda.AgendaTest.map;
import static pt.beware.wdaa.agenda.AgendaTest.syncAs;
import static pt.beware.wdaa.agenda.AgendaTest.until;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    @Before
    public void sync() {
        TestServer.start();
        // Syncs as app 1115, the app whose collections these tests expect.
        syncAs(1115);
    }

    /** The start's sync leaves the collections out: the list fetches them with its own route sync. */
    private static Intent openCollectionFromTheList() {
        // fromHomeMenu gives the intent the home menu's "Walks" entry starts.
        CollectionListActivity list = Robolectric.buildActivity(CollectionListActivity.class, fromHomeMenu("Walks")).setup().get();
        ListView rows = list.findViewById(R.id.list);
        until(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals("Old town walk", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("3 places", ((TextView) row.findViewById(R.id.point_count)).getText().toString());
        // The row shows the walk's duration as hours and minutes.
        assertEquals("01:30", ((TextView) row.findViewById(R.id.time)).getText().toString());
        // Once the row is shown, the loading container is gone.
        assertEquals(View.GONE, list.findViewById(R.id.loadingContainer).getVisibility());
        // Waits for the row image to load before the tap, so no load is left pending.
        until(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
        // The tap target is the row's selectorView, not the row itself.
        row.findViewById(R.id.selectorView).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(CollectionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The route id travels in the "route" extra, and the intent is returned so the detail
        // screen can be built from it.
        assertEquals(102, detail.getIntExtra("route", 0));
        return detail;
    }

    /**
     * Checks that the next started activity is the place detail and returns its "point" extra, or
     * 0 when there is none.
     */
    private static int shownPlace(Activity from) {
        Intent place = shadowOf(from).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), place.getComponent().getClassName());
        return place.getIntExtra("point", 0);
    }

    @Test
    public void collectionDetailShowsItsHeaderDescriptionStopsAndMap() {
        CollectionDetailActivity detail = Robolectric.buildActivity(CollectionDetailActivity.class, openCollectionFromTheList()).setup().get();
        NavBar navBar = detail.findViewById(R.id.navbar);
        assertEquals("Old town walk", navBar.getTitleView().getText().toString());
        until(() -> ((ImageView) detail.findViewById(R.id.imgRoutes)).getDrawable() != null);

        // The description pops up on the first visit; a tap closes it, the nav bar button brings it back.
        ViewGroup popup = detail.findViewById(R.id.clariceContainer);
        // The popup shows on its own once loaded, so this waits for it.
        until(() -> popup.getVisibility() == View.VISIBLE);
        assertTrue(texts(popup).contains("From the hotel up to the castle through the old lanes."));
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());
        navBar.getOuterRightButton().performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        popup.performClick();

        List<DiagramStop> stops = new ArrayList<>();
        // Gathers every DiagramStop under the scroll view in layout order.
        collect(detail.findViewById(R.id.scrollview), stops);
        assertEquals(3, stops.size());
        // The first two texts of a stop are its number and its name; stop 1 is the hotel.
        assertEquals(Arrays.asList("1", "Hotel Aurora Lisboa"), texts(stops.get(0)).subList(0, 2));
        assertEquals(Arrays.asList("3", "Castle gate"), texts(stops.get(2)).subList(0, 2));
        // The connecting line shows below each stop but the last, since nothing follows it.
        assertEquals(View.VISIBLE, stops.get(0).findViewById(R.id.line).getVisibility());
        assertEquals(View.GONE, stops.get(2).findViewById(R.id.line).getVisibility());
        until(() -> ((ImageView) stops.get(1).findViewById(R.id.image)).getDrawable() != null);
        // Tapping the middle stop opens its place, point 2002.
        stops.get(1).performClick();
        assertEquals(2002, shownPlace(detail));

        // The header collapses as the stops scroll over it.
        detail.findViewById(R.id.scrollview).scrollTo(0, 60);
        // The header moves up by the whole 60 px scrolled.
        assertEquals(-60f, detail.findViewById(R.id.imgRoutes).getTranslationY(), 0f);

        // The bottom bar opens the route's map (what it draws: MapTest) and closes it again.
        ((NavBar) detail.findViewById(R.id.navbarRoutesBot)).getBackButton().performClick();
        // The first press of the bottom bar's back button opens the map, and map() checks the
        // container it is in.
        map(detail.findViewById(R.id.mapContainer));
        ((NavBar) detail.findViewById(R.id.navbarRoutesBot)).getBackButton().performClick();
        until(() -> detail.findViewById(R.id.mapContainer).getVisibility() == View.GONE);
        // The second press only closes the map; the screen stays open.
        assertFalse(detail.isFinishing());
    }

    /**
     * Depth-first and pre-order, so stops come in layout order; it does not look inside a
     * DiagramStop.
     */
    private static void collect(View v, List<DiagramStop> stops) {
        if (v instanceof DiagramStop) stops.add((DiagramStop) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), stops);
        }
    }
}
