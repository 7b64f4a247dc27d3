package pt.beware.wdaa.concierge.Utils;

import android.support.annotation.NonNull;

import com.renleren.common.Events.ConciergeStateChangedEvent;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.MessageData;

/**
 * Utils functionalities for the Concierge
 */
public class ConciergeUtils {

    private static final String TAG = CodeUtils.getTag(ConciergeUtils.class);

    /**
     * Save the username in the preferences
     *
     * @param username The username to save
     */
    public static void saveUsername(String username) {
        Registry.get().setConciergeUserName(username);
    }

    /**
     * Save a phone number in the preferences
     *
     * @param phoneNumber The phone number to save
     */
    public static void savePhoneNumber(String phoneNumber) {
        Registry.get().setConciergeUserCode(phoneNumber);
    }

    /**
     * Save the concierge user id and marks him as registered
     *
     * @param id The user id inside Concierge
     */
    public static void saveId(int id) {
        // Only an id above 0 makes isRegistered() return true.
        Registry.get().setConciergeId(id);
    }

    /**
     * Clears the saved user name, user id and user code.
     */
    public static void clearSavedData() {
        // -1 makes isRegistered() false. Each setter returns the Registry, which allows the
        // chaining.
        Registry.get().setConciergeUserName(null)
                .setConciergeId(-1)
                .setConciergeUserCode(null);
    }

    /**
     * Check for a username
     *
     * @return {@code true} if a username exists
     */
    public static boolean hasUsername() {
        // Checks that the key exists, not what value it holds.
        return Registry.hasKey(Constants.CUSERNAME);
    }

    /**
     * @return {@code true} if a phone number exists
     */
    public static boolean hasPhoneNumber() {
        return Registry.hasKey(Constants.CUSERCODE);
    }

    /**
     * @return The phone number as a string
     */
    public static String phoneNumber() {
        return Registry.getConciergeUserCode();
    }

    /**
     * @return The username as a string
     */
    public static String username() {
        return Registry.getConciergeUserName();
    }

    /**
     * @return {@code true} if the user is registered
     */
    public static boolean isRegistered() {
        // An id of 0 or below counts as not registered. clearSavedData() writes -1.
        return Registry.getConciergeId() > 0;
    }

    /**
     * Compares the new state with the stored one. Only when they differ does it store the new
     * state, post a ConciergeStateChangedEvent and return true. Active means user input is not
     * blocked.
     */
    public static boolean checkConciergeStateDiffers(@NonNull MessageData.ConciergeState newState) {
        boolean stateDiffers = false;
        boolean isActive = !newState.isUserInputBlocked();

        MessageData.ConciergeState lastConciergeState = Registry.getConciergeState();

        if (!CodeUtils.equals(lastConciergeState, newState)) {
            Log.d(TAG, "New Concierge state is: " + (isActive ? "ACTIVE" : "OFFLINE"));
            // Stored before the event is posted, so a handler that reads
            // Registry.getConciergeState() sees the new state.
            Registry.get().setConciergeState(newState);

            EventBus.getDefault().post(new ConciergeStateChangedEvent(isActive));

            stateDiffers = true;
        }

        return stateDiffers;
    }
}
