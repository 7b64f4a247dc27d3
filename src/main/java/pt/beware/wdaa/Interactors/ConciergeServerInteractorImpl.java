/*
 * Builds query strings with ParamsBuilder or ParamsBuilderRequest, sends them through MySightApi2,
 * and returns each response as a Bolts Task of the matching type. registerUser chains the
 * registration call with storing the returned credentials in Registry and starting a local
 * register save through the database interactor. The newer and older message fetches differ only
 * in the builder's mode; both send a date and the messaging user id the builder adds.
 */
package pt.beware.wdaa.Interactors;

import android.location.Location;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;

import java.util.Date;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.Requests.ParamsBuilderRequest;
import pt.beware.wdaa.common.Requests.SendRequest;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;
import pt.beware.wdaa.concierge.Utils.ParamsBuilder;
import pt.beware.wdaa.services.Entity;

public class ConciergeServerInteractorImpl implements ConciergeServerInteractor {
    private static final String TAG = "ConciergeServerInteractorImpl";

    /**
     * Private, so instances come only from newInstance.
     */
    private ConciergeServerInteractorImpl() {
    }

    public static ConciergeServerInteractorImpl newInstance() {
        return new ConciergeServerInteractorImpl();
    }

    public Task<RegisterRes> registerUserTask() {
        // Uses the last known location rather than requesting a fresh fix.
        Location location = LocationManager.getManager().getLastLocation();
        String params = new ParamsBuilder()
                .register()
                .addLocationId()
                .addTripProfileId()
                .addUsername()
                .addUserCode()
                .addLocation(location)
                .build();
        return MySightApi2.Get().get2(params, RegisterRes.class);
    }

    @Override
    public Task<RegisterRes> registerUser() {
        // onSuccess runs only when the registration request succeeded; a failed request's error
        // passes straight to the returned task.
        return registerUserTask()
                .onSuccess(new Continuation<RegisterRes, RegisterRes>() {
                    @Override
                    public RegisterRes then(Task<RegisterRes> task) throws Exception {
                        RegisterRes res = task.getResult();
                        // A successful call with no body counts as a failed registration and
                        // faults the returned task.
                        if (res == null) {
                            throw new ConciergeRegistrationFailedException();
                        }
                        Log.d(TAG, "Registered user with success" + res);

                        Registry.get()
                                .setConciergeUserCode(res.getUserCode())
                                .setConciergeId(res.getId())
                                .setConciergeUserName(res.getUserName());

                        Log.d(TAG, "CONCIERGE ID - " + res.getId());
                        // The save's Task is started but not joined, so the returned registration
                        // completes whether or not the save has finished. The user code is stored
                        // in the password slot.
                        BaseApp.interactorsFactory.getConciergeDbInteractor().saveRegister(
                                Entity.getEntity().getId(),
                                res.getUserName(),
                                res.getUserCode(),
                                res.getId());
                        if (task.isFaulted()) {
                            throw task.getError();
                        }
                        return task.getResult();
                    }
                });
    }

    @Override
    public Task<SendRequest> sendRequest(SendRequest request) {
        Log.d(TAG, "Going to send Request to server");

        // The request body travels in the POST; the query string carries only the app-request
        // defaults.
        ParamsBuilderRequest paramsBd = new ParamsBuilderRequest().apprequest().setDefault();
        String params = paramsBd.build();

        Log.d(TAG, "Send Params: " + params);
        return MySightApi2.Get().post2(params, request, SendRequest.class);
    }

    @Override
    public Task<Message> sendMessage(String message) {
        Location location = LocationManager.getManager().getLastLocation();

        Log.d(TAG, "Going to send message to server");
        String params = new ParamsBuilder()
                .send()
                .addMessagingUserId()
                .addMessage(message)
                .addLocation(location)
                .build();
        return MySightApi2.Get().get2(params, Message.class);

    }

    @Override
    public Task<MessageData> getNewMessagesFromServer(Date lastMessageDate) {
        Log.d(TAG, "Get NEWER messages from server with lastMessageDate: " + lastMessageDate);
        // Uses the same parameters as the older fetch below, except for the getNewer mode.
        String params = new ParamsBuilder()
                .getNewer()
                .addMessagingUserId()
                .addLastDate(lastMessageDate)
                .build();

        return MySightApi2.Get().get2(params, MessageData.class);
    }

    @Override
    public Task<MessageData> getOlderMessagesFromServer(Date lastMessageDate) {
        Log.d(TAG, "Get OLDER messages from server with lastMessageDate: " + lastMessageDate);
        String params = new ParamsBuilder()
                .getOlder()
                .addMessagingUserId()
                .addLastDate(lastMessageDate)
                .build();

        return MySightApi2.Get().get2(params, MessageData.class);
    }

    /**
     * An inner, non-static exception, so creating it needs an enclosing instance, which the
     * continuation in registerUser has.
     */
    public class ConciergeRegistrationFailedException extends Exception {
    }
}
