/*
 * Changes the app's location by wiping local state and restarting from the splash screen.
 * changeLocation first checks the server on the UI thread. Each kind of failure gets its own
 * dialog and is then rethrown, so the chain stops. On success, change() either proceeds at once or
 * asks the user to confirm. performChange clears registry keys and the configuration cache, and
 * deleteData clears database tables and stored files in the background. The deletion task, shared
 * through the deleteTask field, gates the app id reset and the restart, so deleteData must run
 * before that field is read.
 */
package pt.beware.wdaa.b2b.Model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.TaskUtils;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Configuration;

public class ChangeLocationInteractorImpl implements ChangeLocationInteractor{

    private static final String TAG = ChangeLocationInteractorImpl.class.getSimpleName();

    /**
     * Set by deleteData() to the background deletion task and replaced on each call. It is null
     * until deleteData() first runs, so performChange() calls deleteData() before chaining on it.
     */
    private Task<Object> deleteTask;

    public boolean isServiceUp(Context context) {
        // Unboxes the Boolean held by the task returned from Utils.isServiceAvailable().
        return (Utils.isServiceAvailable().getResult()).booleanValue();
    }

    public void changeLocation(final Context context) {
        // change() runs only when the check task completes without error or cancellation; the
        // Boolean it carries is not inspected. Errors, including those rethrown after a dialog was
        // shown, skip the onSuccess step and reach TaskUtils.LogErrorContinuation.
        checkServerAccessibleWithUserAlerts(context)
                .onSuccess(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) throws Exception {

                        change(context);
                        return null;
                    }
                }).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * If the service is not accessible show an error message and return the same exception
     */
    public Task<Boolean> checkServerAccessibleWithUserAlerts(final Context context) {
        // The continuation runs on Task.UI_THREAD_EXECUTOR because it may build and show an
        // AlertDialog, which needs the UI thread.
        return Utils.serverAccessible().continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                Exception error = task.getError();

                if (error != null) {

                    // The checks run in order, so the first matching type picks the dialog. A
                    // server-unavailable error comes first, then IOException as lost connectivity,
                    // and anything else gets a generic dialog with the exception message.
                    if (error instanceof NetworkingUtils.ServerUnavailableException) {
                        showServiceNotAvailable(context);
                    } else if (error instanceof IOException) {
                        showNoInternetDialog(context);
                    } else {
                        new AlertDialog.Builder(context).setMessage(error.getMessage()).setTitle("Unknown Error :(")
                                .setCancelable(true)
                                .show();
                    }
                    // Rethrowing after the dialog keeps the returned task faulted, so callers
                    // chaining with onSuccess, such as changeLocation, do not proceed.
                    throw error;
                }

                // Without an error, the antecedent's Boolean is passed through unchanged.
                return task.getResult();
            }

        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Unless the configuration allows changing member, ask for confirmation before proceeding.
     */
    public void change(final Context context) {

        // When the configuration allows changing members, the change starts at once with no dialog
        // and no changeCity statistic.
        if (Configuration.getConfiguration().canChangeMember()) {
            performChange(context);
        } else {

            // There is no negative button. setCancelable(true) lets the user back out, which fires
            // the cancel listener and records changeCity(false).
            new AlertDialog.Builder(context).setTitle("Are you sure you want to change your destination?").setMessage(
                    "We have prepared a selection of the best places and things-to-do based on your destination and trip profile.")
                    .setPositiveButton(Localization.t("Label_wdaa_yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performChange(context);
                            // Recorded after performChange() returns, which happens before the
                            // background deletion finishes.
                            StatisticConstants.Hamburguer.changeCity(true);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            StatisticConstants.Hamburguer.changeCity(false);
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }


    /**
     * Registry keys and the configuration cache are cleared before the app id is reset and the app
     * restarts. deleteData() starts the deletion in the background, and the app id reset and
     * restart run once it has finished.
     */
    private void performChange(final Context context) {

        // Clear the stored selection keys from the registry
        Registry.clean(Constants.SKIP, "has_choose_location", "has_choose_entity", "selected_category",
                "selected_category_events", "has_chose_member", "clarice_welcome", "is_partner", "mobile_app_id",
                "room_number");

        // Delete the db and the sync files
        deleteData();

        // Clear configuration cache
        Configuration.clear();

        // continueWith, not onSuccess, so the id reset and restart run even when deletion failed;
        // that error is only logged. Running on the UI thread lets the activity be started from
        // here.
        deleteTask.continueWith(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {
                if (task.getError() != null) {
                    Log.e(TAG, "Data deletion failed", task.getError());
                }

                // -1 means no original app id is stored, and then the fixed fallback is used. For
                // example, a stored 42 gives 42, while -1 gives 1115.
                int appIdToSet = Registry.getOriginalAppId() != -1 ? Registry.getOriginalAppId() : 1115;

                Log.d(TAG, "App id to set: " + appIdToSet);

                // Set ids of the app in registry
                Registry.get().setAppId(appIdToSet).setMobileAppId(appIdToSet);

                // Set ids of the app in static API instance
                MySightApi2.Get().setAppId(appIdToSet);

                // Restart app
                Intent i = new Intent(context, SplashScreen.class);
                // NEW_TASK with CLEAR_TASK finishes the activities of the existing task, so
                // SplashScreen starts as its only activity. NEW_TASK also allows starting from a
                // context that is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);

                // Set Home as current page
                MenuHam.setSelectedPos(0);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }


    /**
     * Shows an alert to the user explaining that there is no internet and that change location is not available at
     * the moment.
     */
    private void showNoInternetDialog(Context context) {
        // The Close button only dismisses the dialog; nothing is retried.
        new AlertDialog.Builder(context).setTitle("No Internet available").setMessage(
                "No connection available, at the moment is not possible to change your location, please try again later.")

                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Show an alert to the user explaining that the service is not available
     */
    private void showServiceNotAvailable(Context context) {
        new AlertDialog.Builder(context).setTitle("Clarice is not available").setMessage(
                "At the moment Clarice is not available, please try again later.")
                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Delete all sqlLite data and local files
     */
    private void deleteData() {
        // The returned task is kept in deleteTask, so callers can wait for the deletion and see
        // its errors.
        deleteTask = Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Runs on a Bolts background thread. The task's result is null, so only its
                // completion and error matter to performChange().
                final ConnectionSource cs = AppDatabaseHelper.getHelper().getConnectionSource();
                // The table clears run in one ORMLite transaction. An exception from any step,
                // including the directory deletion, rolls the tables back and faults deleteTask,
                // though files already removed stay removed.
                TransactionManager.callInTransaction(cs, new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        TableUtils.clearTable(cs, Route.class);
                        TableUtils.clearTable(cs, Point.class);
                        TableUtils.clearTable(cs, RoutePoint.class);
                        TableUtils.clearTable(cs, Event.class);
                        TableUtils.clearTable(cs, NearByPoint.class);
                        TableUtils.clearTable(cs, Point.RatingPoints.class);
                        TableUtils.clearTable(cs, Configuration.class);
                        // Removes the directory that RouteCore's getFullPath gives for an empty
                        // name, where the synced files are stored.
                        FileUtils.deleteDir(pt.beware.RouteCore.Utils.getFullPath(""));
                        Log.d(TAG, "Data deleted");
                        return null;
                    }
                });
                return null;
            }
        });
    }
}
