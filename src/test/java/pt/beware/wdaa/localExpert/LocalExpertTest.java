/*
 * Drives the local expert screen from the home menu entry: after a sync, its list must hold one
 * route row with a title and a place count, and tapping that row must start the collection detail
 * screen for route 103, whose first diagram stop shows a name and a visible icon. The test server
 * is started before the sync because the sync helper reads from it.
 */
package pt.beware.wdaa.localExpert;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.collections.CollectionDetailActivity;
import pt.beware.wdaa.collections.DiagramStop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.agenda.AgendaTest.find;
import static pt.beware.wdaa.agenda.AgendaTest.fromHomeMenu;
import static pt.beware.wdaa.agenda.AgendaTest.syncAs;
import static pt.beware.wdaa.agenda.AgendaTest.until;
import static pt.beware.wdaa.TestServer.texts;

@RunWith(RobolectricTestRunner.class)
public class LocalExpertTest {

    @Test
    public void insiderTipsListTheLocalExpertRoutesEachOpeningItsCollection() {
        TestServer.start();
        syncAs(1115);
        LocalExpertActivity tips = Robolectric.buildActivity(LocalExpertActivity.class, fromHomeMenu("Local expert")).setup().get();
        ListView list = tips.findViewById(R.id.list);
        // Rows are filled after the sync returns, so the test polls until exactly one child is
        // laid out before reading its texts.
        until(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Chef's picks", "2 places"), texts(list.getChildAt(0)));

        list.getChildAt(0).findViewById(R.id.selectorView).performClick();
        Intent intent = shadowOf(tips).getNextStartedActivity();
        // The extra defaults to 0, so if the route extra is missing the failure shows 0 rather
        // than a wrong id.
        assertEquals(103, intent.getIntExtra("route", 0));
        // The captured intent is passed straight to the new activity, so the detail screen is
        // built from exactly what the list row sent.
        CollectionDetailActivity collection = Robolectric.buildActivity(CollectionDetailActivity.class, intent).setup().get();
        // An unordered route marks its stops with their icons, not numbers.
        DiagramStop first = find(collection.findViewById(R.id.scrollview), DiagramStop.class);
        assertEquals("Casa dos Petiscos", texts(first).get(0));
        assertEquals(View.VISIBLE, first.findViewById(R.id.point_img).getVisibility());
    }
}
