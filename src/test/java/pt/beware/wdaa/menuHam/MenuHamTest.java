/*
 * Checks the home screen's side menu in B2C mode: the header texts, where the weather and
 * favourites titles lead, which screen each menu row starts, how the row count drops to five when
 * no events are stored, and the change button that restarts at the splash screen. Each test builds
 * its own home after the shared setup. The home is kept in a field because the text and
 * next-activity helpers read from it. Registry state is static, so it is dropped after every test.
 */
package pt.beware.wdaa.menuHam;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.city.ChooseLocationActivityTest;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.favorites.FavoritesActivity;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.localExpert.LocalExpertActivity;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.weather.WeatherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuHamTest {

    @After
    public void leave() {
        // Without this, the location, entity and app chosen here would stay in the static registry
        // and leak into later tests.
        TestServer.dropRegistry();
    }
    private HomeActivity home;

    /** A guest of Hotel Aurora Lisboa on the B2C home. */
    @Before
    public void openHome() {
        ChooseLocationActivityTest.syncB2C();
        Registry.get().setLocationId(10).setOriginalEntityId(501).setMobileAppId(1115).setTripProfile(1).setChoseLocation();
        // Waits for the entity list to load before syncing again.
        TestServer.await(EntityLocation.getEntities());
        // This second sync runs after the registry holds the location, entity, app and trip
        // profile, so it syncs with those values; the first sync ran before any of them were set.
        ChooseLocationActivityTest.syncB2C();
    }

    private HomeActivity home() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return home;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper for 300 ms so that a start posted to it has run; returns null instead
     * of failing when nothing was started.
     */
    private String next() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void showsTheCityItsWeatherAndLocalTime() {
        home();
        assertEquals("LISBON", text(R.id.locationtitle2));
        // Weather and time are filled in later, so these poll; the time must look like "TUE, 9:05
        // PM", with a three-letter day, an hour without padding and two-digit minutes.
        TestServer.waitUntil(() -> text(R.id.weathertitle2).equals("CLEAR, 22ºC"));
        TestServer.waitUntil(() -> text(R.id.timetitle2).matches("[A-Z]{3}, \\d{1,2}:\\d\\d [AP]M"));

        home.findViewById(R.id.weathertitle2).performClick();
        assertEquals(WeatherActivity.class.getName(), next());
        home.findViewById(R.id.titleFav).performClick();
        assertEquals(FavoritesActivity.class.getName(), next());
    }

    @Test
    public void eachRowOpensTheScreenItNames() {
        // setSelectedPos is static, so it is reset before the home is built; otherwise a value
        // left by another test would carry over.
        MenuHam.setSelectedPos(0);
        ListView rows = (ListView) home().findViewById(R.id.navList);
        TestServer.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals(6, rows.getAdapter().getCount());

        List<String> opened = new ArrayList<>();
        Intent tips = null;
        // The rows are clicked out of order, and row 4 is clicked last, so tips ends as the intent
        // of that row; the expected list shows it is Insider Tips.
        for (int pos : new int[]{1, 2, 3, 5, 4}) {
            tips = click(rows, pos, opened);
        }
        assertEquals("[PLACES .places.PlacesActivity, AGENDA .agenda.Views.ClariceAgendaActivity, WALKS .collections.CollectionListActivity, "
                + "SETTINGS .b2b.View.B2BSettingsActivity, Insider Tips .localExpert.LocalExpertActivity]", opened.toString());
        // After the clicks, the home is finishing.
        assertTrue(home.isFinishing());

        // Insider Tips carries the same menu; its HOME row goes back to the home.
        LocalExpertActivity insiderTips = Robolectric.buildActivity(LocalExpertActivity.class, tips).setup().get();
        ListView menu = (ListView) insiderTips.findViewById(R.id.navList);
        TestServer.waitUntil(() -> menu.getChildCount() > 0);
        menu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(HomeActivity.class.getName(), shadowOf(insiderTips).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks the menu row at pos and adds its text and the screen it opened to opened. */
    private Intent click(ListView rows, int pos, List<String> opened) {
        // The menu may be taller than the screen: scroll the row in first.
        rows.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition; for example, with rows 2 to 5 visible, position 4 is child 2.
        View row = rows.getChildAt(pos - rows.getFirstVisiblePosition());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(home).getNextStartedActivity();
        // getShortClassName drops the package prefix and keeps the leading dot, giving entries
        // such as "PLACES .places.PlacesActivity".
        opened.add(((TextView) row.findViewById(R.id.item)).getText() + " " + next.getComponent().getShortClassName());
        return next;
    }

    @Test
    public void withoutEventsTheRowsAfterPlacesStillOpenTheirScreens() throws Exception {
        // With every event deleted the AGENDA row disappears, leaving five rows; positions 1 to 4
        // then reach the screens in the order asserted below, with Insider Tips moved up to 3.
        AppDatabaseHelper.getEventsDao().deleteBuilder().delete();
        ListView rows = (ListView) home().findViewById(R.id.navList);
        TestServer.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals(5, rows.getAdapter().getCount());

        List<String> opened = new ArrayList<>();
        for (int pos = 1; pos < 5; pos++) {
            click(rows, pos, opened);
        }
        assertEquals("[PLACES .places.PlacesActivity, WALKS .collections.CollectionListActivity, "
                + "Insider Tips .localExpert.LocalExpertActivity, SETTINGS .b2b.View.B2BSettingsActivity]", opened.toString());
    }

    @Test
    public void changeClearsTheChoiceAndRestartsTheLauncher() {
        // Not laid out: the restart clears the configuration that a home still on screen would draw with.
        home = Robolectric.buildActivity(HomeActivity.class).create().start().resume().get();
        home.findViewById(R.id.change).performClick();
        // The restart must carry FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays in the task
        // under the splash screen.
        Intent restart = TestServer.nextStarted(home);
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The location choice is cleared by the time the click returns, before the background
        // deletion that is checked next.
        assertFalse(Registry.hasChoseLocation());
        // The stored content is deleted in the background.
        TestServer.waitUntil(() -> AppDatabaseHelper.getConfigurationDao().countOf() == 0);
    }
}
