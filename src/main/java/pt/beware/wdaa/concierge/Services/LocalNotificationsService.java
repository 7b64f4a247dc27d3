/*
 * Shows one local notification about a point chosen at random from the local database, and tapping
 * it opens that point's detail screen. getPoint picks the point, and onHandleIntent builds the
 * title, a body of at most 80 characters and the tap intent. With no stored points, nothing is
 * shown.
 */
package pt.beware.wdaa.concierge.Services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.renleren.common.utils.Log;

import java.util.List;
import java.util.Random;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.services.AppDatabaseHelper;

/**
 * A Service that shows a local notification about a random point
 */
public class LocalNotificationsService extends IntentService {

    public static final String TAG = "LocalNotificationsService";
    /**
     * Every notification uses this same id, so a new one replaces the one still on screen instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID = 1001;

    public LocalNotificationsService() {
        super("LocalNotificationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Init local notifications service");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        Point point = this.getPoint();

        if (point != null) {
            String title = "Hi it's Clarice, check this out " + point.getName();
            String body;

            // Longer descriptions are cut to their first 80 characters, e.g. a 120-character text
            // keeps characters 0 to 79.
            if (point.getDescription().length() > 80) {
                body = point.getDescription().substring(0, 80);
            } else {
                body = point.getDescription();
            }

            Log.d(TAG, "Point id: " + point.getId());
            Intent placeIntent = Router.getPlaceDetailIntent(this)
                    .point(point)
                    .build();

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent each time and
            // replaces its extras, so a tap opens the point from the latest run.
            PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, placeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            mBuilder.setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher_icon))
                    .setSmallIcon(R.mipmap.launcher_icon);
            
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(getApplicationContext());
            managerCompat.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    @Nullable
    private Point getPoint() {
        List<Point> points = AppDatabaseHelper.getPointRuntimeDao().queryForAll();

        Log.d(TAG, "Points size: " + points.size());

        // Needed because Random.nextInt throws on a bound of zero.
        if (points.isEmpty()) {
            return null;
        }

        Random random = new Random();

        // Gives an index from 0 to size minus one, e.g. 0 to 4 for five points, each equally
        // likely.
        int index = random.nextInt(points.size());

        return points.get(index);
    }
}
