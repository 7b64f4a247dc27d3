/*
 * Robolectric tests open the entity screen from the B2B home and check its tabs, header gallery,
 * info text, contact links, expanding facilities, request grid, Nearby tab and map. Each test
 * syncs with the stub server and builds the home first. settle() lets pending background and
 * looper work finish after an activity is built or a tab is switched, before views are read.
 * fragment() and settle() are public and static so other tests can use them.
 */
package pt.beware.wdaa.entity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renleren.common.widgets.GalleryPlus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Requests.RequestFormActivity;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.agenda.AgendaTest.find;

@RunWith(RobolectricTestRunner.class)
public class EntityActivityTest {

    private B2BHomeActivity home;

    @Before
    public void syncAndOpenHome() {
        TestServer.start();
        TestServer.await(Sync.syncV2());
        // The home is set up but not made visible; tests only read its started intents.
        home = Robolectric.buildActivity(B2BHomeActivity.class).setup().get();
    }

    /** Idles the main looper with its clock moving, so layout passes and posted work run. */
    public static void settle() {
        // Ten rounds of waiting the bound given to idleUntil (its condition never holds), then
        // moving the main looper clock 100 ms, one second of looper time in all.
        for (int i = 0; i < 10; i++) {
            TestServer.idleUntil(() -> false, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of the type; throws AssertionError naming it when
        // none is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private EntityActivity open(Intent intent) {
        EntityActivity entity = Robolectric.buildActivity(EntityActivity.class, intent).setup().get();
        // Settles after setup so pages are laid out before tests read them.
        settle();
        return entity;
    }

    @Test
    public void theHeaderOpensTheEntityWithItsGalleryAndOneTabPerView() {
        home.findViewById(R.id.logoImage).performClick();
        EntityActivity entity = open(shadowOf(home).getNextStartedActivity());

        ViewPager pager = (ViewPager) entity.findViewById(R.id.pager);
        String[] titles = {"Info", "Contacts", "Facilities", "Requests", "Nearby"};
        // Five tabs in this order; Requests is index 3 and Nearby index 4.
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        ViewGroup header = (ViewGroup) pager.getParent();  // pages hold galleries of their own
        // Each gallery in the header holds exactly one image.
        for (int i = 0; i < header.getChildCount(); i++)
            if (header.getChildAt(i) instanceof GalleryPlus)
                assertEquals(1, ((GalleryPlus) header.getChildAt(i)).getGalleryView().getAdapter().getCount());
        TextView info = (TextView) fragment(entity, InfoFragment.class).getView().findViewById(R.id.text);
        assertTrue(info.getText().toString().startsWith("A small hotel in the old town of Lisbon"));
        View tabs = entity.findViewById(R.id.tabs);
        // Compares window y positions: the info text's top must not sit above the bottom of the
        // tab row.
        int[] text = new int[2], tabRow = new int[2];
        info.getLocationInWindow(text);
        tabs.getLocationInWindow(tabRow);
        assertTrue("the text starts below the header", text[1] >= tabRow[1] + tabs.getHeight());
    }

    @Test
    public void contactsOpenTheirLinksFacilitiesExpandAndRequestCellsOpenTheForm() {
        EntityActivity entity = open(EntityActivity.getIntent(home, 2));

        ListView contacts = (ListView) fragment(entity, ContactsFragment.class).getView().findViewById(R.id.scrollview);
        // Asks the adapter for the third row after the headers directly, so the row is built even
        // if it is off-screen.
        View phoneRow = contacts.getAdapter().getView(contacts.getHeaderViewsCount() + 2, null, contacts);
        phoneRow.performClick();
        Intent dial = shadowOf(entity).getNextStartedActivity();
        // The phone row opens a VIEW intent with the tel: URI.
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:+351210000000"), dial.getData());

        ListView facilities = (ListView) fragment(entity, FacilitiesFragment.class).getView().findViewById(R.id.scrollview);
        // The first facility after the headers, taken from the laid-out children.
        View wifi = facilities.getChildAt(facilities.getHeaderViewsCount());
        // Tapping the touchable area toggles the details and the arrow's selected state.
        wifi.findViewById(R.id.touchable).performClick();
        assertEquals(View.VISIBLE, wifi.findViewById(R.id.expandable).getVisibility());
        assertTrue(wifi.findViewById(R.id.arrow).isSelected());
        wifi.findViewById(R.id.touchable).performClick();
        assertEquals(View.GONE, wifi.findViewById(R.id.expandable).getVisibility());

        ((ViewPager) entity.findViewById(R.id.pager)).setCurrentItem(3, false);
        // The switch is made without animation and then settled, so the Requests fragment is laid
        // out before its grid is read.
        settle();
        GridView grid = (GridView) fragment(entity, RequestsEntityFragment.class).getView().findViewById(R.id.scrollview);
        int first = grid.getNumColumns();  // the header row takes the first numColumns positions
        assertEquals("Room service", ((TextView) grid.getChildAt(first).findViewById(R.id.title)).getText().toString());
        // Clicks with the cell's own position and an id of 0.
        grid.performItemClick(grid.getChildAt(first), first, 0);
        Intent form = shadowOf(entity).getNextStartedActivity();
        assertEquals(RequestFormActivity.class.getName(), form.getComponent().getClassName());
        // A default of -1 tells a missing extra from a real id.
        assertEquals(1, form.getIntExtra("request_id", -1));
    }

    @Test
    public void theNearbyShortcutOpensItsTabAndTheMapButtonShowsTheEntity() {
        clickShortcut(home.getShortcutsView(), "Nearby");
        EntityActivity entity = open(shadowOf(home).getNextStartedActivity());
        // The Nearby shortcut opens the entity on tab 4.
        assertEquals(4, ((ViewPager) entity.findViewById(R.id.pager)).getCurrentItem());

        entity.findViewById(R.id.mapBtn).performClick();
        settle();
        MySightMapFragment map = fragment(entity, MySightMapFragment.class);
        assertTrue(map.getView().isShown());
        List<Marker> markers = find(map.getView(), MapView.class).getMap().getMarkers();
        // The map holds one marker, at the entity's coordinates.
        assertEquals(1, markers.size());
        assertEquals(new LatLng(38.7104, -9.1421), markers.get(0).getPosition());
    }

    /** Taps the home shortcut with that name. */
    private static void clickShortcut(View shortcuts, String name) {
        // Settles first so the shortcut row has laid-out children.
        settle();
        ViewGroup row = (ViewGroup) shortcuts;
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            // Each child is taken as a TextView and matched without regard to case.
            if (name.equalsIgnoreCase(((TextView) item).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no shortcut " + name);
    }
}
