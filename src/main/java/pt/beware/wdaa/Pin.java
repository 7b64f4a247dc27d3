/*
 * Lets the user switch the app to another application ID, either by typing a numeric pin into a
 * dialog or by choosing a fixed default. A pin is sent to the API and resolved asynchronously to
 * an ID. Both paths end in changeEntityWithAppId, which stores the ID and then restarts the app at
 * the splash screen in a fresh task. The restart is posted to the main looper because the pin path
 * reaches it from a task continuation whose thread is not fixed.
 */
package pt.beware.wdaa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.services.API;

public class Pin {
    private static final String TAG = CodeUtils.getTag(Pin.class);

    public static void showPinDialog(final Context context) {
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final EditText changePin = new EditText(context);
        changePin.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Posted so it runs once the field is attached. The field takes focus and then gets a
        // synthetic down/up touch at (0,0), the same events a real tap would deliver.
        changePin.post(new Runnable() {
            @Override
            public void run() {
                changePin.requestFocus();
                changePin.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                changePin.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        });
        // The field is 200dp wide and centred inside the full-size frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ImageUtils.dp2px(200), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        changePin.setLayoutParams(params);
        container.addView(changePin);

        // Create a new AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter Pin");

        // Add the EditText view to the AlertDialog
        builder.setView(container);

        // Add OK and Default buttons
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pin = changePin.getText().toString();
                Log.d(TAG, "New pin entered");
                // Input that is not all digits is ignored, and the dialog simply closes.
                if (StringUtils.isNumeric(pin)) {
                    changeEntityWithPin(pin, context);
                }
            }
        });

        builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Skips the pin lookup and applies a fixed ID directly.
                changeEntityWithAppId(1115, context);
            }
        });

        // Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void changeEntityWithPin(String pin, final Context context) {
        // Bolts runs an onSuccess continuation only when the lookup task succeeds. A failed or
        // cancelled request leaves the current entity unchanged.
        API.getPin(pin).onSuccess(new Continuation<API.ServerResponse, Object>() {
            @Override
            public Object then(Task<API.ServerResponse>  task) throws Exception {
                int applicationId = task.getResult().getApplicationId();
                changeEntityWithAppId(applicationId, context);
                return null;
            }
        });
    }

    public static void changeEntityWithAppId(int applicationId, final Context context) {
            Log.d(TAG, "Got new ID: " + applicationId);
            // A SQLException is logged and swallowed, so the splash screen still opens even when
            // storing the new ID failed.
            try {
                BaseApp.clearAndSetNewPin(applicationId);
            } catch (SQLException e) {
                Log.w(TAG, e);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Open splash screen");
                    Intent intent = new Intent(context, SplashScreen.class);
                    // NEW_TASK allows starting from a non-Activity context. Combined with
                    // CLEAR_TASK, it finishes the existing task's activities, so the app restarts
                    // from the splash screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            });

        }
    }
