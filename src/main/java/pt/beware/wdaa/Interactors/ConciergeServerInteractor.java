/*
 * Declares the concierge chat's server calls as Bolts Tasks: fetching messages newer or older than
 * a date, sending a text or a request, and registering the user.
 */
package pt.beware.wdaa.Interactors;

import bolts.Task;

import java.util.Date;

import pt.beware.wdaa.common.Requests.SendRequest;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;

public interface ConciergeServerInteractor {
    Task<MessageData> getNewMessagesFromServer(Date lastMessageDate);

    Task<MessageData> getOlderMessagesFromServer(Date lastMessageDate);

    Task<Message> sendMessage(String message);

    Task<SendRequest> sendRequest(SendRequest request);

    Task<RegisterRes> registerUser();
}
