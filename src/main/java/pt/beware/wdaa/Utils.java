/*
 * Static helpers used across the app: building circular icon drawables, merging and de-duplicating
 * map points and favorites read from the route database, caching a weather request builder,
 * registering for push and with the concierge server, resolving and formatting the venue's local
 * time, reading screen and view ids from intent extras, and small elevation and shadow drawing
 * helpers. The only shared mutable state is the weather builder cached per entity id and unit
 * system, and a single time formatter that every caller reaches under the class lock. Time
 * formatting depends on getTimeZone, which tries a stored zone name, then the entity's location or
 * coordinates, and finally a time API whose answer it stores for later calls.
 * continuationToObserver lets Bolts task chains report to Rx observers.
 */
package pt.beware.wdaa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.CFApp;
import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nineoldandroids.animation.ValueAnimator;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.UserPoint;
import pt.beware.common.Localization;
import pt.beware.wdaa.Interactors.TimeInteractor;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.Time;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.ParamsBuilder;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.weather.Meteo;

import rx.Observer;

/**
 * Cannot be instantiated; all members are static, so the fields below are process-wide.
 */
public final class Utils {

    private static final String TAG = CodeUtils.getTag(Utils.class);
    /**
     * DateFormat is not thread-safe and its time zone is changed on each use, so it is created
     * lazily and read or written only inside synchronized (Utils.class); any new use must take the
     * same lock.
     */
    static DateFormat formattedLocalTime = null;

    /**
     * Entity id for which sWeatherBuilder was last built; starts at 0, but the null check on the
     * builder still forces the first build.
     */
    private static int sWeatherBuilderEntityId;
    private static Meteo.Builder sWeatherBuilder;

    private Utils() {

    }

    /**
     * Generates a big icon in a circle from a small icon.
     */
    public static BitmapDrawable iconInCircle(String url) {
        // Uses a default diameter of 40 dp.
        return iconInCircle(url, 40);
    }

    /**
     * Loads the icon synchronously at the pixel size of the square inscribed in the circle, then
     * hands it to the bitmap overload.
     */
    public static BitmapDrawable iconInCircle(String url, int diameterSizeDP) {
        int innerIconSize = ImageUtils.dp2px(sizeForIconInCircle(diameterSizeDP));
        Bitmap icon = UIL.getIcon(url, innerIconSize);
        return iconInCircle(icon, diameterSizeDP);
    }

    /**
     * Draws the bitmap, tinted white, centred on a filled circle in the theme colour; a null
     * bitmap is replaced by a smaller circle in a second theme colour. For 40 dp the inner size is
     * (int) sqrt(38² / 2) = (int) 26.87 = 26 dp.
     */
    @NonNull
    public static BitmapDrawable iconInCircle(@Nullable Bitmap bitmap, int diameterSizeDP) {
        int diameterSizePX = ImageUtils.dp2px(diameterSizeDP);
        int innerIconSize = sizeForIconInCircle(diameterSizeDP);

        Bitmap icon = ImageUtils.getCircleBitmap(diameterSizePX, BaseApp.theme().colorOverWhite());
        if (bitmap == null) {
            bitmap = ImageUtils.getCircleBitmap(ImageUtils.dp2px(innerIconSize), BaseApp.theme().colorOverColorOverWhite());
        }
        icon = ImageUtils.drawOnMiddle(icon, ImageUtils.tintBitmap(bitmap, Color.WHITE));
        return new BitmapDrawable(CFApp.getContext().getResources(), icon);
    }

    /**
     * Loads the image off the calling thread at the inscribed-square size; the continuation runs
     * even after a failed load, and a null result then gets the placeholder circle.
     */
    public static Task<BitmapDrawable> iconInCircleAsync(String url, int diameterSizeDP) {
        int innerIconSize = ImageUtils.dp2px(sizeForIconInCircle(diameterSizeDP));

        return UIL.loadTask(url, 0, innerIconSize, innerIconSize).continueWith(task -> iconInCircle(task.getResult(), diameterSizeDP));
    }

    /** Returns the maximum size for a square inscribed on a circle. */
    public static int sizeForIconInCircle(int diameterSizeDP) { return (int) Math.sqrt(Math.pow((diameterSizeDP-2),2)/2);}

