/*
 * Static helpers for views, toasts, null-safe equality and the app's package info; the toast and
 * version helpers read CFApp.getContext, so they need CFApp.onCreate to have run.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.renleren.common.CFApp;

import java.util.Arrays;

public class CodeUtils {

    public static String getTag(Class<?> cls) {
        // The simple name, without package, so nested classes give short tags and anonymous
        // classes an empty one.
        return cls.getSimpleName();
    }

    /**
     * Shows a short toast with the application context; callable from any thread.
     */
    public static void toast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CFApp.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hash(Object... values) {
        // Arrays.hashCode mixes the values with 31; no values gives 1, and a null value counts as
        // 0.
        return Arrays.hashCode(values);
    }

    public static void hideKeyboard(View view) {
        // A null view is ignored, as are null entries in setVisibility.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(visibility);
        }
    }

    /**
     * Runs the runnable once, at the view's next global layout.
     */
    public static <V extends View> void runOnGlobalLayout(final V view, final RunnableWithView<V> runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener before running keeps it to a single call even if the
                // runnable causes another layout.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run(view);
            }
        });
    }

    public interface RunnableWithView<V extends View> {
        void run(V view);
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : null;
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 stands for unknown; CFApp would then store 0 as the last version run.
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo() {
        Context context = CFApp.getContext();
        try {
            // Flags 0 asks for the basic package info, which already holds versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(getTag(CodeUtils.class), e);
            return null;
        }
    }
}
