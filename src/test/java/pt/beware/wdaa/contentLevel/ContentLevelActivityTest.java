/*
 * Tests that the content-level screen lists its levels, refuses to go on with none chosen, and
 * stores the chosen ones before opening the trip-type screen. It then fetches events and checks
 * that an event tied to the unchosen level is left out, so the stored choice reaches the sync. The
 * registry is dropped after the test so the choice does not reach later tests.
 */
package pt.beware.wdaa.contentLevel;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Event;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.city.ChooseLocationActivityTest;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.EventFacade;
import pt.beware.wdaa.tripType.ChooseTripTypeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentLevelActivityTest {

    @After
    public void leave() {
        TestServer.dropRegistry();
    }

    @Test
    public void theChosenLevelsGoOnToTheTripTypeAndIntoTheSyncs() {
        ChooseLocationActivityTest.syncB2C();
        // Location and trip profile are set before the activity is built, since it loads its
        // levels on setup.
        Registry.get().setLocationId(10).setTripProfile(1);
        ContentLevelActivity activity = Robolectric.buildActivity(ContentLevelActivity.class).setup().get();
        ListView levels = (ListView) activity.findViewById(R.id.list);
        // Rows arrive after setup, so the test waits for both.
        TestServer.waitUntil(() -> levels.getChildCount() == 2);
        assertEquals("Essentials", ((TextView) levels.getChildAt(0).findViewById(R.id.name)).getText());
        assertEquals("In depth", ((TextView) levels.getChildAt(1).findViewById(R.id.name)).getText());

        activity.findViewById(R.id.btnNext).performClick();
        // With no level chosen, Next starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Taps toggle: first on, second on, first off, leaving only the second level, whose id is
        // 2.
        levels.getChildAt(0).performClick();
        levels.getChildAt(1).performClick();
        levels.getChildAt(0).performClick();
        activity.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseTripTypeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Registry.hasChooseContentLevel());
        assertEquals(Collections.singletonList(2), Registry.getContentLevels());

        // Lisbon's event is for the first level only.
        TestServer.await(EventFacade.fetch());
        List<Integer> events = new ArrayList<>();
        for (Event e : EventFacade.getAll()) events.add(e.getId());
        // The list of ids is the failure message.
        assertTrue(events.toString(), !events.contains(4003));
    }
}