    /**
     * Null or NaN gives an empty string; otherwise the value is truncated before formatting, so
     * 12.9 is shown as 12.
     */
    public static String distanceToText(@Nullable Float distance) {
        return (distance == null || distance.isNaN()) ? "" : UnitUtils.stringForDistance(distance.intValue());
    }

    /**
     * Combines route points with POI and user points, then keeps one point per original id. Points
     * with no original id are dropped, and a later duplicate replaces the stored one only when
     * isBetterThan says so.
     */
    @NonNull
    public static ArrayList<Point> getPoints(){
        Log.d("PLACES", "Get Points");
        // Get all Route and POI Points
        ArrayList<Point> finalList = new ArrayList<>(RouteCore.getRoutePoints());

        UserPoint.Manager.checkDB();
        List<Point> poisOfType = RouteCore.getPoisOfType(Point.PointType.POI, Point.PointType.user);
        finalList.addAll(poisOfType);

        SparseArray<Point> map = new SparseArray<>();
        for (Point p : finalList) {
            Integer id = p.getOriginalId();
            if (id == null) continue;

            Point saved = map.get(id);

            // Example: id 5 seen first on a no_sequence route and then on a sequenced route is
            // replaced by the second; in the opposite order the first is kept.
            if (saved != null && !isBetterThan(p, saved)) continue;
            map.put(id, p);
        }
        finalList = (ArrayList<Point>) ListUtils.<Point>sparseArrayToList(new ArrayList<Point>(), map);
        return finalList;
    }

    /**
     * Prefers a point on a sequenced route over one on a no_sequence route; both points must have
     * a route, since getRoute() is dereferenced on each.
     */
    private static boolean isBetterThan(Point p, Point saved) {
        return saved.getRoute().getType() == Route.RouteType.no_sequence && p.getRoute().getType() != Route.RouteType.no_sequence;
    }

    /**
     * Looks favorite ids up first in the route point table, one row per original id because of
     * groupBy, then looks up any ids still missing in the plain point table. Any SQLException
     * discards partial results and returns an empty list.
     */
    @NonNull
    public static ArrayList<Point> getFavoritePoints() {
        ArrayList<Point> routePoints_ = new ArrayList<>();
        try {
            RuntimeExceptionDao<RoutePoint, Integer> rtDao = DatabaseHelper.getRoutePointDao();
            QueryBuilder<RoutePoint, Integer> qb = rtDao.queryBuilder();
            qb.where().in("originalId", FavoritesManager.getFavorites());
            qb.groupBy("originalId");
            routePoints_.addAll(qb.query());

            //Check if all points were fetched or if there is POIs to get from a POI table
            ArrayList<Integer> poisToGet = new ArrayList<>(FavoritesManager.getFavorites());
            for (Point p:routePoints_) {
                // getOriginalId returns an Integer, so this calls List.remove(Object): it removes
                // one matching id by value and never treats the id as an index.
                poisToGet.remove(p.getOriginalId());
            }

            if (!poisToGet.isEmpty()) {
                RuntimeExceptionDao<Point, Integer> pDao = DatabaseHelper.getPointRuntimeDao();
                QueryBuilder<Point, Integer> pqb = pDao.queryBuilder();
                pqb.where().in("originalId", poisToGet);
                pqb.groupBy("originalId");
                routePoints_.addAll(pqb.query());
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage() + "", e);
            routePoints_ = new ArrayList<>();
        }
        return routePoints_;

    }

    @Nullable
    public static Meteo.Builder getWeatherBuilder() {
        int entityId = Entity.getEntity().getId();
        // The builder is cached per entity id and unit system. A null build, such as one from
        // missing or malformed coordinates, is retried on every call.
        if (sWeatherBuilderEntityId != entityId || sWeatherBuilder == null || sWeatherBuilder.getSystem() != UnitUtils.getSystem()) {
            sWeatherBuilderEntityId = entityId;
            sWeatherBuilder = createWeatherBuilder();
        }
        return sWeatherBuilder;
    }

