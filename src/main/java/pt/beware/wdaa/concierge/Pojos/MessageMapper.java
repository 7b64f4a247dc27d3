package pt.beware.wdaa.concierge.Pojos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.CMessageBuilder;
import pt.beware.wdaa.concierge.Utils.Constants;

/**
 * Converts between the stored messages and the server/adapter ones. Both results are new
 * mutable lists in the order given.
 */
public class MessageMapper {

    public static List<Message> fromCMessage(List<CMessage> cMessages) {
        List<Message> messages = new ArrayList<>(cMessages.size());
        for (CMessage cm : cMessages) {
            messages.add(Message.builder()
                    .message(cm.getMessage())
                    .messageState(cm.getMessageState())
                    .messageUserName(cm.getMessageUserName())
                    .deviceIdentifier(cm.getDeviceIdentifier())
                    .entityId(cm.getEntityId())
                    .isFromUser(cm.isFromUser())
                    .date(new Date(cm.getMessageDate()))
                    .isPending(cm.isPending())
                    .hasClarice(cm.hasClarice())
                    .build());
        }
        return messages;
    }

    /**
     * A message read from the server has only its text date (UTC), which is parsed here; one whose
     * date does not parse fails the whole conversion.
     */
    public static List<CMessage> fromMessage(List<Message> messages) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);
        // The same zone as every other concierge date format, so dates read here match theirs.
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));

        List<CMessage> cMessages = new ArrayList<>(messages.size());
        for (Message m : messages) {
            long date = m.getDate() != null ? m.getDate().getTime() : df.parse(m.getMessageDate()).getTime();
            cMessages.add(new CMessageBuilder()
                    .setMessage(m.getMessage())
                    .setMessageUserName(m.getMessageUserName())
                    .setIsFromUser(m.isFromUser())
                    .hasClarice(m.hasClarice())
                    .setEntityId(m.getEntityId())
                    .setMessageDate(date)
                    .setMessageState(m.getMessageState())
                    .setDeviceIdentifier(m.getDeviceIdentifier())
                    .setIsPending(m.isPending())
                    .build());
        }
        return cMessages;
    }
}
