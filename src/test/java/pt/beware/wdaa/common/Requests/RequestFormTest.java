/*
 * Covers the request form opened for an entity's request types, after one sync against a stub
 * server that keeps each request body. open builds the form for a given request type id.
 * sentInformation waits for a given number of recorded requests and returns the
 * "requestInformation" of the last one. The tests cover field checks and a successful send, hiding
 * name and phone once the guest is known, a retried registration after a failed send, and a
 * request type whose URL opens in a web view. Counts of requests are taken relative to the number
 * made before each test.
 */
package pt.beware.wdaa.common.Requests;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Views.WebViewFragment;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.Sync;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.entity.EntityActivityTest.fragment;
import static pt.beware.wdaa.entity.EntityActivityTest.settle;

@RunWith(RobolectricTestRunner.class)
public class RequestFormTest {

    /**
     * The stub server; its requests() list keeps the bodies received, in order.
     */
    private StubServer server;
    /**
     * The form that open built most recently.
     */
    private RequestFormActivity form;

    @Before
    public void sync() {
        server = TestServer.start();
        TestServer.await(Sync.syncV2());
    }

    /** The form the entity's requests tab and shortcuts open for that request type. */
    private void open(int requestTypeId) {
        // When several requests share the type id the last one wins; when none matches, form keeps
        // its earlier value.
        for (Entity.EntityRequest request : Entity.getEntity().getEntityRequests())
            if (request.getRequestTypeId() == requestTypeId)
                form = Robolectric.buildActivity(RequestFormActivity.class,
                        RequestFormActivity.getIntent(RuntimeEnvironment.getApplication(), request)).setup().get();
        // Lets the form finish loading before fields are read or typed.
        settle();
    }

    private void type(int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private int visibility(int field) {
        return form.findViewById(field).getVisibility();
    }

    /**
     * Waits until the server holds count requests, then parses the newest body as JSON.
     */
    private JsonObject sentInformation(int count) {
        TestServer.waitUntil(() -> server.requests().size() == count);
        JsonObject request = JsonParser.parseString(server.requests().get(server.requests().size() - 1)).getAsJsonObject();
        return request.getAsJsonObject("requestInformation");
    }

    @Test
    public void refusesEmptyOrMalformedFieldsSendsTheRequestAndAsksNameAndPhoneOnlyOnce() {
        // The sync has already made requests, so later counts are taken from this baseline.
        int before = server.requests().size();
        open(1);
        assertEquals("Room service", form.getTitle().toString());
        for (int field : new int[]{R.id.name, R.id.phoneNumber, R.id.email, R.id.roomnumber, R.id.description})
            assertEquals(View.VISIBLE, visibility(field));
        // Type 1 asks for no date.
        assertEquals(View.GONE, visibility(R.id.date));

        type(R.id.name, "Ana Lima");
        type(R.id.phoneNumber, "912345678");
        type(R.id.roomnumber, "12");
        type(R.id.email, "ana@example");
        // The email has no domain ending, so this send is refused.
        form.findViewById(R.id.bookBtn).performClick();
        type(R.id.email, "ana@example.com");
        form.findViewById(R.id.bookBtn).performClick();  // the description is still empty
        settle();
        // Neither refused send reached the server, and the form stays open.
        assertEquals(before, server.requests().size());
        assertFalse(form.isFinishing());

        type(R.id.description, "Two extra towels, please");
        form.findViewById(R.id.bookBtn).performClick();
        // One request arrived, carrying the typed values under their labels.
        JsonObject sent = sentInformation(before + 1);
        assertEquals("12", sent.get("Room number").getAsString());
        assertEquals("Two extra towels, please", sent.get("Description").getAsString());
        assertEquals("Ana Lima", sent.get("Name").getAsString());
        settle();
        assertEquals(Localization.t("Label_wdaa_request_accomplished"), ShadowToast.getTextOfLatestToast());
        // After the success toast the form closes.
        assertTrue(form.isFinishing());

        // The guest is now known: the next form neither asks nor sends the name and phone.
        open(3);
        assertEquals(View.GONE, visibility(R.id.name));
        assertEquals(View.GONE, visibility(R.id.phoneNumber));
        // Type 3 asks for a date and not for the name and phone.
        assertEquals(View.VISIBLE, visibility(R.id.date));
        type(R.id.date, "24-12-2030");
        form.findViewById(R.id.bookBtn).performClick();
        sent = sentInformation(before + 2);
        assertEquals("24-12-2030", sent.get("Date").getAsString());
        // Name and phone are left out of the sent information.
        assertFalse(sent.has("Name"));
        assertFalse(sent.has("Phone number"));
    }

    @Test
    public void aRegistrationThatFailedIsTriedAgainWithTheNextSend() {
        // Clears the saved guest, so this send must first register them.
        ConciergeUtils.clearSavedData();
        int before = server.requests().size();
        open(1);
        type(R.id.name, "Ana Lima");
        type(R.id.phoneNumber, "912345678");
        type(R.id.roomnumber, "12");
        type(R.id.email, "ana@example.com");
        type(R.id.description, "Two extra towels, please");
        System.setProperty("http.proxyPort", "1");  // no network
        form.findViewById(R.id.bookBtn).performClick();
        // The send fails and shows the failure toast.
        TestServer.waitUntil(() -> Localization.t("Label_wdaa_request_failed").equals(ShadowToast.getTextOfLatestToast()));

        // With TestServer.start() called again, the same form is sent once more and one request is
        // expected to arrive.
        TestServer.start();
        form.findViewById(R.id.bookBtn).performClick();
        sentInformation(before + 1);
        // Reads the first request made after the baseline and expects it to carry a positive
        // userId, so the registration went through before it.
        JsonObject request = JsonParser.parseString(server.requests().get(before)).getAsJsonObject();
        assertTrue(request.toString(), request.get("userId").getAsInt() > 0);
    }

    @Test
    public void aRequestTypeWithAUrlOpensItInTheWebView() {
        open(9);
        // Type 9 has a URL: the form shows it in a WebViewFragment instead of fields.
        assertEquals("Airport transfer", form.getTitle().toString());
        WebView page = (WebView) fragment(form, WebViewFragment.class).getView();
        // The web view loads the request type's URL.
        assertEquals("http://api-production.example/media/transfer.html", shadowOf(page).getLastLoadedUrl());
    }
}
