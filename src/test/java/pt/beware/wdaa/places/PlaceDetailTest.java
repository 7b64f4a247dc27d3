/*
 * Tests the place detail screen, and the gallery it opens, in both B2B and B2C modes. Each test
 * starts the test server, resets the registry, syncs, and opens a point by id through the app's
 * own detail intent. The open helper waits until the nav bar title has text before it returns. The
 * static helpers here are reused by the other place tests, so their order of steps matters to
 * those tests too. After each test the static registry is set back to B2B.
 */
package pt.beware.wdaa.places;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import bolts.Task;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.common.MapTest;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.customViews.gallery.ClariceDetailGallery;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest {

    @Before
    public void server() {
        TestServer.start();
        freshRegistry();
    }

    /** Registry keeps its values in a static field that outlives a test: leave the B2B default. */
    @After
    public void backToB2B() {
        Registry.get().setIsB2B(true);
    }

    /**
     * Registry keeps in a static field the preferences of the app of the first test that ran, while the
     * API client reads this test's: make it use this test's, so what earlier tests stored does not leak in.
     */
    public static void freshRegistry() {
        TestServer.dropRegistry();
        Registry.initRegistry();
        // The app id is passed to the API client after initRegistry, so requests use the value
        // that was just loaded.
        MySightApi2.Get().setAppId(Registry.getAppId());
    }

    /** The detail screen of the place, opened with the intent the app builds for it. */
    public static PlaceDetailActivity open(int pointId) {
        Intent intent = Router.getPlaceDetailIntent(RuntimeEnvironment.getApplication()).point(RouteCore.getPointById(pointId)).build();
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().visible().get();
        // open returns only once the title has text, so callers can read the screen's fields right
        // away.
        TestServer.waitUntil(() -> title(detail).length() > 0);
        return detail;
    }

    static String title(PlaceDetailActivity detail) {
        // The title is read from the custom nav bar's title view, not from a TextView looked up by
        // id.
        return ((NavBar) detail.findViewById(R.id.navbarPoi)).getTitleView().getText().toString();
    }

    static String text(PlaceDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** B2C: a guest of the Lisbon hotel (app 1115) with the Leisure trip profile, in Lisbon. */
    public static void syncB2C() {
        // Places the device near the points, so the distances shown are measured from this
        // position.
        MapTest.deviceAt(38.7110, -9.1400);
        Registry.get().setIsB2B(false);
        Registry.get().setLocationId(10).setTripProfile(1).setContentLevels(new int[]{1}).setMobileAppId(1115).setOriginalEntityId(501);
        // The content sync and the configuration fetch run side by side; await returns once both
        // tasks have finished.
        TestServer.await(Task.whenAll(Arrays.asList(Sync.syncV2(), Configuration.fetchConfiguration())));
    }

    @Test
    public void showsThePlaceWithItsLinkDistanceAndInfoRows() {
        // The 658 m expected below follows from this device position and the point's stored
        // coordinates.
        MapTest.deviceAt(38.7110, -9.1400);
        TestServer.await(Sync.syncV2());
        PlaceDetailActivity detail = open(1001);

        assertEquals("São Jorge Castle", title(detail));
        assertEquals("Walls, towers and the best view over the old town.", text(detail, R.id.description));
        assertEquals("api-production.example/media/reviews.html", text(detail, R.id.url));
        assertEquals("658 m", text(detail, R.id.distance));
        assertEquals(View.GONE, detail.findViewById(R.id.bookBtn).getVisibility());

        ViewGroup body = (ViewGroup) detail.findViewById(R.id.description).getParent();
        // The opening hours row is taken as the second-to-last child of the description's parent,
        // so adding a row at the end of that layout would change which child is picked.
        View hours = body.getChildAt(body.getChildCount() - 2);
        assertEquals("Opening hours", ((TextView) hours.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, hours.findViewById(R.id.expandable).getVisibility());
        hours.findViewById(R.id.touchable).performClick();
        assertEquals(View.VISIBLE, hours.findViewById(R.id.expandable).getVisibility());
        assertEquals("Every day from 9:00 to 21:00.", ((TextView) hours.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void bookingButtonOpensTheRequestForm() {
        TestServer.await(Sync.syncV2());
        // Point 1003 is used because its booking button is visible, while point 1001 above hides
        // it.
        PlaceDetailActivity detail = open(1003);

        assertEquals(View.VISIBLE, detail.findViewById(R.id.bookBtn).getVisibility());
        detail.findViewById(R.id.bookBtn).performClick();
        assertEquals("pt.beware.wdaa.common.Requests.RequestFormActivity", shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryOpensFullScreenAndBackOrASwipeClosesIt() {
        TestServer.await(Sync.syncV2());
        PlaceDetailActivity detail = open(1001);
        ((ViewGroup) detail.findViewById(R.id.pager)).getChildAt(0).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ClariceDetailGallery.class.getName(), intent.getComponent().getClassName());

        ClariceDetailGallery gallery = Robolectric.buildActivity(ClariceDetailGallery.class, intent).setup().visible().get();
        ViewPager pages = gallery.findViewById(R.id.pager);
        // With two images, the next arrow hides on the last page, index 1.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.next).getVisibility());
        pages.setCurrentItem(1);
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.next).getVisibility());
        gallery.onBackPressed();
        // Idles for one second so that a delayed finish has run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(gallery.isFinishing());

        ClariceDetailGallery swiped = Robolectric.buildActivity(ClariceDetailGallery.class, intent).setup().visible().get();
        View root = swiped.findViewById(R.id.root);
        long t = SystemClock.uptimeMillis();
        // A downward drag of 360 px at a fixed x, from y 40 to y 400 within 50 ms, is the swipe
        // that must close the gallery.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 40, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(swiped.isFinishing());
    }

    @Test
    public void inB2CItShowsRatingsAndTogglesTheFavourite() {
        // The rating is checked under the B2C setup, which also fetches the configuration.
        syncB2C();
        PlaceDetailActivity detail = open(1001);
        assertEquals("4.7", text(detail, R.id.fsRating));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fsRating).getVisibility());

        View heart = ((NavBar) detail.findViewById(R.id.navbarPoi)).getOuterRightButton();
        // Each click flips the favourite state of point 1001, so two clicks leave it unset again.
        heart.performClick();
        assertTrue(FavoritesManager.isFavorite(1001));
        heart.performClick();
        assertFalse(FavoritesManager.isFavorite(1001));
    }
}
