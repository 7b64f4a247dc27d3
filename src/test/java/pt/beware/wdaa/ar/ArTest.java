/*
 * Checks that the AR screens show the expected points. After a fresh registry and a sync, the
 * place detail's AR button and the two older AR screen builders each produce an intent. arOf opens
 * the activity from that intent and reads back its title and point names.
 */
package pt.beware.wdaa.ar;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.old_utils.b2c_arScreen;
import pt.beware.wdaa.old_utils.b2c_arScreenRoute;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.places.PlaceDetailTest;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArTest {

    @Before
    public void sync() {
        TestServer.start();
        PlaceDetailTest.freshRegistry();
        TestServer.await(Sync.syncV2());
    }

    /** Opens the AR screen of the intent; gives its title and the names of the points its AR view holds. */
    static List<String> arOf(Intent intent) throws Exception {
        // The activity class comes from the intent's component, so one helper serves every AR
        // screen.
        Activity ar = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        List<String> shown = new ArrayList<>();
        // The first entry is the navbar title; the rest come from the adapter of the list that is
        // the first child of the tab content.
        shown.add(((NavBar) ar.findViewById(R.id.navbarar)).getTitleView().getText().toString());
        ListView points = (ListView) ((ViewGroup) ar.findViewById(R.id.realtabcontent)).getChildAt(0);
        for (int i = 0; i < points.getAdapter().getCount(); i++) shown.add(((Point) points.getAdapter().getItem(i)).getName());
        return shown;
    }

    @Test
    public void thePlaceDetailArButtonShowsThePlace() throws Exception {
        PlaceDetailActivity detail = PlaceDetailTest.open(1003);
        detail.findViewById(R.id.ar_btn).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ArActivity.class.getName(), intent.getComponent().getClassName());
        // For a single place, the title and its one point share the place's name.
        assertEquals(Arrays.asList("Ribeira market", "Ribeira market"), arOf(intent));
    }

    @Test
    public void theOldArScreensHandTheirPointOrTheRouteStopsToTheArView() throws Exception {
        Point castle = RouteCore.getPointById(1001);
        assertEquals(Arrays.asList("São Jorge Castle", "São Jorge Castle"),
                arOf(b2c_arScreen.getIntent(RuntimeEnvironment.getApplication()).point(castle).build()));

        // Routes of the collections section are synced separately, so route 102 is in RouteCore
        // before it is read.
        TestServer.await(BaseApp.interactorsFactory.getRouteInteractor().syncRoutes(Collections.singletonList(Route.AppSectionCode.COLLECTIONS), false));
        Route route = RouteCore.getCore().getRoute(102);
        // For a route, the title is the route name, followed by its stops in order.
        assertEquals(Arrays.asList("Old town walk", "Hotel Aurora Lisboa", "Cathedral", "Castle gate"),
                arOf(b2c_arScreenRoute.getIntent(RuntimeEnvironment.getApplication()).route(route).build()));
    }
}
