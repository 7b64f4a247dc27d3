/*
 * Robolectric tests of GenericActivity, the screen the B2B home menu opens for its row of type
 * Unknown. Before each test the fixture starts TestServer, awaits a syncV2 and opens the home. It
 * then taps that row and builds the GenericActivity from the intent the home started. Each test
 * works on that fresh activity: the pager's tabs, the content list and its booking buttons, a web
 * tab, a tab of an unsupported type, and the nearby list with its map toggle. settle lets posted
 * work and animations finish between steps.
 */
package pt.beware.wdaa.screens;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.b2b.View.B2BNearbyListFragment;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Requests.RequestFormActivity;
import pt.beware.wdaa.concierge.Views.WebViewFragment;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.agenda.AgendaTest.find;
import static pt.beware.wdaa.entity.EntityActivityTest.fragment;
import static pt.beware.wdaa.entity.EntityActivityTest.settle;

@RunWith(RobolectricTestRunner.class)
public class GenericActivityTest {

    /**
     * Set anew by openFromTheHomeMenu before every test, so no test sees another's tab or started
     * intents.
     */
    private GenericActivity screen;

    /** Taps the custom screen's row in the B2B home menu and opens what it starts. */
    @Before
    public void openFromTheHomeMenu() {
        TestServer.start();
        // The home menu is built from the synced configuration, so the sync must finish before the
        // home is created.
        TestServer.await(Sync.syncV2());
        B2BHomeActivity home = Robolectric.buildActivity(B2BHomeActivity.class).setup().get();
        ListView menu = (ListView) home.findViewById(R.id.menuList);
        // Header rows come first in the adapter, so the menu is only filled once the count passes
        // the header count.
        TestServer.waitUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > menu.getHeaderViewsCount());
        // The loop starts after the headers and casts the rest to HomeMenuItem. It inflates a
        // fresh view for each matching row with getView(i, null, menu) and taps that row's
        // selectorView.
        for (int i = menu.getHeaderViewsCount(); i < menu.getAdapter().getCount(); i++)
            if (((B2BHomeActivity.HomeMenuItem) menu.getAdapter().getItem(i)).getScreenType() == ScreenType.Unknown)
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.selectorView).performClick();
        // Without this wait the home would not have started anything yet and
        // getNextStartedActivity would return null.
        settle();  // the row pulses before it opens the screen
        // Building from the home's intent gives GenericActivity the extras the row put in; setup
        // runs create, start and resume.
        screen = Robolectric.buildActivity(GenericActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
    }

    private void showTab(int position) {
        // false turns off the smooth scroll, so the page switches at once.
        screen.getPager().setCurrentItem(position, false);
        settle();
    }

    @Test
    public void oneTabPerViewAndTheContentsListedWithTheirBookingButtons() {
        ViewPager pager = screen.getPager();
        String[] titles = {"Spa & wellness", "Room service", "Welcome", "Around us", "Photo album"};
        // One tab per view of the screen, in pager order, so tab 2 is Welcome, 3 Around us and 4
        // Photo album.
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], pager.getAdapter().getPageTitle(i));

        ListView list = (ListView) fragment(screen, GenericContentFragment.class).getView().findViewById(R.id.list);
        // The contents load asynchronously, so the list is read only once it is visible and has an
        // adapter.
        TestServer.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        settle();
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // The first content is a laid-out child; the second is built through getView, since it may
        // not be laid out yet.
        GenericListItem spa = (GenericListItem) list.getChildAt(list.getHeaderViewsCount());
        View massages = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals("Spa", ((TextView) spa.findViewById(R.id.title)).getText().toString());
        // Only the first content has a visible booking button.
        assertEquals(View.GONE, massages.findViewById(R.id.bookBtn).getVisibility());

        spa.findViewById(R.id.bookBtn).performClick();
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(RequestFormActivity.class.getName(), form.getComponent().getClassName());
        // The form gets the request id as an int and the content id as a long, so each is read
        // with the matching getter.
        assertEquals(4, form.getIntExtra("request_id", -1));
        assertEquals(611L, form.getLongExtra("content_id", -1));
    }

    @Test
    public void aWebTabShowsItsPageAndAnUnknownTypeSaysSo() {
        showTab(2);
        WebView page = (WebView) fragment(screen, WebViewFragment.class).getView();
        // The shadow's getLastLoadedUrl gives the URL last passed to loadUrl.
        assertEquals("http://api-production.example/media/welcome.html", shadowOf(page).getLastLoadedUrl());

        showTab(4);
        TextView text = (TextView) fragment(screen, UnknownTypeFragment.class).getView();
        // The fragment's whole view is one TextView: the tab title, a blank line, then the type's
        // name and the message.
        assertEquals("Photo album\n\nPHOTO_ALBUM is not yet supported.", text.getText().toString());
    }

    @Test
    public void theNearbyListTogglesItsMapAndATapOpensThePlace() {
        showTab(3);
        B2BNearbyListFragment nearby = fragment(screen, B2BNearbyListFragment.class);
        ListView list = (ListView) nearby.getView().findViewById(R.id.list);
        // The nav bar's outer right button shows and hides the map on this tab.
        View mapButton = screen.getNavBar().getOuterRightButton();
        assertEquals(View.VISIBLE, mapButton.getVisibility());

        mapButton.performClick();
        settle();
        MySightMapFragment map = fragment(screen, MySightMapFragment.class);
        assertTrue(map.getView().isShown());
        assertEquals(View.GONE, list.getVisibility());
        // find locates the MapView inside the fragment's view; getMarkers and clickInfoWindow are
        // hooks of the map used in tests.
        GoogleMap googleMap = find(map.getView(), MapView.class).getMap();
        assertEquals(3, googleMap.getMarkers().size());
        googleMap.clickInfoWindow(googleMap.getMarkers().get(0));
        Intent place = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), place.getComponent().getClassName());

        // A second tap on the same button brings the list back.
        mapButton.performClick();
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.selectorView).performClick();
        place = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), place.getComponent().getClassName());
        // The first row's place is point 3001.
        assertEquals(3001, place.getIntExtra("point", -1));
    }
}
