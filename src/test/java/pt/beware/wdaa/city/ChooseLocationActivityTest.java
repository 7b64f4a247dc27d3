package pt.beware.wdaa.city;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import bolts.Task;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.common.MapTest;
import pt.beware.wdaa.chooseEntity.EntitiesListActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseLocationActivityTest {

    /** The B2C start's sync (SplashScreen with the B2B flag off). */
    public static void syncB2C() {
        freshRegistry();
        TestServer.start();
        Registry.get().setIsB2B(false);
        TestServer.await(Task.whenAll(Arrays.asList(Sync.syncV2(), Configuration.fetchConfiguration(), LocationsB2C.fetch())));
    }

    /**
     * Registry keeps in a static the preferences of the application it was made for, and
     * Robolectric makes a new application for each test: start from this test's, and leave none
     * behind so that the next test's application makes its own.
     */
    private static void freshRegistry() {
        TestServer.dropRegistry();
        Registry.initRegistry();
    }

    @After
    public void leave() {
        TestServer.dropRegistry();
    }

    /** The device's last fix: in Lisbon, a few streets from both of its hotels. */
    public static void locateInLisbon() {
        MapTest.deviceAt(38.7110, -9.1400);
    }

    private static String text(GridView grid, int row, int id) {
        return ((TextView) grid.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSyncedCitiesNearestFirstAndAPickOpensItsAccommodations() {
        syncB2C();
        locateInLisbon();
        ChooseLocationActivity activity = Robolectric.buildActivity(ChooseLocationActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridLocations);
        TestServer.waitUntil(() -> grid.getChildCount() == 2);

        // The server lists Porto first; the device is in Lisbon.
        assertEquals("Lisbon", text(grid, 0, R.id.txtNameLocation));
        assertEquals("2 Accommodations", text(grid, 0, R.id.txtHotels));
        assertEquals("Porto", text(grid, 1, R.id.txtNameLocation));
        assertEquals("1 Accommodations", text(grid, 1, R.id.txtHotels));

        grid.getChildAt(0).performClick();
        assertEquals(10, Registry.getLocationId());
        assertEquals(EntitiesListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
