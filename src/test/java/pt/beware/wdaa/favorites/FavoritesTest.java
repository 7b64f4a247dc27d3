/*
 * Tests the favorites screen with one B2C test: with no favorites it shows an empty state whose
 * button leads to places; once a place is marked from its detail screen, the list and map show it
 * and open it again. It then syncs collection routes and marks a collection stop, checking which
 * id is stored and which entry the list shows. Setup starts the stub server, resets the registry,
 * syncs B2C data and clears the favorites cache.
 */
package pt.beware.wdaa.favorites;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.common.MapTest;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.places.PlaceDetailTest;
import pt.beware.wdaa.places.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void sync() {
        TestServer.start();
        PlaceDetailTest.freshRegistry();
        PlaceDetailTest.syncB2C();
        // FavoritesManager keeps its list in a static cache that outlives a test: start with none.
        for (Integer id : new ArrayList<>(FavoritesManager.getFavorites())) FavoritesManager.setNotFavorite(id);
    }

    /** Registry keeps its values in a static field that outlives a test: leave the B2B default. */
    @After
    public void backToB2B() {
        Registry.get().setIsB2B(true);
    }

    @Test
    public void myPlacesLeadsToThePlacesUntilOneIsMarkedThenListsAndMapsIt() {
        // The controller is kept so the screen can be taken through a restart later.
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup().visible();
        FavoritesActivity favorites = controller.get();
        View empty = favorites.findViewById(R.id.emptyContainer);
        // With no favorites the empty state shows, and its button opens the places screen.
        TestServer.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        Button letsGo = favorites.findViewById(R.id.letsGoBtn);
        assertEquals("Let's go!", letsGo.getText().toString());
        letsGo.performClick();
        assertEquals(PlacesActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());

        PlaceDetailActivity detail = PlaceDetailTest.open(1001);
        ((NavBar) detail.findViewById(R.id.navbarPoi)).getOuterRightButton().performClick();

        // A full pause-to-resume cycle makes the screen reload favorites, since it was built
        // before the place was marked.
        controller.pause().stop().restart().start().resume();
        GridView grid = favorites.findViewById(R.id.gridFavorites);
        TestServer.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("São Jorge Castle", ((TextView) grid.getChildAt(0).findViewById(R.id.txtNameExperience)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.selectorView).performClick();
        // Tapping the tile opens the place with its id in the "point" extra.
        assertEquals(1001, shadowOf(favorites).getNextStartedActivity().getIntExtra("point", -1));

        View mapButton = ((NavBar) favorites.findViewById(R.id.navbarFAV)).getOuterRightButton();
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        GoogleMap map = MapTest.shownMap(1);
        assertEquals(1, map.getMarkers().size());
        // Tapping the marker's info window opens the same place's detail.
        map.clickInfoWindow(map.getMarkers().get(0));
        Intent opened = shadowOf(favorites).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1001, opened.getIntExtra("point", -1));

        // The heart on a collection's stop stores the place the stop stands for; the screen lists the stop.
        TestServer.await(BaseApp.interactorsFactory.getRouteInteractor().syncRoutes(Collections.singletonList(Route.AppSectionCode.COLLECTIONS), false));
        ((NavBar) PlaceDetailTest.open(2002).findViewById(R.id.navbarPoi)).getOuterRightButton().performClick();
        // Stop 2002 stores place 1002, after the earlier 1001.
        assertEquals(Arrays.asList(1001, 1002), FavoritesManager.getFavorites());
        controller.pause().stop().restart().start().resume();
        // After another restart the grid holds both, the stop second.
        TestServer.waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Cathedral", ((Point) grid.getAdapter().getItem(1)).getName());
    }
}
