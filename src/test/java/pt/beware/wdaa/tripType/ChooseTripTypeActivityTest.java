/*
 * Drives ChooseTripTypeActivity after a B2C sync. The list shows two trip profiles, and Next
 * starts nothing until one is picked. After a pick, Next stores the profile id and the
 * chosen-location flag in Registry, starts SplashScreen with NO_BACK and finishes. The registry is
 * dropped after each test, so these stored choices do not reach later tests.
 */
package pt.beware.wdaa.tripType;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.city.ChooseLocationActivityTest;
import pt.beware.wdaa.common.Registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseTripTypeActivityTest {

    @After
    public void leave() {
        TestServer.dropRegistry();
    }

    @Test
    public void nextStoresThePickedProfileAndReturnsToTheLauncherWithNoBack() {
        ChooseLocationActivityTest.syncB2C();
        ChooseTripTypeActivity activity = Robolectric.buildActivity(ChooseTripTypeActivity.class).setup().get();
        ListView profiles = (ListView) activity.findViewById(R.id.listTrip);
        // The profiles load asynchronously, so rows are read only once both are laid out.
        TestServer.waitUntil(() -> profiles.getChildCount() == 2);
        assertEquals("Leisure", ((TextView) profiles.getChildAt(0).findViewById(R.id.Itemname)).getText());
        assertEquals("Business", ((TextView) profiles.getChildAt(1).findViewById(R.id.Itemname)).getText());

        activity.findViewById(R.id.btnNext).performClick();
        // Null means no activity was started while no profile was checked.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Index 1 is Business.
        profiles.getChildAt(1).performClick();
        // A second tap on the checked profile keeps its check.
        profiles.getChildAt(1).performClick();
        ImageView check = profiles.getChildAt(1).findViewById(R.id.iconCheck);
        // getCreatedFromResId gives the drawable's resource, so the row still shows the orange
        // check after the second tap.
        assertEquals(R.drawable.check_orange, shadowOf(check.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.btnNext).performClick();
        // Business's profile id is 2.
        assertEquals(2, Registry.getTripProfileId());
        assertTrue(Registry.hasChoseLocation());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("NO_BACK", false));
        // The activity finishes once the splash screen is started.
        assertTrue(activity.isFinishing());
    }
}
