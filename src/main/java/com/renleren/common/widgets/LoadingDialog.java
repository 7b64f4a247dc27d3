package com.renleren.common.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renleren.common.R;

/**
 * The activity's small modal box: a progress indicator with a message. An error replaces the
 * indicator with the message for a moment, then the box closes by itself.
 */
public class LoadingDialog extends Dialog {
    static final long ERROR_DISPLAY_MS = 2500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView messageView;
    private final View progressView;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cf_loading_dialog);
        messageView = (TextView) findViewById(R.id.loading_message);
        progressView = getWindow().getDecorView().findViewWithTag("progress");
    }

    /**
     * Shows the message as an error and closes after a moment; the callback then runs. Safe to call
     * from any thread. Nothing is shown when the activity is finishing, and the callback is dropped.
     */
    public void showAndDismissError(final String msg, @Nullable final Runnable callback) {
        handler.post(new Runnable() {
            @Override public void run() {
                Context context = getContext();
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;

                messageView.setText(msg);
                if (progressView != null) progressView.setVisibility(View.GONE);
                setOnDismissListener(new OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        setOnDismissListener(null);
                        if (callback != null) callback.run();
                    }
                });
                show();
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (isShowing()) dismiss();
                    }
                }, ERROR_DISPLAY_MS);
            }
        });
    }
}
