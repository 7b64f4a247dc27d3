package pt.beware.wdaa.concierge.Pojos;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import pt.beware.wdaa.concierge.Utils.Utils;

@Getter
public class Message {

    private int id;
    private String message;
    private int messageState;
    private int messageUserId;
    private String messageUserName;
    private int messageType;
    private int messagingUserState;
    private String deviceIdentifier;
    private int entityId;
    private boolean isFromUser;
    /**
     * transient keeps date and isPending out of any serialization that honours the keyword.
     * messageDate carries the date as text instead.
     */
    private transient Date date;
    private String messageDate;
    private transient boolean isPending;
    @Setter @Accessors(fluent = true)
    private boolean hasClarice;

    /**
     * Constructs a message with the specified values.
     * @param id The id of the message
     * @param message The message text
     * @param messageState The message state
     * @param messageUserId The message user id
     * @param messageUserName The message user name
     * @param messageType The message type
     * @param messagingUserState The messaging user state
     * @param deviceIdentifier The device identifier
     * @param entityId The entity id
     * @param isFromUser Whether the message was a user or clarice one
     * @param date The date of the message
     * @param isPending Whether the message is pending or not
     * @param hasClarice Whether the message has Clarice
     */
    @Builder
    public Message(int id,
                   String message,
                   int messageState,
                   int messageUserId,
                   String messageUserName,
                   int messageType,
                   int messagingUserState,
                   String deviceIdentifier,
                   int entityId,
                   boolean isFromUser,
                   Date date,
                   boolean isPending,
                   boolean hasClarice) {
        this.id = id;
        this.message = message;
        this.messageState = messageState;
        this.messageUserId = messageUserId;
        this.messageUserName = messageUserName;
        this.messageType = messageType;
        this.messagingUserState = messagingUserState;
        this.deviceIdentifier = deviceIdentifier;
        this.entityId = entityId;
        this.isFromUser = isFromUser;
        this.date = date;
        // Set only here and date has no setter, so messageDate always matches the date given at
        // construction.
        this.messageDate = Utils.getDateAsString(date);
        this.isPending = isPending;
        this.hasClarice = hasClarice;
    }
}
