/*
 * Tests the B2C home for a guest with a fixed location, entity, app and profile: experience rows
 * by time tab, the suggestions tile, cards and header, and the location menu. Setup syncs, fixes
 * the clock hour at ten, builds the home and waits until the grid has its first row with cards.
 * Child 0 of the grid is the header, so row n sits at child n + 1; the helpers read each row's
 * header and pager pages through that offset. Teardown restores the real calendar and drops the
 * registry.
 */
package pt.beware.wdaa.home;

import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.city.ChooseLocationActivityTest;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.entity.EntityActivity;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.services.EntityLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity home;
    private GridView grid;

    /** A guest who picked Hotel Aurora Lisboa and the Leisure profile, home at ten in the morning. */
    @Before
    public void openHome() {
        // Syncs once so locations exist, sets the guest's choices, fetches entities for them, then
        // syncs again with those choices.
        ChooseLocationActivityTest.syncB2C();
        ChooseLocationActivityTest.locateInLisbon();
        Registry.get().setLocationId(10).setOriginalEntityId(501).setMobileAppId(1115).setTripProfile(1).setChoseLocation();
        TestServer.await(EntityLocation.getEntities());
        ChooseLocationActivityTest.syncB2C();
        // Clears cached routes so the grid is built from this sync.
        ExperienceUtils.allRoutesExp = null;
        // Fixing the hour at ten makes the first tab show the Morning row.
        ExperienceUtils.nowCal.set(Calendar.HOUR_OF_DAY, 10);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        grid = (GridView) home.findViewById(R.id.gridExperiences);
        // More than one child means at least one row below the header; more than two pages means
        // its cards have loaded.
        TestServer.waitUntil(() -> grid.getChildCount() > 1 && pager(0).getChildCount() > 2);
    }

    @After
    public void leave() {
        ExperienceUtils.nowCal = Calendar.getInstance();
        TestServer.dropRegistry();
    }

    private ViewPager pager(int row) {
        return (ViewPager) grid.getChildAt(row + 1).findViewById(R.id.pager);
    }

    private String header(int row) {
        return ((TextView) grid.getChildAt(row + 1).findViewById(R.id.header)).getText().toString();
    }

    private <T extends View> List<T> pages(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < pager(0).getChildCount(); i++)
            if (type.isInstance(pager(0).getChildAt(i))) found.add(type.cast(pager(0).getChildAt(i)));
        return found;
    }

    private String next() {
        // Idles the main looper first so posted click work has started its activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void showsARowPerExperienceTypeActiveAtTheTabsHour() {
        List<String> tabs = new ArrayList<>();
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals("[Now, Noon, Afternoon, Evening, Night]", tabs.toString());
        // At ten only one row shows, below the header.
        assertEquals(2, grid.getChildCount());
        assertEquals("Morning", header(0));
        assertFalse(pages(MainExpCustomAdapter.ExperienceView.class).isEmpty());

        // Tab 3 shows one Evening row; tab 2 leaves only the header.
        strip.getChildAt(3).performClick();
        TestServer.waitUntil(() -> grid.getChildCount() == 2 && header(0).equals("Evening") && pager(0).getChildCount() > 2);
        strip.getChildAt(2).performClick();
        TestServer.waitUntil(() -> grid.getChildCount() == 1);
    }

    @Test
    public void theSuggestionsTileOpensTheLongerListOfItsType() {
        MainExpCustomAdapter.MoreExperiencesView tile = pages(MainExpCustomAdapter.MoreExperiencesView.class).get(0);
        // The tile's count is read before the tap to compare with the longer list.
        String count = ((TextView) tile.findViewById(R.id.totalNumber)).getText().toString();
        assertEquals("suggestions", ((TextView) tile.findViewById(R.id.message2)).getText());
        tile.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The tile opens its list for experience type 1.
        assertEquals(1, intent.getIntExtra("experience_type", 0));

        MoreExperiencesActivity more = Robolectric.buildActivity(MoreExperiencesActivity.class, intent).setup().get();
        ListView list = (ListView) more.findViewById(R.id.placesList);
        TestServer.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The longer list holds as many rows as the tile's count.
        assertEquals(count, String.valueOf(list.getAdapter().getCount()));
    }

    @Test
    public void aCardOpensItsContentAndTheHeaderTheEntity() {
        pages(MainExpCustomAdapter.ExperienceView.class).get(0).findViewById(R.id.selectorView).performClick();
        assertEquals(PlaceDetailActivity.class.getName(), next());

        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(EntityActivity.class.getName(), next());
    }

    @Test
    public void theLocationMenuResyncsForTheChosenPlace() {
        ViewGroup body = (ViewGroup) home.findViewById(R.id.body_drawer);
        home.findViewById(R.id.changeLocationBtn).performClick();
        // Moves the looper clock 300 ms so the menu's timed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The menu is the last child of the drawer body.
        ListView menu = (ListView) body.getChildAt(body.getChildCount() - 1);
        TestServer.waitUntil(() -> menu.getChildCount() == 2);
        assertEquals("Current location", ((TextView) menu.getChildAt(0).findViewById(R.id.text)).getText());
        assertEquals("Near Hotel Aurora Lisboa", ((TextView) menu.getChildAt(1).findViewById(R.id.text)).getText());
        // The hotel row is on screen, not just in the layout.
        assertTrue(menu.getChildAt(1).findViewById(R.id.text).getGlobalVisibleRect(new Rect()));

        menu.getChildAt(1).performClick();
        // Choosing the hotel row stores the HOTEL ordinal as the selected location.
        assertEquals(MySightLocationManager.LOCATION.HOTEL.ordinal(), Registry.getCurrentSelectedLocation());
        // Waits until the resync's request location is the entity's coordinates, then until
        // loading ends and rows are back.
        TestServer.waitUntil(() -> {
            Location synced = Registry.getLastRequestLocation();
            return synced.getLatitude() == 38.7104 && synced.getLongitude() == -9.1421;
        });
        TestServer.waitUntil(() -> home.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        assertTrue(grid.getChildCount() > 1);
    }
}
