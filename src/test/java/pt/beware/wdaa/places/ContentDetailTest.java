/*
 * Opens the content detail screen for a place, an event and a nearby point, each passed through
 * the place intent builder, and checks that the rows of its list show that item's texts. Setup
 * starts the test server, resets the registry with the place detail helper and syncs, so the three
 * ids can be looked up.
 */
package pt.beware.wdaa.places;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailTest {

    @Before
    public void sync() {
        TestServer.start();
        PlaceDetailTest.freshRegistry();
        TestServer.await(Sync.syncV2());
    }

    /** The texts of the rows the screen's list shows, once it has its adapter. */
    static List<String> shown(Point content) {
        ContentDetailActivity screen = Robolectric.buildActivity(ContentDetailActivity.class,
                new PlaceIntentBuilder(RuntimeEnvironment.getApplication(), ContentDetailActivity.class).point(content).build()).setup().visible().get();
        ListView list = screen.findViewById(R.id.scrollview);
        TestServer.waitUntil(() -> list.getAdapter() != null);
        // The adapter can exist before its rows are drawn, so the helper also idles for the full
        // 300 with a condition that is never true, letting layout finish.
        TestServer.idleUntil(() -> false, 300);
        List<String> texts = new ArrayList<>();
        // Only children that are laid out are read, so rows scrolled off screen add no texts.
        for (int i = 0; i < list.getChildCount(); i++) texts.addAll(TestServer.texts(list.getChildAt(i)));
        return texts;
    }

    @Test
    public void showsThePointEventOrNearbyPointOfItsIntent() {
        List<String> place = shown(RouteCore.getPointById(1001));
        assertTrue(place.toString(), place.containsAll(List.of("São Jorge Castle", "Walls, towers and the best view over the old town.", "Opening hours")));

        List<String> event = shown(Event.getById(4001));
        assertTrue(event.toString(), event.contains("Fado night"));

        List<String> nearby = shown(NearByPoint.getById(3001));
        assertTrue(nearby.toString(), nearby.contains("Tasca do Bairro"));
    }
}
