/*
 * Checks the B2B home after a sync: the weather and local time it shows, and which activity and
 * extras each menu row, shortcut and header button opens. openHome waits until time, weather and
 * menu are filled. opened turns each click into a short string naming the started activity and its
 * sorted extras, so whole lists can be compared at once.
 */
package pt.beware.wdaa.b2b.View;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Sync;
import pt.beware.wdaa.weather.WeatherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class B2BHomeActivityTest {

    @Before
    public void sync() {
        TestServer.start();
        TestServer.await(Sync.syncV2());
    }

    static B2BHomeActivity openHome() {
        B2BHomeActivity home = Robolectric.buildActivity(B2BHomeActivity.class).setup().visible().get();
        ListView menu = home.findViewById(R.id.menuList);
        TestServer.waitUntil(() -> home.findViewById(R.id.time).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.weather).getVisibility() == View.VISIBLE && menu.getAdapter().getCount() > 3);
        return home;
    }

    private static String opened(B2BHomeActivity home, View clicked) {
        clicked.performClick();
        // Idling 300 ms of looper time lets a click that starts its activity after a delay do so
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(home).getNextStartedActivity();
        // The short class name is relative to the package. Extras are sorted by key and joined as
        // key=value with commas, so the string is stable; the room service shortcut, for example,
        // gives request_id=1,url=null.
        return next.getComponent().getShortClassName() + (next.getExtras() == null ? "" : " " + next.getExtras().keySet()
                .stream().sorted().map(k -> k + "=" + next.getExtras().get(k)).reduce((a, b) -> a + "," + b).orElse(""));
    }

    @Test
    public void showsTheEntityAndOpensEachScreen() {
        B2BHomeActivity home = openHome();
        assertEquals("22ºC", ((TextView) home.findViewById(R.id.weather)).getText().toString());

        ListView menu = home.findViewById(R.id.menuList);
        List<String> screens = new ArrayList<>();
        // getView builds each row after the headers without the list laying it out, and the row's
        // selector view is clicked.
        for (int i = menu.getHeaderViewsCount(); i < menu.getAdapter().getCount(); i++)
            screens.add(opened(home, menu.getAdapter().getView(i, null, menu).findViewById(R.id.selectorView)));
        assertEquals(Arrays.asList(".places.PlacesActivity SCREEN_ID=2", ".collections.CollectionListActivity SCREEN_ID=3",
                ".agenda.Views.ClariceAgendaActivity SCREEN_ID=4", ".localExpert.LocalExpertActivity SCREEN_ID=5",
                ".screens.GenericActivity SCREEN_ID=6"), screens);

        // Adapter position 2 is the shortcuts row, a RecyclerView whose children each open an
        // entity view or the request form.
        RecyclerView shortcuts = (RecyclerView) menu.getAdapter().getView(2, null, menu);
        List<String> shortcutScreens = new ArrayList<>();
        for (int i = 0; i < shortcuts.getChildCount(); i++)
            shortcutScreens.add(((TextView) shortcuts.getChildAt(i)).getText() + " " + opened(home, shortcuts.getChildAt(i)));
        assertEquals(Arrays.asList("Info .entity.EntityActivity VIEW_INDEX=0", "Contacts .entity.EntityActivity VIEW_INDEX=1",
                "Facilities .entity.EntityActivity VIEW_INDEX=2", "Nearby .entity.EntityActivity VIEW_INDEX=4",
                "Room service .common.Requests.RequestFormActivity request_id=1,url=null"), shortcutScreens);

        assertEquals(".entity.EntityActivity", opened(home, home.findViewById(R.id.logoImage)));
        assertEquals(".b2b.View.B2BSettingsActivity", opened(home, home.findViewById(R.id.leftdown_bt)));
        assertEquals(".weather.WeatherActivity", opened(home, home.findViewById(R.id.timeContainer)));
    }

    @Test
    public void theWeatherScreenShowsTheWeatherAtTheHotel() {
        B2BHomeActivity home = openHome();
        home.findViewById(R.id.timeContainer).performClick();
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView current = weather.findViewById(R.id.current);
        TestServer.waitUntil(() -> current.length() > 0);
        assertEquals("22ºC", current.getText().toString());
        assertEquals("Clear", ((TextView) weather.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void showsTheHotelsLocalTimeEveryMinute() {
        TimeZone device = TimeZone.getDefault();
        // The JVM default zone is set to Tokyo so that the clock must show the hotel's zone,
        // Lisbon, rather than the device's. The finally block restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            DateFormat lisbon = DateFormat.getTimeInstance(DateFormat.SHORT);
            lisbon.setTimeZone(TimeZone.getTimeZone("Europe/Lisbon"));
            // The time is formatted both before and after opening, so a minute turning over in
            // between still passes.
            String before = lisbon.format(new Date()).toUpperCase();
            TextView time = openHome().findViewById(R.id.time);
            assertTrue(time.getText().toString(), time.getText().toString().equals(before)
                    || time.getText().toString().equals(lisbon.format(new Date()).toUpperCase()));
            assertEquals("Europe/Lisbon", Registry.getTimezoneName());

            // The text is cleared and the minute tick is broadcast, so the home must refresh the
            // clock on each tick.
            time.setText("");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            TestServer.waitUntil(() -> time.length() > 0);
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
