package pt.beware.RouteCore.UI;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.widget.Toast;

import pt.beware.RouteCore.SyncDelegate;
import pt.beware.common.Localization;
import pt.beware.common.SyncState;
import pt.beware.wdaa.concierge.DummyLifecycleHandler;

/**
 * Shows the progress of the content sync on an activity, as short messages.
 */
public final class SyncUI {

    /** Translation keys, handed over by the app. */
    public static String UPDATING_CONTENTS, UPDATE_NOT_COMPLETED, DOWNLOADING_PICTURES, UPDATE_COMPLETED, DOWNLOADS_CANCELED;

    private SyncUI() {
    }

    /** The delegate lives until the activity is destroyed. */
    public static ActivitySyncDelegate syncDelegateForActivity(Activity activity) {
        return new ActivitySyncDelegate(activity);
    }

    public static class ActivitySyncDelegate extends SyncDelegate {
        private final Activity activity;
        @Nullable private Runnable onCompletion;
        private boolean registered;

        ActivitySyncDelegate(final Activity activity) {
            // Registered last: a sticky state is delivered during registration.
            super(false);
            this.activity = activity;
            activity.getApplication().registerActivityLifecycleCallbacks(new DummyLifecycleHandler() {
                @Override public void onActivityDestroyed(Activity a) {
                    if (a == activity) {
                        destroy();
                        a.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
            register();
            registered = true;
        }

        /** Runs on the main thread each time a sync ends. */
        public ActivitySyncDelegate setOnCompletion(@Nullable Runnable onCompletion) {
            this.onCompletion = onCompletion;
            return this;
        }

        /**
         * EventBus 2 only finds public handlers. Of the state replayed at registration only a
         * running sync is shown: an END from an earlier sync is not this screen's.
         */
        @Override
        public void onEventMainThread(SyncState sync) {
            if (registered || sync.state == SyncState.State.BEGIN) super.onEventMainThread(sync);
        }

        @Override public void begin() {
            show(UPDATING_CONTENTS, "Updating contents");
        }

        @Override public void end() {
            show(UPDATE_COMPLETED, "Update completed");
            if (onCompletion != null) onCompletion.run();
        }

        @Override public void error(String message) {
            show(UPDATE_NOT_COMPLETED, "Update not completed");
        }

        @Override public void totalDownloadCount(Integer total) {
            if (total != null && total > 0) show(DOWNLOADING_PICTURES, "Downloading pictures");
        }

        @Override public void downloadsCanceled() {
            show(DOWNLOADS_CANCELED, "Downloads canceled");
        }

        private void show(@Nullable String key, String fallback) {
            if (activity.isFinishing()) return;
            String text = key == null ? fallback : Localization.tf(key, fallback);
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }
}
