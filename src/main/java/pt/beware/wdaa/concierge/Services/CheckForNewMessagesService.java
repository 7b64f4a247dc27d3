/*
 * Fetches from the server the messages newer than the latest one stored locally, saves them and
 * announces them on the event bus. The work is one Bolts task chain: the stored last message gives
 * the cutoff date, the server call returns the new messages with the concierge state, the messages
 * are saved, and the saved count is posted. Each step returns a cancelled task to stop the chain,
 * because the later onSuccess steps are skipped when the task before them is cancelled or faulted.
 */
package pt.beware.wdaa.concierge.Services;

import android.app.IntentService;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.Events.NewMessagesFromConcierge;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.ConciergeDbInteractor;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.Events.MessagesDataChanged;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;

public class CheckForNewMessagesService extends IntentService {

    private static final String TAG = "CheckForNewMessagesService";

    private EventBus bus = EventBus.getDefault();

    private ConciergeDbInteractor dbInteractor;

    private ConciergeServerInteractor serverInteractor;

    public CheckForNewMessagesService() {
        super("CheckForNewMessagesService");

        // Both interactors come from the static factory on BaseApp, which must already be set when
        // the system creates this service.
        dbInteractor = BaseApp.interactorsFactory.getConciergeDbInteractor();
        serverInteractor = BaseApp.interactorsFactory.getConciergeServerInteractor();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Entrou no serviço");
        dbInteractor.getLastMessage()
                .onSuccessTask(new Continuation<CMessage, Task<MessageData>>() {
                    @Override
                    public Task<MessageData> then(Task<CMessage> task) throws Exception {
                        CMessage message = task.getResult();

                        // With no stored message there is no cutoff date, so the server is never
                        // asked and nothing is posted.
                        if (message == null) {
                            return Task.cancelled();
                        }

                        Date lastDate = new Date(message.getMessageDate());
                        Log.d(TAG, "Last message date is: " + lastDate);
                        return serverInteractor.getNewMessagesFromServer(lastDate);
                    }
                })
                .onSuccessTask(new Continuation<MessageData, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<MessageData> task) throws Exception {
                        MessageData data = task.getResult();
                        List<Message> messages = data.getMessages();

                        // Check Concierge state differs
                        ConciergeUtils.checkConciergeStateDiffers(data.getConciergeServiceState());

                        if (messages.isEmpty()) {
                            Log.d(TAG, "No new messages");
                            return Task.cancelled();
                        }

                        return saveMessagesInDB(messages);
                    }
                }).onSuccess(new Continuation<Integer, Void>() {
            @Override
            public Void then(Task<Integer> task) throws Exception {
                Log.d(TAG, "Notify with: " + task.getResult());
                // Two events go out: one saying the stored messages changed, and one carrying the
                // count, e.g. 3 for three new messages.
                bus.post(new MessagesDataChanged());
                bus.post(new NewMessagesFromConcierge(task.getResult()));
                return null;
            }
        });
    }

    /**
     * Resolves to the size of the list passed in once saving succeeds, so five messages give 5; a
     * failed save leaves the task faulted and the notify step is skipped.
     */
    private Task<Integer> saveMessagesInDB(final List<Message> messages) {
        return dbInteractor
                .convertAndSaveMessages(messages)
                .onSuccess(new Continuation<Void, Integer>() {
                    @Override
                    public Integer then(Task<Void> task) throws Exception {
                        return messages.size();
                    }
                });
    }
}
