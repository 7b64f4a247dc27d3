/*
 * Event objects for sync progress, each carrying a State and an optional payload, posted on the
 * default EventBus and handled by SyncDelegate. A static counter tracks outstanding sync work,
 * with callers pairing syncIncrement and syncDecrement. The counter posts a sticky BEGIN when it
 * leaves zero, a sticky END when it returns to zero, and COUNTER_CHANGED otherwise. The static
 * post helpers fix which payload type goes with each state.
 */
package pt.beware.common;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class for passing sync messages through the EventBus.
 */
public class SyncState {
    private static final String TAG = CodeUtils.getTag(SyncState.class);
    private static final String TAG2 = TAG + "/counter";
    /**
     * Counts sync tasks in progress, shared by every caller in the process.
     */
    static AtomicInteger atomicCounter = new AtomicInteger();
    public final State state;
    /**
     * The payload type depends on the state: a Route, Roadbook, Integer or String, or null.
     */
    public final Object something;

    /**
     * From 0, an increment gives old 0 and new 1, so a sticky BEGIN is posted. Going 1 to 2 posts
     * COUNTER_CHANGED with 2, and going 1 to 0 posts a sticky END. Decrementing from 0 logs a
     * warning and posts COUNTER_CHANGED with -1.
     */
    private static void changeCounter(int by, @Nullable String logValue) {
        if (atomicCounter.get() == 0 && by < 0)
            Log.w(TAG, "DECREMENTING COUNTER TO BELOW ZERO. FIX YOUR CALLS!");
        int newvalue = atomicCounter.addAndGet(by);
        int oldvalue = newvalue - by;
        Log.i(TAG, String.format(" -> counter %d > %d %s %s", oldvalue, atomicCounter.get(), by > 0 ? "+" : "-", logValue == null ? "" : logValue));
        // BEGIN and END are sticky, so a delegate registering later still learns whether a sync is
        // running; COUNTER_CHANGED is not kept.
        if (newvalue == 0) EventBus.getDefault().postSticky(new SyncState(State.END));
        else if (oldvalue == 0 && by > 0) EventBus.getDefault().postSticky(new SyncState(State.BEGIN));
        else EventBus.getDefault().post(new SyncState(State.COUNTER_CHANGED, newvalue));
    }

    /**
     * Posts no event, so the last sticky BEGIN or END stays as it was.
     */
    public static void resetCounter() {atomicCounter.set(0);}

    public enum State {
        BEGIN,
        FETCHING_LIST,
        LIST_FETCHED,
        FETCHING_ROUTE,
        ROUTE_FETCHED,
        FETCHING_ROADBOOK,
        ROADBOOK_FETCHED,
        FILE_DOWNLOAD_START_WITH_COUNT,
        FILE_DOWNLOAD_WITH_QUEUE,
        FILE_DOWNLOAD_END,
        FILE_DOWNLOAD_CANCELED,
        FILE_DOWNLOAD_ERROR,
        END,
        ERROR,
        HAS_UPDATE,
        ROUTE_DATA,
        COUNTER_CHANGED
    }

    @Override
    public String toString() {
        // A ROUTE_DATA event for route 12 prints as "ROUTE_DATA - 12".
        return state.toString() + (something != null ? " - " + something.toString() : "");
    }

    public SyncState(State state) {
        this.state = state;
        this.something = null;
    }

    /**
     * Private, so events with a payload come only from the static helpers below.
     */
    private SyncState(State state, Object something) {
        this.state = state;
        this.something = something;
    }

    /* PUBLIC */

    public static void post(State s, Object n) {
        // This helper accepts any state with any payload, so the caller must pass the type that
        // SyncDelegate casts to for that state.
        EventBus.getDefault().post(new SyncState(s, n));
    }

    public static void postStickyHasUpdate() {
        // Sticky, so it is kept for subscribers that register later.
        EventBus.getDefault().postSticky(new SyncState(State.HAS_UPDATE));
    }

    public static void postFileDownloadsStart(Integer count) {
        EventBus.getDefault().post(new SyncState(State.FILE_DOWNLOAD_START_WITH_COUNT, count));
    }

    public static void postFileDownloadQueue(Integer queue) {
        EventBus.getDefault().post(new SyncState(State.FILE_DOWNLOAD_WITH_QUEUE, queue));
    }

    public static void postFileDownloadsEnd() {
        EventBus.getDefault().post(new SyncState(State.FILE_DOWNLOAD_END));
    }

    public static void postFileDownloadFailed(String file) {
        EventBus.getDefault().post(new SyncState(State.FILE_DOWNLOAD_ERROR, file));
    }

    public static void postError(String message) {
        EventBus.getDefault().post(new SyncState(State.ERROR, message));
    }

    public static void postRouteData(int id) {
        EventBus.getDefault().post(new SyncState(State.ROUTE_DATA, id));
    }


    /**
     * Increments the sync counter.
     * @param reason description logged with the change
     */
    public static void syncIncrement(String reason) {
        // Each increment needs a matching syncDecrement, or END is never posted.
        changeCounter(+1, reason);
    }

    /**
     * Decrements the sync counter.
     * @param reason description logged with the change
     */
    public static void syncDecrement(String reason) {
        changeCounter(-1, reason);
    }
}
