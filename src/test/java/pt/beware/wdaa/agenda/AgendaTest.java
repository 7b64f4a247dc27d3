/*
 * Drives the agenda screens after syncing as a given app. It checks the events list, its type tabs
 * and their remembered choice, the map of the shown events, the web page shown instead for another
 * app, and the event detail with booking, link, collapsing header and directions. Each test calls
 * syncAs first, so the screens find the synced data in the database.
 */
package pt.beware.wdaa.agenda;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.agenda.Views.ClariceAgendaActivity;
import pt.beware.wdaa.agenda.Views.ClariceAgendaDetailActivity;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.common.Requests.RequestFormActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    @Before
    public void server() {
        TestServer.start();
    }

    /** Runs as the given app, synced as the start does. */
    public static void syncAs(int appId) {
        Registry.get().setAppId(appId);
        MySightApi2.Get().setAppId(appId);
        TestServer.await(Sync.syncV2());
    }

    /** Idles the main looper, letting its clock run (animations, layout passes), until done. */
    public static void until(BooleanSupplier done) {
        TestServer.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** Opens the B2B home and returns the intent its menu row called name starts. */
    public static Intent fromHomeMenu(String name) {
        B2BHomeActivity home = Robolectric.buildActivity(B2BHomeActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.menuList);
        TestServer.waitUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > menu.getHeaderViewsCount());
        for (int i = menu.getHeaderViewsCount(); i < menu.getAdapter().getCount(); i++) {
            B2BHomeActivity.HomeMenuItem item = (B2BHomeActivity.HomeMenuItem) menu.getAdapter().getItem(i);
            if (name.equals(item.getName())) return item.getIntent();
        }
        throw new AssertionError("no menu row " + name);
    }

    /**
     * Depth-first search of the view tree that returns the first view of the type, the root
     * included, or null when there is none.
     */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Waits first for a MapView to appear and then for its map to hold at least one marker, so
     * callers can read the markers at once.
     */
    public static GoogleMap map(View container) {
        until(() -> find(container, MapView.class) != null);
        GoogleMap map = find(container, MapView.class).getMap();
        until(() -> !map.getMarkers().isEmpty());
        return map;
    }

    /**
     * Reads only the list's child views, the rows currently laid out, not every adapter item.
     */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.eventName)).getText().toString());
        }
        return names;
    }

    /**
     * Waits until the list exists and has exactly count laid-out rows, so callers see the state
     * after a filter has taken effect.
     */
    private static ListView events(Activity agenda, int count) {
        until(() -> agenda.findViewById(R.id.eventsList) != null
                && ((ListView) agenda.findViewById(R.id.eventsList)).getChildCount() == count);
        return agenda.findViewById(R.id.eventsList);
    }

    /**
     * The tabs widget's first child is taken as the strip of tab views; clicking the one at pos
     * selects that type.
     */
    private static void tab(Activity agenda, int pos) {
        ((ViewGroup) ((ViewGroup) agenda.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(pos).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agendaListsTheEventsByDateFiltersThemByTypeAndMapsThem() {
        syncAs(1115);
        // Event 4002 loses its icon link in the local database, so its row must later show no
        // icon.
        Event noIcon = DatabaseHelper.getEventsDao().queryForId(4002);
        noIcon.icon_link = null;
        DatabaseHelper.getEventsDao().update(noIcon);
        // A language whose ALL label is not spelled "All", and too long for a third of the row.
        TranslationsJSON all = new TranslationsJSON();
        all.put(Localization.getCurrentLanguage(), new HashMap<>());
        all.get(Localization.getCurrentLanguage()).put("Label_wdaa_contents_all", "Todos os tipos");
        // Stored before the agenda opens, so the first tab is labelled with this translation.
        all.store();

        Intent intent = fromHomeMenu("Agenda");
        ActivityController<ClariceAgendaActivity> controller = Robolectric.buildActivity(ClariceAgendaActivity.class, intent).setup();
        ClariceAgendaActivity agenda = controller.get();
        ListView list = events(agenda, 2);
        assertEquals(Arrays.asList("Fado night", "Wine tasting"), rowNames(list));
        View fado = list.getChildAt(0), wine = list.getChildAt(1);
        assertEquals(View.VISIBLE, fado.findViewById(R.id.bookable).getVisibility());
        assertEquals(View.GONE, wine.findViewById(R.id.bookable).getVisibility());
        assertEquals(View.VISIBLE, fado.findViewById(R.id.dateView).getVisibility());
        // The event image and the name's left icon may be set after layout, so the test waits for
        // both.
        until(() -> ((ImageView) fado.findViewById(R.id.eventImage)).getDrawable() != null
                && ((TextView) fado.findViewById(R.id.eventName)).getCompoundDrawables()[0] != null);

        ViewGroup strip = (ViewGroup) ((ViewGroup) agenda.findViewById(R.id.tabs)).getChildAt(0);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Todos os tipos", "Food", "Music"), tabs);
        // Measuring with spec 0, which is unspecified, gives each tab's natural width. The
        // laid-out width must be at least that, so no label is cut.
        for (int i = 0; i < strip.getChildCount(); i++) {
            int width = strip.getChildAt(i).getWidth();
            strip.getChildAt(i).measure(0, 0);
            assertTrue(tabs.get(i), width >= strip.getChildAt(i).getMeasuredWidth());
        }
        // Tab 2 is Music, which only Fado night matches; tab 0 brings both events back.
        tab(agenda, 2);
        assertEquals(Arrays.asList("Fado night"), rowNames(events(agenda, 1)));
        tab(agenda, 0);
        assertEquals(Arrays.asList("Fado night", "Wine tasting"), rowNames(events(agenda, 2)));

        // The chosen type is remembered when the agenda is opened again.
        tab(agenda, 1);
        // Its row, once Fado night's, shows no icon, as the event has none.
        assertEquals(null, ((TextView) events(agenda, 1).getChildAt(0).findViewById(R.id.eventName)).getCompoundDrawables()[0]);
        // The first activity is destroyed and a fresh one is built from the same intent. This
        // checks that the Food choice outlives the activity instance.
        controller.pause().stop().destroy();
        ClariceAgendaActivity again = Robolectric.buildActivity(ClariceAgendaActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("Wine tasting"), rowNames(events(again, 1)));
        assertTrue(((ViewGroup) ((ViewGroup) again.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).isSelected());

        // The map shows the events shown; a marker opens its event.
        ((NavBar) again.findViewById(R.id.navbar)).getOuterRightButton().performClick();
        // Only Wine tasting, event 4002, passes the Food filter, so the map holds one marker
        // titled with that id.
        GoogleMap map = map(again.findViewById(R.id.mapContainer));
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("4002", marker.getTitle());
        // Clicking the info window starts the detail with the marker's event id as the event_id
        // extra.
        map.clickInfoWindow(marker);
        Intent detail = shadowOf(again).getNextStartedActivity();
        assertEquals(ClariceAgendaDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(4002, detail.getIntExtra("event_id", 0));

        // So does a row.
        events(again, 1).getChildAt(0).findViewById(R.id.selectorView).performClick();
        assertEquals(4002, shadowOf(again).getNextStartedActivity().getIntExtra("event_id", 0));
    }

    @Test
    public void inExperiencesModeTheAgendaShowsTheEntitysWebPage() {
        // Synced as app 1116, the agenda shows a WebView and builds no type tabs.
        syncAs(1116);
        Activity agenda = Robolectric.buildActivity(ClariceAgendaActivity.class, fromHomeMenu("Agenda")).setup().get();
        until(() -> find(agenda.getWindow().getDecorView(), WebView.class) != null);
        WebView page = find(agenda.getWindow().getDecorView(), WebView.class);
        assertEquals("http://api-production.example/media/experiences.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(null, agenda.findViewById(R.id.tabs));
    }

    @Test
    public void eventDetailShowsTheEventWithItsBookingLinkAndMap() {
        syncAs(1115);
        // The detail is opened directly through its own intent builder for event 4001, without
        // going through the list.
        ClariceAgendaDetailActivity detail = Robolectric.buildActivity(ClariceAgendaDetailActivity.class,
                ClariceAgendaDetailActivity.getIntent(RuntimeEnvironment.getApplication(), 4001)).setup().get();
        // The title and image are filled in after setup, so the test waits for both.
        until(() -> "Fado night".equals(((TextView) detail.getNavBar().getTitleView()).getText().toString())
                && ((ImageView) detail.findViewById(R.id.eventImage)).getDrawable() != null);
        assertEquals("Two fado singers and a Portuguese guitar, with a glass of wine on the house.",
                ((TextView) detail.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.dateView).getVisibility());

        detail.findViewById(R.id.bookBtn).performClick();
        assertEquals(RequestFormActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        TextView link = detail.findViewById(R.id.url);
        assertEquals("api-production.example/media/fado.html", link.getText().toString());
        link.performClick();
        assertEquals("http://api-production.example/media/fado.html", shadowOf(detail).getNextStartedActivity().getDataString());

        // The header collapses as the description scrolls over it (here too short to scroll by hand).
        ((ObservableScrollViewCallbacks) detail.getSupportFragmentManager().findFragmentById(R.id.container))
                .onScrollChanged(50, false, true);
        assertEquals(-50f, detail.findViewById(R.id.topHeader).getTranslationY(), 0f);

        detail.findViewById(R.id.mapBtn).performClick();
        // The map only appears after the map button is clicked; the marker title is the event id.
        GoogleMap map = map(detail.findViewById(R.id.mapContainer));
        assertEquals("4001", map.getMarkers().get(0).getTitle());
        View directions = detail.findViewById(R.id.directions);
        assertEquals(View.VISIBLE, directions.getVisibility());
        directions.performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertNotNull(route);
        // The directions intent carries the event's coordinates in its data string.
        assertTrue(route.getDataString(), route.getDataString().contains("38.7104,-9.1421"));
    }

    @Test
    public void afterARotationTheEventDetailHeaderStillFollowsTheScroll() {
        syncAs(1115);
        ActivityController<ClariceAgendaDetailActivity> controller = Robolectric.buildActivity(ClariceAgendaDetailActivity.class,
                ClariceAgendaDetailActivity.getIntent(RuntimeEnvironment.getApplication(), 4001)).setup();
        // recreate destroys and rebuilds the activity as a rotation would. The fragment found
        // afterwards is the restored one, and its scroll callback must still move the new
        // activity's header.
        controller.recreate();
        ClariceAgendaDetailActivity detail = controller.get();
        ((ObservableScrollViewCallbacks) detail.getSupportFragmentManager().findFragmentById(R.id.container))
                .onScrollChanged(50, false, true);
        assertEquals(-50f, detail.findViewById(R.id.topHeader).getTranslationY(), 0f);
    }
}
