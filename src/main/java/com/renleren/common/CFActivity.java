package com.renleren.common;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.widgets.LoadingDialog;

import java.lang.ref.WeakReference;

/**
 * Activity base: a TAG per class, the latest resumed activity (for its loading dialog) and an
 * ActivityStateListener that tells listeners about start and stop.
 */
public class CFActivity extends FragmentActivity {

    protected final String TAG = CodeUtils.getTag(getClass());

    private static WeakReference<CFActivity> latestActivity = new WeakReference<>(null);

    private final ActivityStateListener activityStateListener = new ActivityStateListener();
    private LoadingDialog loadingDialog;

    /**
     * The loading dialog of the activity resumed last, or null when there is none or it is
     * finishing.
     */
    public static @Nullable LoadingDialog getDialogOnLatestActivity() {
        CFActivity activity = latestActivity.get();
        if (activity == null || activity.isFinishing()) return null;
        return activity.getLoadingDialog();
    }

    public LoadingDialog getLoadingDialog() {
        if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
        return loadingDialog;
    }

    public ActivityStateListener getActivityStateListener() {
        return activityStateListener;
    }

    /** An event that is never posted. */
    public static final class NoEvent {
        private NoEvent() {
        }
    }

    /**
     * EventBus 2.x refuses to register a subscriber without a public onEvent method; subclasses
     * register themselves (some for chosen event types only), so the base gives them one, for an
     * event that is never posted, rather than one that would receive every event.
     */
    public void onEvent(NoEvent event) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStateListener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        latestActivity = new WeakReference<>(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityStateListener.onStop(isFinishing());
    }

    @Override
    protected void onDestroy() {
        if (latestActivity.get() == this) latestActivity = new WeakReference<>(null);
        super.onDestroy();
    }
}
