/*
 * Fluent setters write straight into one CMessage's package-private fields, and each returns the
 * builder so the calls chain.
 */
package pt.beware.wdaa.concierge.DB;

/**
 * Builds a CMessage to be stored. An id set here is only kept until the database assigns its own
 * on create.
 */
public class CMessageBuilder {
    /**
     * One instance per builder: build returns this same object every time, so setters called after
     * build still change the message already handed out; use a new builder for each message.
     */
    private final CMessage m = new CMessage();

    public CMessageBuilder setId(int id) {
        m.id = id;
        return this;
    }

    public CMessageBuilder setMessage(String message) {
        m.message = message;
        return this;
    }

    public CMessageBuilder setMessageUserName(String messageUserName) {
        m.messageUserName = messageUserName;
        return this;
    }

    public CMessageBuilder setIsFromUser(boolean isFromUser) {
        m.isFromUser = isFromUser;
        return this;
    }

    public CMessageBuilder hasClarice(boolean hasClarice) {
        m.hasClarice = hasClarice;
        return this;
    }

    public CMessageBuilder setEntityId(int entityId) {
        m.entityId = entityId;
        return this;
    }

    public CMessageBuilder setMessageDate(long messageDate) {
        m.messageDate = messageDate;
        return this;
    }

    public CMessageBuilder setMessageState(int messageState) {
        m.messageState = messageState;
        return this;
    }

    public CMessageBuilder setDeviceIdentifier(String deviceIdentifier) {
        m.deviceIdentifier = deviceIdentifier;
        return this;
    }

    public CMessageBuilder setIsPending(boolean isPending) {
        m.isPending = isPending;
        return this;
    }

    /**
     * Does no checks: unset fields keep Java defaults (null strings, zero ids and dates, false
     * flags).
     */
    public CMessage build() {
        return m;
    }
}
