/*
 * Covers push and local notifications and a connectivity label in B2B mode. Each push payload
 * names a screen that its notification must open, and a push for the chat that is already open
 * posts nothing. The first app start schedules one daily alarm whose service posts a notification.
 * Connectivity broadcasts switch a side menu label. Setup starts the test server, marks the static
 * registry as B2B and awaits a full sync, so content exists before the pushes refer to it by id.
 * Posted notifications are read back through the shadow notification manager.
 */
package pt.beware.wdaa.old_stuff;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.agenda.Views.ClariceAgendaDetailActivity;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.collections.CollectionDetailActivity;
import pt.beware.wdaa.collections.CollectionListActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Services.LocalNotificationsService;
import pt.beware.wdaa.concierge.Views.ConciergeActivity;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context app;

    @Before
    public void sync() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        Registry.get().setIsB2B(true); // the registry is static, shared by the tests of this class
        TestServer.await(Sync.syncV2());
    }

    /**
     * Returns every notification posted so far; the tests index into it in the order they posted.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Reads the intent saved inside the pending content intent, so the result names the class a
     * tap would start without starting it.
     */
    private static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /**
     * Runs the push service at once on a single intent; when action is null the extra is left out
     * entirely.
     */
    private void push(String action) {
        Intent intent = new Intent(app, GcmIntentService.class).putExtra("message", "Hello");
        if (action != null) intent.putExtra("action", action);
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void eachPushOpensItsScreenAndTheTokenIsRegistered() {
        push("{\"screen\":\"Concierge\",\"contentId\":0}");
        push("{\"screen\":\"Event\",\"contentId\":4001}");
        push("{\"screen\":\"Point\",\"contentId\":1001}");
        push("{\"screen\":\"Collection\",\"contentId\":102}");
        // No action extra: the assertion below expects this one to open the B2B home.
        push(null);
        List<Notification> all = notifications();
        assertEquals(5, all.size());
        assertEquals(ConciergeActivity.class.getName(), opens(all.get(0)));
        assertEquals(ClariceAgendaDetailActivity.class.getName(), opens(all.get(1)));
        assertEquals(PlaceDetailActivity.class.getName(), opens(all.get(2)));
        assertEquals(CollectionDetailActivity.class.getName(), opens(all.get(3)));
        assertEquals(B2BHomeActivity.class.getName(), opens(all.get(4)));

        // The registrations are counted first, so the wait below can detect a new one whatever
        // entries already exist.
        int before = TestServer.start().pushRegistrations().size();
        Utils.registerPushToken(Robolectric.buildActivity(Activity.class).setup().get());
        TestServer.waitUntil(() -> TestServer.start().pushRegistrations().size() > before);
    }

    @Test
    public void aPushForTheOpenChatPostsNothing() {
        // The chat is set up and resumed before the push, so isActive is already true when the
        // push arrives.
        ActivityController<ConciergeActivity> chat = Robolectric.buildActivity(ConciergeActivity.class).setup();
        assertTrue(ConciergeActivity.isActive());
        push("{\"screen\":\"Concierge\",\"contentId\":0}");
        chat.pause().stop().destroy();
        assertEquals(0, notifications().size());
    }

    @Test
    public void theFirstStartSetsADailyLocalNotificationThatOpensAPlace() {
        Registry.clean("local_notifications_service"); // as before the first start
        ((Application) app).onCreate();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm must repeat daily and fire the local notifications service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationsService.class.getName(), fire.getComponent().getClassName());
        // The first alarm is cancelled so that the null check after the second onCreate shows that
        // start scheduled nothing new, rather than finding the first alarm again.
        alarms.cancel(alarm.operation);
        ((Application) app).onCreate(); // a later start sets none
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // The saved intent is run straight through the service, without waiting for the alarm to
        // fire.
        Robolectric.buildIntentService(LocalNotificationsService.class, fire).create().handleIntent();
        Notification n = notifications().get(0);
        assertEquals(PlaceDetailActivity.class.getName(), opens(n));
        // Only the prefix is compared, so the rest of the title is not part of the check.
        assertTrue(shadowOf(n).getContentTitle().toString().startsWith("Hi it's Clarice, check this out "));
    }

    @Test
    public void connectivityChangesTheSideMenuLabel() {
        // Switches to B2C for this test only; setup turns B2B back on before the next one.
        Registry.get().setIsB2B(false);
        CollectionListActivity screen = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
        TextView change = (TextView) screen.findViewById(R.id.change);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as disconnected; the broadcast that follows makes the screen react to the
        // change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Because the condition is never true, idleUntil idles for its whole limit of 200, which
        // gives the receiver time to update the label.
        TestServer.idleUntil(() -> false, 200);
        assertEquals("no internet", change.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.idleUntil(() -> false, 200);
        assertEquals("change", change.getText().toString());
    }
}
