/*
 * ORMLite entity for the cmessage table: each annotated field is a column, and BaseDaoEnabled lets
 * a row be created or updated through its own DAO. Instances are filled either by ORMLite through
 * the package-private no-argument constructor or by CMessageBuilder in the same package, because
 * the only public setters are for the date and the pending flag.
 */
package pt.beware.wdaa.concierge.DB;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import pt.beware.wdaa.concierge.Utils.Utils;

/**
 * A chat message as stored on the device. messageDate is in milliseconds; id is assigned by the
 * database on create.
 */
@DatabaseTable(tableName = "cmessage")
public class CMessage extends BaseDaoEnabled {
    /**
     * Integer rather than int so it stays null until the database generates it; toString prints
     * null for an unsaved message.
     */
    @DatabaseField(generatedId = true) Integer id;
    @DatabaseField int entityId;
    @DatabaseField long messageDate;
    @DatabaseField String message;
    @DatabaseField String messageUserName;
    @DatabaseField boolean isFromUser;
    @DatabaseField boolean hasClarice;
    @DatabaseField int messageState;
    @DatabaseField String deviceIdentifier;
    @DatabaseField boolean isPending;

    CMessage() {
        // for ORMLite
    }

    public Integer getId() {
        return id;
    }

    public int getEntityId() {
        return entityId;
    }

    public long getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(long messageDate) {
        this.messageDate = messageDate;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageUserName() {
        return messageUserName;
    }

    public boolean isFromUser() {
        return isFromUser;
    }

    /**
     * Plain negation of isFromUser, so every message counts as coming from exactly one of the two
     * sides.
     */
    public boolean isFromServer() {
        return !isFromUser;
    }

    public boolean hasClarice() {
        return hasClarice;
    }

    public int getMessageState() {
        return messageState;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    /** The date in the server's format (UTC). */
    public String getDateAsString() {
        return Utils.getDateAsString(new Date(messageDate));
    }

    /**
     * Short log form: it drops the entity, user name, state, Clarice flag and device, and prints
     * the date through getDateAsString instead of raw milliseconds.
     */
    public String toStringMin() {
        return "CMessage{id=" + id + ", date=" + getDateAsString() + ", fromUser=" + isFromUser
                + ", pending=" + isPending + ", message='" + message + "'}";
    }

    @Override
    public String toString() {
        return "CMessage{" +
               "id=" + id +
               ", entityId=" + entityId +
               ", messageDate=" + messageDate +
               ", message='" + message + '\'' +
               ", messageUserName='" + messageUserName + '\'' +
               ", isFromUser=" + isFromUser +
               ", hasClarice=" + hasClarice +
               ", messageState=" + messageState +
               ", deviceIdentifier='" + deviceIdentifier + '\'' +
               ", isPending=" + isPending +
               '}';
    }
}
