/*
 * Turns incoming push messages into local notifications. sendNotification reads an optional JSON
 * "action" extra into a NotificationAction, picks a builder by its screen, and each builder
 * returns a Notif carrying the message and the screen to open. Notif.display fills every unset
 * field with a default and passes them all to sendBasicNotification. The defaults for intent,
 * icons and color depend on Registry.isB2B(). test builds the same kind of Notif from an arbitrary
 * route point and only displays it once that point's first gallery image has loaded in the
 * background.
 */
package pt.beware.wdaa.old_stuff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.GoogleCloudMessagingIntentService;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.UIL;
import com.google.gson.Gson;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.Views.ClariceAgendaDetailActivity;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.collections.CollectionDetailActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Views.ConciergeActivity;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.services.Configuration;

public class GcmIntentService extends GoogleCloudMessagingIntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void sendNotification(String msg, Bundle extras) {
        // A null Notif means nothing is shown; conciergeNotif returns null when the concierge
        // screen is already open.
        Notif notif = getNotif(msg, extras);
        if (notif != null) notif.display();
    }

    @Nullable
    private Notif getNotif(String msg, Bundle extras) {
        // The extra holds JSON such as {"screen":"Event","contentId":12}, which ends in
        // eventNotif(msg, 12); a missing or blank extra goes straight to defaultNotif.
        String action = extras.getString("action");

        if (StringUtils.isNotBlank(action)) {
            Gson gson = new Gson();
            NotificationAction notificationAction = gson.fromJson(action, NotificationAction.class);

            // A null screen becomes "" because switching on a null String throws; any screen with
            // no case also falls through to defaultNotif.
            switch (notificationAction.screen != null ? notificationAction.screen : "") {
                case "Concierge":
                    return conciergeNotif(msg);

                case "Event":
                    return eventNotif(msg, notificationAction.contentId);

                case "Point":
                    return placeNotif(msg, notificationAction.contentId);

                case "Collection":
                    return collectionNotif(msg, notificationAction.contentId);
            }
        }

        return defaultNotif(msg);
    }
    /**
     * Gson fills these fields from the JSON keys of the same names.
     */
    static class NotificationAction {
        Integer contentId;
        String screen;
    }

    /**
     * Only the "Concierge" screen yields an intent; every other screen, a null screen or a null
     * action returns null.
     */
    static Intent getIntent(Context context, @Nullable NotificationAction notificationAction) {
        Intent intent = null;
        if (notificationAction != null) {
            switch (notificationAction.screen != null ? notificationAction.screen : "") {
                case "Concierge":
                    intent = new Intent(context, ConciergeActivity.class);
            }
        }
        return intent;
    }

    public static void test(Context context) {
        // If there are no route points, nothing is shown.
        final RoutePoint routePoint = ListUtils.any(RouteCore.getRoutePoints());
        if (routePoint != null) {

            final Notif notif = new Notif(context, routePoint.getDescription());
            notif.intent = Router.getPlaceDetailIntent(context).point(routePoint).build();

            // The Notif is displayed only once the bitmap task succeeds, so a failed load shows
            // nothing.
            loadFirstGalleryIcon(routePoint).onSuccess(new Continuation<Bitmap, Void>() {
                @Override
                public Void then(Task<Bitmap> task) throws Exception {
                    notif.bitmap = ImageUtils.cropSquare(task.getResult());
                    notif.display();
                    return null;
                }
            });
        }
    }

    /**
     * Always returns a task, never null: a 64 dp square icon from the local gallery file if it
     * exists, otherwise from the URL built by getString, otherwise a task whose result is null.
     */
    public static Task<Bitmap> loadFirstGalleryIcon(final RoutePoint routePoint) {
        final File file = routePoint.getFirstGallery();

        Task<Bitmap> task = null;

        if (file != null) {
            final int px = ImageUtils.dp2px(64);
            if (file.exists()) {
                task = Task.callInBackground(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() throws Exception {
                        return UIL.getIcon(UIL.getUri(file), px, px);
                    }
                });
            } else {
                final String url = getString(routePoint);
                if (url != null) {
                    task = Task.callInBackground(new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() throws Exception {
                            return UIL.getIcon(url, px, px);
                        }
                    });
                }
            }
        }
        // Falls back to an already-completed null result so callers can always chain on the task.
        if (task == null) {
            task = Task.forResult(null);
        }
        return task;
    }

    @Nullable
    public static String getString(RoutePoint routePoint) {
        // Uses the first route valid for the language. A base URL ending in /media and a gallery
        // string img/a.jpg give .../media/img/a.jpg; with no such route the result is null.
        Route route = ListUtils.first(RouteCore.getValidRoutesForLanguage());
        return route != null ?
               Uri.withAppendedPath(Uri.parse(route.getBaseMultimediaUrl()), routePoint.getFirstGalleryString())
                  .toString() :
               null;
    }

    public Notif defaultNotif(String msg) {
        return new Notif(this, msg);
    }

    /**
     * When the concierge screen is active it is refreshed in place and null is returned, so no
     * system notification appears.
     */
    public Notif conciergeNotif(String msg) {
        if (ConciergeActivity.isActive()) {
            ConciergeActivity.updateActiveInstance();
            return null;
        } else {
            Notif notif = new Notif(this, msg);
            notif.intent = new Intent(this, ConciergeActivity.class);
            return notif;
        }
    }

    /**
     * Tapping opens the agenda detail for eventId.
     */
    public Notif eventNotif(String msg, int eventId) {
        Notif notif = new Notif(this, msg);
        notif.intent = ClariceAgendaDetailActivity.getIntent(this, eventId);
        return notif;
    }

    /**
     * Tapping opens the place detail for placeId.
     */
    public Notif placeNotif(String msg, int placeId) {
        Notif notif = new Notif(this, msg);
        notif.intent = Router.getPlaceDetailIntent(this).pointId(placeId).build();
        return notif;
    }

    public Notif collectionNotif(String msg, int contentId) {
        Notif notif = new Notif(this, msg);
        notif.intent = CollectionDetailActivity.getIntent(this, contentId);
        return notif;

    }

    /**
     * Holds the notification fields. A null or 0 value means unset and is filled by setDefaults.
     * The enclosing service sets intent and bitmap directly.
     */
    public static class Notif {
        private Context context;
        private String message;
        private Intent intent;
        private int smallIcon;
        private int color;
        private Bitmap bitmap;
        private String title;

        public Notif(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @NonNull
        public String defaultTitle() {
            return context.getString(R.string.app_name);
        }

        Intent defaultIntent(Context context) {
            Class<? extends Activity> c = Registry.isB2B() ? B2BHomeActivity.class : HomeActivity.class;
            return new Intent(context, c);
        }

        Bitmap defaultBitmap() {
            return BitmapFactory.decodeResource(context.getResources(),
                    Registry.isB2B() ? R.mipmap.launcher_icon : R.drawable.concierge_icon_notification);
        }

        int defaultSmallIcon() {
            return Registry.isB2B() ? R.mipmap.launcher_icon : R.drawable.clarice_simple;
        }

        /**
         * In B2B mode the default is 0, which is also the unset marker, so the color stays 0.
         */
        private int defaultColor() {
            return Registry.isB2B() ? 0 : Configuration.getMainColor();
        }

        /**
         * Only fills fields that are still unset, so values set by the builders are kept.
         */
        public void setDefaults() {
            if (intent == null) intent = defaultIntent(context);
            if (color == 0) color = defaultColor();
            if (smallIcon == 0) smallIcon = defaultSmallIcon();
            if (bitmap == null) bitmap = defaultBitmap();
            if (title == null) title = defaultTitle();
        }

        void display() {
            // setDefaults must run first so that no null title, intent or bitmap reaches
            // sendBasicNotification.
            setDefaults();
            GcmIntentService.sendBasicNotification(context, message, intent, title, smallIcon, color, bitmap);
        }

    }
}
