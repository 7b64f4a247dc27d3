package pt.beware.wdaa.concierge.Pojos;

import android.support.annotation.NonNull;

import com.renleren.common.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the newer/older messages calls: the messages and the state of the concierge service.
 */
public class MessageData {
    private List<Message> messages;
    private ConciergeState conciergeServiceState;

    /** Never null; empty when the answer has none. */
    @NonNull
    public List<Message> getMessages() {
        if (messages == null) messages = new ArrayList<>();
        return messages;
    }

    /** Never null; a missing state reads as blocked ("Offline", as the chat shows an unknown state). */
    @NonNull
    public ConciergeState getConciergeServiceState() {
        if (conciergeServiceState == null) conciergeServiceState = new ConciergeState(true, "Offline");
        return conciergeServiceState;
    }

    /**
     * Whether the user may write, and the text to show while not. Compared by value, so an
     * unchanged state from the server counts as no change.
     */
    public static class ConciergeState {
        private boolean userInputBlocked = true;
        private String message;

        ConciergeState() {
            // for Gson
        }

        ConciergeState(boolean userInputBlocked, String message) {
            this.userInputBlocked = userInputBlocked;
            this.message = message;
        }

        public boolean isUserInputBlocked() {
            return userInputBlocked;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConciergeState)) return false;
            ConciergeState that = (ConciergeState) o;
            return userInputBlocked == that.userInputBlocked && CodeUtils.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return CodeUtils.hash(userInputBlocked, message);
        }

        @Override
        public String toString() {
            return "ConciergeState{userInputBlocked=" + userInputBlocked + ", message='" + message + "'}";
        }
    }
}
