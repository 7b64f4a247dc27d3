package pt.beware.wdaa.Interactors;

import bolts.Task;

import java.util.Date;
import java.util.List;

import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.Register;
import pt.beware.wdaa.concierge.Pojos.Message;

public interface ConciergeDbInteractor {
    /**
     * Get a list of messages with defined limit
     */
    Task<List<CMessage>> getMessages(int entityId, long limit);

    /**
     * Get a list of messages using a limit and a maximum starting date
     */
    Task<List<CMessage>> getMessages(int entityId, long limit, long lastMessageDate);

    /**
     * Get last message saved in db
     */
    Task<CMessage> getLastMessage();

    /**
     * Saves a message in DB and returns its id
     */
    Task<Integer> saveMessage(CMessage cMessage);

    /**
     * helper to save many messages in one transaction
     */
    Task<Void> saveMessages(List<CMessage> cMessages);

    /**
     *  When we send a message, we save them in the database, and then update it
     */
    Task<Void> updateMessage(int messageId, Message message);

    /**
     * Remove all messages from db
     */
    Task<Void> cleanAllMessages();

    /**
     * Check if the user is already registered in our database
     */
    Task<Boolean> isRegistered(int entityId);

    /**
     * True when no message is stored for the given entity.
     */
    Task<Boolean> isEmpty(int entityId);

    /**
     * Stores the registration for an entity; saving again with the same id updates the row instead
     * of adding another.
     */
    Task<Void> saveRegister(int entityId, String username, String password, int conciergeId);

    Task<Register> getRegister(int entityId);

    /**
     * Date of the newest stored message, or the current time when none is stored.
     */
    Task<Date> getLastMessageDate();

    /**
     * Maps server messages to rows, moving any dated before the newest stored message to just
     * after it, then saves them together.
     */
    Task<Void> convertAndSaveMessages(List<Message> remoteMessages);
}
