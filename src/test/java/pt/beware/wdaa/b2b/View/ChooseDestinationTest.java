/*
 * Covers the destination picker that a group's app opens at launch. Each test starts the test
 * server, sets the group PIN and builds the picker from the intent the splash screen starts,
 * keeping it in a shared field. rows reads the list now on show and can click one row. The tests
 * drill down from a city to a member, recreate the screen, and pick a member through the map. Each
 * pick is checked through the registry and the next started activity.
 */
package pt.beware.wdaa.b2b.View;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChooseDestinationTest {

    /**
     * The picker under test; the setup sets it, and the rotation test replaces it with a recreated
     * instance.
     */
    private ChooseDestinationActivity choose;

    /** The group's app, as a PIN sets it, and the start from the launcher. */
    @Before
    public void openTheGroup() throws Exception {
        TestServer.start();
        BaseApp.clearAndSetNewPin(2220);
        // The splash screen is only set up to get the intent it starts, and the picker is built
        // from that intent and made visible.
        choose = Robolectric.buildActivity(ChooseDestinationActivity.class, TestServer.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get()))
                .setup().visible().get();
    }

    /** The rows' texts of the list on show, clicking the one whose first text is click. */
    private List<String> rows(String click) {
        // The condition never holds, so this idles 100 to let the list load before it is read.
        TestServer.idleUntil(() -> false, 100);
        ListView list = choose.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // Starts after the header views so that only data rows are read.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Two row layouts are read: one has its text in R.id.name, the other in
            // R.id.txtNameLocation.
            TextView name = row.findViewById(R.id.name) != null ? row.findViewById(R.id.name) : row.findViewById(R.id.txtNameLocation);
            names.add(name.getText().toString());
            // The click comes while rows are still being collected; with null nothing is clicked,
            // because equals(null) is false.
            if (name.getText().toString().equals(click)) row.performClick();
        }
        return names;
    }

    @Test
    public void drillsDownToAMemberAndStartsAgainOnIt() {
        // The zone set here differs from the member's, so the last assert shows that picking the
        // member replaces it with "Europe/Lisbon".
        Registry.get().setTimezoneName("Asia/Tokyo"); // looked up for the member chosen before
        assertEquals(Arrays.asList("Lisbon", "Porto"), rows("Lisbon"));
        // Clicking Lisbon swapped the list to its members; clicking the only hotel picks it.
        assertEquals(Arrays.asList("Hotel Aurora Lisboa"), rows("Hotel Aurora Lisboa"));

        // Picking a member ends the picker and stores the member's app id and the location id 10.
        assertTrue(choose.isFinishing());
        assertEquals(1115, Registry.getAppId());
        assertEquals(10, Registry.getLocationId());
        // The picker's next intent is the splash screen; built again, that splash moves on to the
        // B2B home.
        Intent home = TestServer.nextStarted(Robolectric.buildActivity(SplashScreen.class, TestServer.nextStarted(choose)).setup().get());
        assertEquals(B2BHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1115, Entity.getEntity().getApplicationId());
        assertEquals("Europe/Lisbon", TestServer.await(Utils.getTimeZone()).getResult().getID());
    }

    @Test
    public void aRotationKeepsTheList() {
        // recreate() rebuilds the screen as a configuration change does, from the same intent.
        choose = Robolectric.buildActivity(ChooseDestinationActivity.class, choose.getIntent()).setup().recreate().visible().get();
        assertEquals(Arrays.asList("Lisbon", "Porto"), rows(null));
    }

    @Test
    public void picksAMemberOnTheMap() {
        // Opens Porto's members so that the map shows only them.
        rows("Porto");
        choose.findViewById(R.id.concierge_bt).performClick();
        TestServer.idleUntil(() -> false, 100);
        GoogleMap map = ((MySightMapFragment) choose.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Porto has a single member, so its map holds one marker, checked on the next two lines.
        Marker porto = map.getMarkers().get(0);
        assertEquals("Hotel Aurora Porto", porto.getTitle());
        assertEquals(1, map.getMarkers().size());

        // Tapping the marker's info window picks the member (app id 1116) and restarts from the
        // splash screen.
        map.clickInfoWindow(porto);
        assertEquals(1116, Registry.getAppId());
        assertEquals(SplashScreen.class.getName(), TestServer.nextStarted(choose).getComponent().getClassName());
    }
}
