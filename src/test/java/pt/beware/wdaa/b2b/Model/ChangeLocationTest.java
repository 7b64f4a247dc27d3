/*
 * Checks the B2B home's change-location action in three cases. For a group member it restarts the
 * splash in a new task and clears the member and the synced points. Without a network it only
 * shows an alert. Where the member cannot change, the button is hidden and the action asks first.
 * home() syncs before building the home, so each test starts from synced data.
 */
package pt.beware.wdaa.b2b.Model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.b2b.View.ChooseDestinationActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationTest {

    @Before
    public void server() {
        TestServer.start();
    }

    private static B2BHomeActivity home() {
        TestServer.await(Sync.syncV2());
        return Robolectric.buildActivity(B2BHomeActivity.class).setup().get();
    }

    @Test
    public void aGroupMemberGoesBackToTheMemberChoice() throws Exception {
        // clearAndSetNewPin switches to app 2220; the sync and setNewMember then pick its first
        // member, so the home opens as a chosen group member with points loaded.
        BaseApp.clearAndSetNewPin(2220);
        TestServer.await(Sync.syncV2());
        BaseApp.setNewMember(Entity.getEntity().getEntityMembers().get(0));
        B2BHomeActivity home = home();
        assertTrue(RouteCore.pointCount() > 0);

        home.findViewById(R.id.entities_btn).performClick();
        Intent restart = TestServer.nextStarted(home);
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        // Exactly these two flags, so the restart replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals(2220, Registry.getAppId());
        assertFalse(Registry.hasChoseMember());
        // The points may be cleared after the intent is started, so the test waits for the count
        // to reach zero.
        TestServer.waitUntil(() -> RouteCore.pointCount() == 0);

        // With no member chosen, the restarted splash sends the user to the member choice.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, restart).setup().get();
        assertEquals(ChooseDestinationActivity.class.getName(), TestServer.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withoutInternetItSaysSoAndStays() {
        B2BHomeActivity home = home();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        home.findViewById(R.id.entities_btn).performClick();
        TestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Internet available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No activity is started and the points stay, so nothing was cleared.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(RouteCore.pointCount() > 0);
    }

    @Test
    public void whereTheMemberCannotChangeItAsksFirst() throws Exception {
        BaseApp.clearAndSetNewPin(1115);
        B2BHomeActivity home = home();
        // For app 1115 the button is gone, so the interactor is called directly.
        assertEquals(android.view.View.GONE, home.findViewById(R.id.entities_btn).getVisibility());

        BaseApp.interactorsFactory.getChangeLocationInteractor().changeLocation(home);
        TestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to change your destination?", shadowOf(dialog).getTitle().toString());
        // Confirming restarts at the splash but keeps the app id.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SplashScreen.class.getName(), TestServer.nextStarted(home).getComponent().getClassName());
        assertEquals(1115, Registry.getAppId());
    }
}