    /**
     * Expects the coordinates contact as "lat,lon", for example "38.7,-9.1", giving lat 38.7 and
     * lon -9.1; parts after the second comma are ignored. A missing contact shows a toast, a null
     * contact string returns null silently, and a malformed string is logged; each of these
     * returns null.
     */
    @Nullable
    private static Meteo.Builder createWeatherBuilder() {
        Meteo.Builder builder = null;
        Entity.Contact latlon = Entity.getEntity().getContact(Entity.Contact.Type.Coordinates);
        if  (latlon == null) {
            CodeUtils.toast("No Entity coordinates set.");
        } else {
            String latlonString = latlon.getContact();
            if (latlonString != null) {
                try {
                    String[] split = latlonString.split(",");
                    double lat = Double.parseDouble(split[0]);
                    double lon = Double.parseDouble(split[1]);
                    builder = new Meteo.Builder().latLon(lat, lon).system(UnitUtils.getSystem());
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, "Failed to convert " + latlonString + " to LatLng.", e);
                }
            }
        }
        return builder;
    }

    /**
     * Registers the push token and registers the user with the concierge server.
     */
     public static void cloudMessagingRegistration(Activity activity) {
        // Push registration starts first but completes asynchronously; concierge registration does
        // not wait for it.
        Utils.registerPushToken(activity);
        registerWithConcierge();
    }
    public static void registerWithConcierge() {
        // Does nothing when already registered or when the phone number or username is missing;
        // otherwise the request runs in the background and any error is only logged.
        if (ConciergeUtils.isRegistered() || !ConciergeUtils.hasPhoneNumber() || !ConciergeUtils.hasUsername()) return;
        BaseApp.interactorsFactory.getConciergeServerInteractor().registerUser()
                .makeVoid()
                .continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * Registers the push token with the MySightAPI server.<br />
     */
    public static void registerPushToken(Activity activity) {
        // The token arrives through the listener callback; it is then sent together with the
        // current accommodation, trip profile, location and user ids.
        GooglePlay.CloudMessaging.registerCloudMessaging(activity, Config.GCM_PROJECT_NUMBER, new GooglePlay.CloudMessaging.CloudMessagingIdListener() {
            @Override
            public void onCloudMessagingIdListener(String id) {
                String options = new ParamsBuilder().addAccommodationId().addTripProfileId().addLocationId().addUserId().build();
                MySightApi2.Get().getPushNotificationAPI().sendPushNotificationId(id, false, options);
            }
        });
    }

    /**
     * A cached blurred image is set at once; otherwise it is loaded asynchronously and faded in
     * over 1000 ms. onSuccess skips failed loads, so the view keeps whatever image it already had.
     */
    public static void setBlurredLocationImageOnView(ImageView imageView) {
        final ImageView finalImageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap cachedBlurImage = ImageCache.getCachedBlurredLocationImage();
        if (cachedBlurImage != null) {
            imageView.setImageBitmap(cachedBlurImage);
        } else {
            ImageCache.getBlurredLocationImage(imageView.getContext()).onSuccess(task -> {
                AnimationUtils.setImageBitmapWithXFade(finalImageView, task.getResult(), 1000);
                return null;
            });
        }
    }

    /**
     * On API 21 and above, animates the bar's elevation between 0 and 6 dp in 200 ms; on older
     * versions the call does nothing.
     */
    public static void animateSetElevation(final boolean hasShadow, final NavBar navBar) {
        if (Build.VERSION.SDK_INT >= 21) {
            int shadow=ImageUtils.dp2px(6);
            ValueAnimator animator = ValueAnimator.ofFloat(
                    hasShadow ? new float[]{0,shadow} : new float[]{shadow,0}
            ).setDuration(200);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(21)
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    float value = (float) a.getAnimatedValue();
                    navBar.setElevation(value);
                }
            });
            animator.start();
        }
    }

    /**
     * Runs the runnable once at once, then on every system minute tick while the activity is
     * started. The receiver is registered in onStart and removed in onStop, and onStart also runs
     * the runnable to catch up on minutes missed while stopped.
     */
    public static void updateEveryMinute(final CFActivity activity, final Runnable runnable) {
        runnable.run();

        final AtomicBoolean isRegistered = new AtomicBoolean();
        final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    runnable.run();
                }
            }
        };

        activity.getActivityStateListener().addListenerAndNotify(new ActivityStateListener.SimpleInterface() {
            @Override
            public void onStart() {
                // compareAndSet keeps repeated onStart notifications from registering the same
                // receiver twice.
                if (isRegistered.compareAndSet(false, true)) {
                    activity.registerReceiver(_broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                    runnable.run();
                }
            }

            @Override
            public void onStop(boolean isFinishing) {
                // Cleared before unregistering so that the next onStart registers again.
                isRegistered.set(false);
                activity.unregisterReceiver(_broadcastReceiver);
            }
        });
    }

    /**
     * Formats the current time in the resolved zone using the default locale's short time style,
     * upper-cased, with an optional short weekday prefix, for example "MON, 3:45 PM". A faulted
     * zone lookup skips this continuation and faults the returned task.
     */
    public static Task<String> getFormattedLocalTime(boolean isIncludeWeekDay) {
        return getTimeZone().onSuccess(task -> {
            TimeZone timeZone = task.getResult();

            GregorianCalendar calendar = new GregorianCalendar(timeZone);

            String time;
            synchronized (Utils.class) {
                if (Utils.formattedLocalTime == null){
                    Utils.formattedLocalTime = DateFormat.getTimeInstance(DateFormat.SHORT);
                }
                // Set on every call because another call may have left the shared formatter on a
                // different zone.
                Utils.formattedLocalTime.setTimeZone(timeZone);

                time = Utils.formattedLocalTime.format(calendar.getTime());
            }
            String formattedLocalTime;
            if (isIncludeWeekDay) {
                String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                formattedLocalTime = String.format("%s, %s", day, time).toUpperCase();
            } else {
                formattedLocalTime = time.toUpperCase();
            }
            return formattedLocalTime;
        });
    };

    /** Finds the local timezone. */
    public static Task<TimeZone> getTimeZone() {
        String cached = Registry.getTimezoneName();
        if (cached != null) {
            Log.d(TAG, "We have a timezone in cache");
            TimeZone tz = TimeZone.getTimeZone(cached);
            if (tz != null) return Task.forResult(tz);
        }
        // Get Entity Location from the local DB using the original ID
        String latitude;
        String longitude;
        // The stored original entity id must be a numeric string, or Integer.valueOf throws here
        // synchronously instead of returning a faulted task.
        EntityLocation entLoc = EntityLocation.getByOriginalEntityId(Integer.valueOf(Registry.getOriginalEntityIdStr()));
        if (entLoc == null) {
            // Fallback: Get Entity Coordinates
            Entity.Contact coordinatesContact = ListUtils.first(Entity.getEntity().getContacts(Entity.Contact.Type.Coordinates));
            // Needs at least two comma-separated parts; the text is passed to the time interactor
            // untrimmed.
            if (coordinatesContact != null && coordinatesContact.getContact() != null && coordinatesContact.getContact().split(",").length >= 2) {
                String[] parts = coordinatesContact.getContact().split(",");
                latitude = parts[0];
                longitude = parts[1];
            } else {
                Log.w(TAG, "No EntityLocation; No Coordinate contact on Entity. Returning Default TimeZone.");
                return Task.forResult(TimeZone.getDefault());
            }

        } else {
            latitude = entLoc.getLatitude();
            longitude = entLoc.getLongitude();
        }

        TimeInteractor timeInteractor = BaseApp.interactorsFactory.getTimeInteractor();
        Task<Time> time = timeInteractor.getTime(latitude, longitude);
        return time.onSuccess(task -> {
            Time result = task.getResult();
            // Throwing inside onSuccess faults the returned task, so callers see the error and not
            // a null zone.
            if (result == null) throw new RuntimeException("Time API didn't return correctly.");
            String zoneName = result.getZoneName();

            TimeZone tz = TimeZone.getTimeZone(zoneName);
            Log.d(TAG, "Time Zone: " + result.getZoneName() + " -> " + tz);
            // TimeZone.getTimeZone returns GMT for ids it does not know, so a GMT result for a
            // name other than "GMT" means the name failed to parse; "Europe/Lisbon" passes, while
            // an unknown name throws.
            if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(zoneName))) throw new RuntimeException("Zone Name didn't parse.");

            // Only names that passed the check are stored, so later calls take the cache path and
            // skip the network.
            Registry.get().setTimezoneName(zoneName);

            return tz;
        });
    }

    /**
     * A missing SCREEN_ID reads as -1, and zero or negative ids count as absent; an id with no
     * configured screen logs an error and returns null.
     */
    @Nullable public static AppScreen getAppScreen(@Nullable Bundle  extras) {
        if (extras == null) return null;
        int screenId = extras.getInt("SCREEN_ID", -1);
        if (screenId <= 0) {
            Log.w("getAppScreen", "Extra 'SCREEN_ID' doesn't exist!");
            return null;
        }

        AppScreen screen = Configuration.getConfiguration().getScreen(screenId);
        if (screen == null) Log.e("getAppScreen", "Screen with ID " + screenId + " was not found!");
        return screen;
    }

    @Nullable public static String getAppScreenName(Bundle extras) {
        AppScreen appScreen = Utils.getAppScreen(extras);
        return appScreen != null ? appScreen.getName() : null;
    }

    /**
     * putExtra returns the same intent, so the caller gets back its own intent; a null intent
     * gives null.
     */
    @Nullable public static Intent setAppScreenExtra(@Nullable Intent intent, @NonNull AppScreen appScreen) {
        //noinspection ConstantConditions
        return intent != null ? intent.putExtra("SCREEN_ID", appScreen.getId()) : null;
    }

    public static void setElevation(boolean setElevation, View view) {
        // Uses a default elevation of 6 dp converted to pixels.
        setElevation(setElevation, view, ImageUtils.dp2px(6));
    }

    /**
     * The third argument is already in pixels; below Lollipop, or with a null view, nothing
     * changes.
     */
    public static void setElevation(boolean setElevation, View view, int dp2px) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null) {
            if (setElevation) {
                view.setElevation(dp2px);
            } else {
                view.setElevation(0);
            }
        }
    }


    /**
     * extras is non-null here because getAppScreen returns a screen only for non-null extras. A
     * missing VIEW_ID logs an error and returns null.
     */
    @Nullable public static AppView getAppView(Bundle extras) {
        AppView appView = null;
        AppScreen appScreen = getAppScreen(extras);
        if (appScreen != null) {
            int viewId = extras.getInt("VIEW_ID", -1);
            if (viewId == -1) {
                Log.e(TAG, "View ID is missing! Screen is " + appScreen);
            } else {
                appView = appScreen.getView(viewId);
            }
        }
        return appView;
    }

    /**
     * Bridges a Bolts task to an Rx observer. On a fault it calls onError, then onCompleted if
     * requested, then rethrows so the chain stays faulted. A null result, as from a cancelled
     * task, throws NullPointerException without notifying the observer.
     */
    @NonNull public static <T> Continuation<T, T> continuationToObserver(Observer<T> observer, boolean shouldComplete) {
        return new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                if (task.isFaulted()) {
                    observer.onError(task.getError());
                    if (shouldComplete) observer.onCompleted();
                    throw task.getError();
                }
                if (!task.isCompleted()) {
                    throw new RuntimeException("uh…?");
                }
                T result = task.getResult();
                if (result == null) {
                    throw new NullPointerException();
                }
                observer.onNext(result);
                if (shouldComplete) observer.onCompleted();
                return result;
            }
        };
    }

    public static void setBottomShadow(View shadow) {
        // Three evenly spaced stops: transparent over the upper half, fading to black at alpha 200
        // at the bottom edge.
        int[] colors = new int[]{0, 0, Color.argb(200, 0, 0, 0)};
        Drawable shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        ResourceUtils.setBackground(shadow, shadowDrawable);
    }

    @NonNull
    public static String getTranslatedUnit(UnitUtils.System unit) {
        String s;
        switch (unit) {
            case METRIC:
                s = Localization.tf("Label_wdaa_metric");
                break;
            case IMPERIAL:
                s = Localization.tf("Label_wdaa_imperial");
                break;
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
        return s;
    }

    /**
     * Turns each alpha into black with that alpha, writing into the given array, so an array
     * passed by the caller is changed. shadeDrawable(0, 128) fades from transparent at the top to
     * half-opaque black at the bottom.
     */
    public static GradientDrawable shadeDrawable(int... alphas) {
        for (int i = 0; i < alphas.length; i++) {
            alphas[i] = Color.argb(alphas[i], 0, 0, 0);
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, alphas);
    }

}
