/*
 * Checks where the splash screen sends the user after its first sync against the local stub
 * server. By default it goes to the B2B home with entity 1115 loaded. Once both the Registry and
 * the API client are switched to app 2220, it goes to the member choice with NO_BACK set.
 */
package pt.beware.wdaa;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.b2b.View.ChooseDestinationActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void server() {
        TestServer.start();
    }

    /**
     * Builds and sets up the splash, then waits until it starts another activity. By then the
     * splash must be finishing, so it is not left under the next screen.
     */
    private static Intent firstScreen() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = TestServer.nextStarted(splash);
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void syncsThenOpensTheB2BHome() {
        Intent next = firstScreen();
        assertEquals(B2BHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1115, Entity.getEntity().getApplicationId());
    }

    @Test
    public void aGroupWithoutChosenMemberOpensTheMemberChoice() {
        Registry.get().setAppId(2220);
        MySightApi2.Get().setAppId(2220);
        Intent next = firstScreen();
        assertEquals(ChooseDestinationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("NO_BACK", false));
    }
}
