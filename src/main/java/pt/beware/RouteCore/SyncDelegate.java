/*
 * Base class for objects that react to sync progress. By default it registers on the default
 * EventBus for sticky SyncState events, and onEventMainThread turns each state into a call to one
 * empty hook, which subclasses override. The payload in sync.something is cast to the type each
 * hook expects, so posters must send a Route, Roadbook, Integer or String to match the state. Call
 * destroy when finished so the bus stops delivering to the object.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;

import de.greenrobot.event.EventBus;

import pt.beware.common.SyncState;

/**
 * Subscribes to SyncState events posted on the EventBus.
 */
public abstract class SyncDelegate {

    protected static final String TAG = CodeUtils.getTag(SyncDelegate.class);

    public SyncDelegate() {
        this(true);
    }

    /**
     * Registration may deliver a sticky event to the hooks at once, before a subclass has set its
     * fields. Passing false and calling register() later avoids that.
     */
    public SyncDelegate(boolean automaticallyRegister) {
        if (automaticallyRegister) register();
    }

    protected void register() {
        // Besides later posts, the most recent sticky SyncState, such as BEGIN, END or HAS_UPDATE,
        // is delivered at registration.
        EventBus.getDefault().registerSticky(this, SyncState.class);
    }

    public void destroy() {
        // Without this call the bus keeps the object registered and goes on delivering events to
        // it.
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(SyncState sync) {
        switch (sync.state) {
            case BEGIN:
                begin();
                break;
            case FETCHING_LIST:
                fetchingList();
                break;
            case LIST_FETCHED:
                listFetched();
                break;
            case FETCHING_ROUTE:
                // The cast fails unless the FETCHING_ROUTE poster passed a Route.
                fetchingRoute((Route) sync.something);
                break;
            case ROUTE_FETCHED:
                routeFetched((Route) sync.something);
                break;
            case FETCHING_ROADBOOK:
                fetchingRoadbook((Roadbook) sync.something);
                break;
            case ROADBOOK_FETCHED:
                roadbookFetched((Roadbook) sync.something);
                break;
            case FILE_DOWNLOAD_START_WITH_COUNT:
                totalDownloadCount((Integer) sync.something);
                break;
            case FILE_DOWNLOAD_WITH_QUEUE:
                // The Integer payload is unboxed into the int parameter, so a null payload here
                // would throw.
                runningDownloads((Integer) sync.something);
                break;
            case FILE_DOWNLOAD_END:
                downloadsFinished();
                break;
            case FILE_DOWNLOAD_CANCELED:
                downloadsCanceled();
                break;
            case FILE_DOWNLOAD_ERROR:
                downloadFailed((String) sync.something);
                break;
            case END:
                end();
                break;
            case ERROR:
                error((String) sync.something);
                break;
            case ROUTE_DATA:
                routeData((Integer) sync.something);
                break;
            case COUNTER_CHANGED:
                counterChanged((Integer) sync.something);
                break;
        }
    }

    public void begin() {
    }

    public void end() {
    }

    public void fetchingList() {
    }

    public void listFetched() {
    }

    public void fetchingRoute(Route r) {
    }

    public void routeFetched(Route r) {
    }

    public void fetchingRoadbook(Roadbook r) {
    }

    public void roadbookFetched(Roadbook r) {
    }

    public void totalDownloadCount(Integer total) {
    }

    public void runningDownloads(int queue) {
    }

    public void downloadsFinished() {
    }

    public void downloadFailed(String file) {
    }

    public void downloadsCanceled() {
    }

    public void error(String message) {
    }

    public void routeData(Integer routeID) {
    }

    public void counterChanged(Integer counterValue) {
    }
}
