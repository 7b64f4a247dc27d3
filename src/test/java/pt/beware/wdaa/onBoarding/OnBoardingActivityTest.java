/*
 * Walks the onboarding pager from the first of its four pages to the last. On the way it checks
 * that the page dots hide only on the last page and that the welcome button appears there. It then
 * checks that pressing the button stores the seen flag, starts the splash screen and finishes the
 * onboarding.
 */
package pt.beware.wdaa.onBoarding;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.concierge.Utils.Constants;

import com.renleren.common.utils.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    @Test
    public void swipingToTheLastPageShowsLetsGoWhichMarksItSeenAndReturnsToTheLauncher() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View dots = activity.findViewById(R.id.indicators);
        View button = activity.findViewById(R.id.welcomeButton);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) dots).getChildCount());
        assertEquals(View.GONE, button.getVisibility());

        // Pages run from 0 to 3, and setup already shows page 0; the dots must stay visible on
        // pages 1 and 2 and be gone on page 3.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            // Idling runs the page change callbacks before the visibility is checked.
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(page == 3, dots.getVisibility() == View.GONE);
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        // The flag is still false here, so the true value read after the click must come from the
        // click.
        assertFalse(PreferencesManager.getSharedPreferences().getBoolean(Constants.SEEN_ONBOARDING, false));

        button.performClick();
        assertTrue(PreferencesManager.getSharedPreferences().getBoolean(Constants.SEEN_ONBOARDING, false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
