/*
 * Starts a target activity, either from a click or from a direct call, and can finish the
 * launching activity afterwards. There are two constructor families. One holds an Activity and may
 * finish it after starting; the other holds no activity, takes its context from the clicked view,
 * and can carry a Test. Every start goes through go, which checks the Test, picks a context,
 * builds the Intent, starts it and then finishes if asked. The static helpers pass a null view, so
 * they rely on the held activity.
 */
package com.renleren.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Starts an activity, as a click listener or directly. Without an activity of its own it starts
 * from the clicked view's context.
 */
public class OpenNewActivity implements View.OnClickListener {

    @Nullable private final Activity activity;
    private final Class<?> activityClass;
    private final boolean finishCurrent;
    @Nullable private final Test test;

    public OpenNewActivity(Activity activity, Class<?> activityClass) {
        this(activity, activityClass, false);
    }

    public OpenNewActivity(Activity activity, Class<?> activityClass, boolean finishCurrent) {
        this.activity = activity;
        this.activityClass = activityClass;
        this.finishCurrent = finishCurrent;
        this.test = null;
    }

    public OpenNewActivity(Class<?> activityClass) {
        this(activityClass, null);
    }

    public OpenNewActivity(Class<?> activityClass, @Nullable Test test) {
        this.activity = null;
        this.activityClass = activityClass;
        this.finishCurrent = false;
        this.test = test;
    }

    @Override
    public void onClick(View v) {
        go(v);
    }

    /**
     * Starts the activity unless the test says no.
     */
    public void go(@Nullable View view) {
        if (test != null && !test.isValid(view)) return;
        // The held activity wins over the view. With neither, go returns without starting
        // anything, as happens when the class-only constructor is used and go gets a null view.
        Context context = activity != null ? activity : view != null ? view.getContext() : null;
        if (context == null) return;
        Intent intent = new Intent(context, activityClass);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Finishing happens only after startActivity, and only with the activity constructors; the
        // class-only constructors always set finishCurrent to false.
        if (finishCurrent && activity != null) activity.finish();
    }

    public static void start(Activity activity, Class<?> activityClass) {
        new OpenNewActivity(activity, activityClass).go(null);
    }

    public static void finishAndStart(Activity activity, Class<?> activityClass) {
        new OpenNewActivity(activity, activityClass, true).go(null);
    }

    public interface Test {
        boolean isValid(@Nullable View view);
    }
}
