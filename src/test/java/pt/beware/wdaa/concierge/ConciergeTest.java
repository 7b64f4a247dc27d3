/*
 * Robolectric tests drive the concierge chat, the background message check, the nav-bar concierge
 * icon and the B2C welcome popup against a stub server. Each test starts from the same point: the
 * server is started, app ids are set, saved concierge data, stored messages and register rows are
 * wiped, the concierge is set open, and a sync is awaited. The chat is driven only through its
 * views: typing fills the input and taps send, and rows are read back from the list adapter.
 * Polling is forced by moving the clock on by the poll period and idling the main looper.
 */
package pt.beware.wdaa.concierge;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renleren.common.Events.NewMessagesFromConcierge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import bolts.Task;
import de.greenrobot.event.EventBus;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.agenda.AgendaTest;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Services.CheckForNewMessagesService;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.concierge.Views.ConciergeActivity;
import pt.beware.wdaa.concierge.Views.ConciergeView;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.services.Sync;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConciergeTest {
    /**
     * Status message paired with an unblocked concierge; setup, teardown and the first test use it
     * to return the concierge to open.
     */
    private static final String ONLINE = "The front desk is online.";
    private StubServer server;

    @Before
    public void newGuest() throws Exception {
        // Kept so teardown can put the server's concierge state back.
        server = TestServer.start();
        // The app's registry and database outlive a test in this JVM: start as a guest of Hotel Aurora Lisboa
        // unknown to the concierge.
        hotelAurora();
        // Wipes saved concierge data first, then awaits the wipe of stored messages, so the chat
        // starts with no earlier history.
        ConciergeUtils.clearSavedData();
        TestServer.await(BaseApp.interactorsFactory.getConciergeDbInteractor().cleanAllMessages());
        // Register rows go too, so the device starts unregistered and the chat asks for a name.
        AppDatabaseHelper.getRegistersDao().deleteBuilder().delete();
        // Sets the local state to open before the sync, so the icon starts at full alpha.
        Registry.get().setConciergeState(state(false, ONLINE));
        TestServer.await(Sync.syncV2());
    }

    @After
    public void restore() {
        // Two tests block the concierge on the server; reopen it so the next test's sync does not
        // see it closed.
        server.conciergeState(false, ONLINE);
        Registry.get().setConciergeState(state(false, ONLINE));
        // Other tests sync as app 1117 or switch to B2C; restore B2B app 1115 for whatever runs
        // next.
        hotelAurora();
    }

    private static void hotelAurora() {
        // Setters chain on the registry; mobile app id -1 goes with the B2B app id 1115.
        Registry.get().setIsB2B(true).setAppId(1115).setMobileAppId(-1);
        MySightApi2.Get().setAppId(1115);
    }

    @Test
    public void newGuestRegistersSendsAndIsAnswered() throws Exception {
        ConciergeActivity chat = openChat(openHome()).get();
        // A new guest is first asked for a name.
        TestServer.waitUntil(() -> lastSays(chat, Localization.tf("Label_wdaa_concierge_msg_askforname")));
        // A name with a digit is refused with the invalid-name prompt; a plain name moves on to
        // the phone prompt, and a two-digit phone is refused.
        answer(chat, "Ana2", "Label_wdaa_concierge_msg_invalidname");
        answer(chat, "Ana", "Label_wdaa_concierge_msg_askforphone");
        answer(chat, "12", "Label_wdaa_concierge_msg_invalidphone");

        // The concierge has written to this device before: registering brings that history in.
        api("messagingregisteruser=true;deviceidentifier=" + Registry.getDeviceId() + ";applicationid=1115");
        server.reply(0, "Welcome back to Aurora.");
        type(chat, "+351 912 345 678");
        TestServer.waitUntil(() -> lastSays(chat, "Welcome back to Aurora."));

        type(chat, "Hello there");
        type(chat, "A table for two, please.");
        nextPoll(); // falls while the messages are on their way
        // Waits until both rows are confirmed: still shown, no longer pending, and given a date.
        TestServer.waitUntil(() -> sent(chat, "Hello there") && sent(chat, "A table for two, please."));
        String onServer = api("messagingoldmessages=true;messaginguserid=" + Registry.getConciergeId());
        // Each row's date must appear as a messageDate in the server's copy of the history, so the
        // dates came from the server.
        assertTrue(onServer.contains("\"messageDate\":\"" + find(chat, "Hello there").getMessageDate() + "\""));
        assertTrue(onServer.contains("\"messageDate\":\"" + find(chat, "A table for two, please.").getMessageDate() + "\""));

        server.reply(0, "Booked for eight.");
        nextPoll();
        TestServer.waitUntil(() -> lastSays(chat, "Booked for eight."));

        // Blocking the concierge on the server, then polling, disables the input and shows the
        // blocking message as the last row.
        server.conciergeState(true, "The front desk opens at 8 am.");
        nextPoll();
        EditText input = chat.findViewById(R.id.enterText);
        TestServer.waitUntil(() -> !input.isEnabled());
        assertEquals("The front desk opens at 8 am.", last(chat).getMessage());

        // Reopening and polling re-enables input and removes the status row, leaving the earlier
        // reply last.
        server.conciergeState(false, ONLINE);
        nextPoll();
        TestServer.waitUntil(input::isEnabled);
        assertEquals("Booked for eight.", last(chat).getMessage());
    }

    @Test
    public void backgroundCheckStoresNewMessagesAndTellsTheIcon() throws Exception {
        B2BHomeActivity home = openHome();
        ActivityController<ConciergeActivity> chat = openChat(home);
        TestServer.waitUntil(() -> lastSays(chat.get(), Localization.tf("Label_wdaa_concierge_msg_askforname")));
        // Registers as in the first test, waiting until registration is stored before leaving the
        // chat.
        answer(chat.get(), "Ana", "Label_wdaa_concierge_msg_askforphone");
        type(chat.get(), "+351 912 345 678");
        TestServer.waitUntil(ConciergeUtils::isRegistered);
        chat.pause().stop().destroy(); // leaving the chat sets the alarm

        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Picks the scheduled alarm whose saved intent targets the check service; get() throws if
        // none was scheduled, failing the test.
        Intent check = shadowOf(alarms).getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getSavedIntent())
                .filter(i -> i.getComponent().getClassName().equals(CheckForNewMessagesService.class.getName())).findFirst().get();

        // Queues a reply and closes the concierge before the service runs, so one check brings in
        // both.
        server.reply(0, "Your taxi is waiting.");
        server.conciergeState(true, "The front desk is closed.");
        // Runs the service with the alarm's own intent at once, without waiting for the alarm
        // time.
        Robolectric.buildIntentService(CheckForNewMessagesService.class, check).create().handleIntent();

        ConciergeView icon = icon(home);
        // The badge is the icon's second child.
        View badge = icon.getChildAt(1);
        // The badge shows the new message count and the icon dims because the concierge is now
        // closed.
        TestServer.waitUntil(() -> badge.getVisibility() == View.VISIBLE && icon.getIcon().getAlpha() < 1f);
        // Reads up to 20 stored messages for the current entity.
        List<CMessage> stored = TestServer.await(BaseApp.interactorsFactory.getConciergeDbInteractor()
                .getMessages(Entity.getEntity().getId(), 20L)).getResult();
        assertTrue(stored.stream().anyMatch(m -> m.getMessage().equals("Your taxi is waiting.")));

        // After the tap the badge is hidden; posting one new message then shows a count of "1".
        icon.performClick(); // opens the chat: the badge counts anew
        assertEquals(View.GONE, badge.getVisibility());
        EventBus.getDefault().post(new NewMessagesFromConcierge(1));
        assertEquals("1", ((TextView) badge).getText().toString());
    }

    @Test
    public void iconIsActiveInactiveOrHidden() {
        ConciergeView icon = icon(openHome());
        assertEquals(View.VISIBLE, icon.getVisibility());
        // An open concierge shows the icon at full alpha.
        assertEquals(1f, icon.getIcon().getAlpha(), 0f);

        // A closed state dims the icon of a home opened afterwards.
        Registry.get().setConciergeState(state(true, "Closed"));
        assertTrue(icon(openHome()).getIcon().getAlpha() < 1f);

        // The hostel (app 1117) has no concierge.
        AgendaTest.syncAs(1117);
        // The icon keeps its place but is not drawn.
        assertEquals(View.INVISIBLE, icon(openHome()).getVisibility());
    }

    @Test
    public void b2cWelcomePopupShowsUntilDismissed() {
        // A B2C guest at the hostel, which has no concierge.
        Registry.clean("clarice_welcome");
        Registry.get().setIsB2B(false).setMobileAppId(1117);
        // All three fetches are awaited together before the home is built.
        TestServer.await(Task.whenAll(Arrays.asList(Sync.syncV2(), Configuration.fetchConfiguration(), LocationsB2C.fetch())));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        View popup = home.findViewById(R.id.clariceContainer);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Tapping the popup hides it.
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());

        ConciergeView icon = icon(home);
        assertTrue(icon.getIcon().getAlpha() < 1f);
        icon.performClick(); // explains instead of opening the chat
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The tap started no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Dismisses the popup again, so a new home finds it dismissed and keeps it hidden.
        popup.performClick();

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        assertEquals(View.GONE, again.findViewById(R.id.clariceContainer).getVisibility());
    }

    /**
     * setup() takes the activity through create, start and resume; visible() attaches its window
     * so views lay out and take clicks.
     */
    private static B2BHomeActivity openHome() {
        return Robolectric.buildActivity(B2BHomeActivity.class).setup().visible().get();
    }

    private static ConciergeView icon(Activity home) {
        return ((NavBar) home.findViewById(R.id.navbar)).getConciergeView();
    }

    /** Taps the home's concierge icon and opens the screen it starts. */
    private static ActivityController<ConciergeActivity> openChat(B2BHomeActivity home) {
        icon(home).performClick();
        // Builds the chat from the intent the icon tap recorded.
        return Robolectric.buildActivity(ConciergeActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible();
    }

    private static void type(ConciergeActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.enterText)).setText(text);
        chat.findViewById(R.id.sendBtn).performClick();
    }

    private static void answer(ConciergeActivity chat, String text, String expectedKey) {
        type(chat, text);
        // Waits until the chat replies with the localized text for the given key.
        TestServer.waitUntil(() -> lastSays(chat, Localization.tf(expectedKey)));
    }

    /**
     * The first message of the chat with this text, or null: the user's own row, which the send
     * updates. A poll that falls during the send may list the server's copy after it.
     */
    private static Message find(ConciergeActivity chat, String text) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        // Scans the adapter from the top and returns the first row whose text matches.
        for (int i = 0; i < adapter.getCount(); i++)
            if (text.equals(((Message) adapter.getItem(i)).getMessage())) return (Message) adapter.getItem(i);
        return null;
    }

    /** Shown, no longer pending, and dated by the server. */
    private static boolean sent(ConciergeActivity chat, String text) {
        Message m = find(chat, text);
        // Null when no row matches yet, so it can be polled in waitUntil.
        return m != null && !m.isPending() && m.getMessageDate() != null;
    }

    private static Message last(ConciergeActivity chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        // Reads the row at count - 1; throws on an empty list, which lastSays checks first.
        return (Message) adapter.getItem(adapter.getCount() - 1);
    }

    private static boolean lastSays(ConciergeActivity chat, String text) {
        return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount() > 0 && text.equals(last(chat).getMessage());
    }

    /** Moves the clock past the chat's next poll at once. */
    private static void nextPoll() {
        // Advancing by exactly the poll period makes the next poll due; idling the main looper
        // then runs it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.REPEAT_TIME));
        shadowOf(getMainLooper()).idle();
    }

    private static MessageData.ConciergeState state(boolean blocked, String message) {
        // The message is put into the JSON unescaped, so it must hold no double quote or
        // backslash.
        return new Gson().fromJson("{\"userInputBlocked\":" + blocked + ",\"message\":\"" + message + "\"}",
                MessageData.ConciergeState.class);
    }

    private static String api(String query) throws IOException {
        // Try-with-resources closes the stream; the whole body is read as UTF-8 text.
        try (InputStream in = new URL("http://api-production.example/api?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
