/*
 * Robolectric tests of the PIN dialog: each test opens it on a plain activity, types into its text
 * field and presses a button. A known PIN restarts the app at the splash screen in a fresh task,
 * with the PIN's app id in both the Registry and the API client. An empty PIN on the positive
 * button starts nothing, while the neutral button switches to the default app id.
 */
package pt.beware.wdaa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.common.Registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private Activity activity;

    @Before
    public void open() {
        // The test server runs before the dialog is shown, for every test.
        TestServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pin.showPinDialog(activity);
    }

    private AlertDialog enter(String pin) {
        // The latest dialog is the one showPinDialog just opened; its text field is the first
        // child of the FrameLayout the dialog holds as its view.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(pin);
        return dialog;
    }

    private Intent restart() {
        Intent next = TestServer.nextStarted(activity);
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the splash screen starts a fresh
        // task with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        return next;
    }

    @Test
    public void aKnownPinRestartsOnItsEntity() {
        enter("4321").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        restart();
        assertEquals(2220, Registry.getAppId());
        assertEquals(2220, MySightApi2.Get().getAppId());
    }

    @Test
    public void defaultSwitchesToTheDefaultAppAndEmptyInputDoesNothing() {
        enter("").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is never true, so this idles the full 500 ms, leaving time for any
        // asynchronous restart before the test checks that none happened.
        TestServer.idleUntil(() -> false, 500);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A non-default app id is set first, so that the switch to 1115 can be seen.
        Registry.get().setAppId(2220);
        Pin.showPinDialog(activity);
        enter("").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        restart();
        assertEquals(1115, Registry.getAppId());
    }
}
