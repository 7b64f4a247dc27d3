/*
 * Static helpers used by the concierge screens. They cover date arithmetic and UTC formatting,
 * connectivity and server checks (two of which run as background Bolts tasks), setup of the
 * concierge button and its welcome popup, screen, bitmap and drawable helpers, and wiping or
 * querying the route database. The shared static state is the two date formatters and the random
 * generator. initConciergeView asks hasConciergeAndLog whether the concierge is enabled. When it
 * is not, a click on the button leads to showWelcomeMessages, whose popup listener records the
 * welcome in Registry.
 */
package pt.beware.wdaa.concierge.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.UnitUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.ConciergePopup;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Views.ConciergeActivity;
import pt.beware.wdaa.concierge.Views.ConciergeView;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class Utils {
    /**
     * The 36 characters randomString draws from: digits and uppercase Latin letters.
     */
    final static String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String TAG = CodeUtils.getTag(Utils.class);
    private static SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);
    /**
     * Locale.US gives English three-letter month names whatever the device language; this
     * formatter keeps the default time zone.
     */
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);
    static Random rnd = new Random();

    static {
        // UTC makes formatted dates the same whatever the device's time zone.
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    public static int minutesDiff(Date earlierDate, Date laterDate) {
        // Each time is cut to whole minutes before subtracting, so the result counts minute
        // boundaries crossed: 10:00:59 to 10:01:00 gives 1. A null argument gives 0.
        return earlierDate != null && laterDate != null ? (int) ((laterDate.getTime() / 60000L) - (earlierDate.getTime() / 60000L)) : 0;
    }

    public static int hoursDiff(Date earlierDate, Date laterDate) {
        // The difference in milliseconds is truncated, so 90 minutes gives 1. Unlike minutesDiff,
        // a null argument throws NullPointerException.
        return (int) ((laterDate.getTime() - earlierDate.getTime()) / 3600000L);
    }

    public static int daysDiff(Calendar day1, Calendar day2) {
        // Clones are taken because the year loop below moves dayOne, and the caller's calendars
        // must stay unchanged.
        Calendar dayOne = (Calendar) day1.clone(), dayTwo = (Calendar) day2.clone();

        if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
            // Within one year only the day-of-year counts, so times of day are ignored and the
            // order of the arguments does not matter.
            return Math.abs(dayOne.get(Calendar.DAY_OF_YEAR) - dayTwo.get(Calendar.DAY_OF_YEAR));
        } else {
            // After the swap dayOne is the later year, so the result is never negative.
            if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
                //swap them
                Calendar temp = dayOne;
                dayOne = dayTwo;
                dayTwo = temp;
            }
            int extraDays = 0;
            // Saved before the loop because moving the year back can shift the date, for example
            // 29 February to 28 February.
            int dayOfYearOne = dayOne.get(Calendar.DAY_OF_YEAR);

            // Each step back adds the full length of the year dayOne lands in. Example: day 5 of
            // year Y+1 against day 360 of leap year Y loops once, giving 366 - 360 + 5 = 11.
            while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
                dayOne.add(Calendar.YEAR, -1);
                extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            return extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOfYearOne;
        }
    }

    public static boolean hasInternetAccess() {
        // A quick local network check comes first, and the HTTP probe runs only if it passes.
        if (NetworkingUtils.hasInternet()) {
            try {
                // The probe is blocking network I/O, which Android rejects on the main thread with
                // NetworkOnMainThreadException.
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                // The 1.5 s limit applies only to opening the connection.
                urlc.setConnectTimeout(1500);
                urlc.connect();
                // The probe endpoint answers 204 with an empty body. Any other status or a body,
                // such as a login page the network injects, yields false. An IOException is logged
                // and also yields false.
                return (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
            } catch (IOException e) {
                Log.e("InternetAccess", "Error checking internet connection", e);
            }
        } else {
            Log.d("InternetAccess", "No network available!");
        }
        return false;
    }

    public static String getNowDate() {
        return getDateAsString(new Date());
    }

    public static String getDateAsString(Date date) {
        // Called from the UI thread and from background loads; SimpleDateFormat is not thread-safe.
        synchronized (df) {
            return df.format(date);
        }
    }

    public static void initConciergeView(ConciergeView view, final String source) {
        Resources res = view.getResources();

        boolean hasConcierge = hasConciergeAndLog();

        // Without a concierge, B2B hides the button but keeps its layout space. Otherwise the
        // button shows as disabled and its click opens the "not available" popup.
        if (!hasConcierge) {
            if (Registry.isB2B()) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setState(false).setIcon(res.getDrawable(R.drawable.ic_clarice_icon)).setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("CONCIERGE", "Disabled");
                        View root = view.getRootView().findViewById(R.id.clariceContainer);
                        // The container is looked up from the root view. The popup is skipped when
                        // the container is missing or already visible, so popups do not stack.
                        if (root != null && root.getVisibility() != View.VISIBLE)
                            showWelcomeMessages(root, false);
                    }
                });
            }
        } else {
            MessageData.ConciergeState state = Registry.getConciergeState();
            // Input is active when no state is stored or the stored state does not block user
            // input.
            boolean active = state == null || !state.isUserInputBlocked();
            view.setState(active)
                    .setIcon(res.getDrawable(R.drawable.ic_clarice_icon))
                    .setMessagesBackground(res.getDrawable(R.drawable.concierge_icon_back))
                    .setMessagesTextColor(BaseApp.getColorizer().getColor(Colorizer.ColorTypes.SUBTITLE_COLOR))
                    .setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the messages shown on the button before the chat screen
                            // opens.
                            view.clearMessages();
                            new OpenNewActivity(ConciergeActivity.class).go(v);
                            // A null source is logged as "" so the statistics call always gets a
                            // string.
                            StatisticConstants.Chat.select(StringUtils.defaultString(source));
                        }
                    });

        }
    }

    public static boolean hasConciergeAndLog() {
        boolean hasInAppDestination;
        // The entity-level flag depends on the mode: the accommodation's in-app concierge in B2B,
        // the destination's otherwise. Both that flag and the app configuration's flag must be
        // true.
        if (Registry.isB2B()) {
            hasInAppDestination = Entity.getEntity().hasInAppConcierge();
        } else {
            hasInAppDestination = Entity.getEntity().hasInAppDestinationConcierge();
        }
        boolean hasInApp = Configuration.getConfiguration().hasInAppConcierge();
        boolean hasConcierge = hasInAppDestination && hasInApp;
        Log.d(TAG, String.format("Has concierge: %s [hasInAppDestination: %s && hasInApp: %s]", hasConcierge, hasInAppDestination, hasInApp));
        return hasConcierge;
    }

    public static void showWelcomeMessages(View clariceContainer, boolean available) {
        String msg;
        if (available)
            msg = "Hi! I'm Clarice and i'm here to assist you during your trip.\n\nFeel free to ask me anything and enjoy your stay.";
        else
            msg = "I'm sorry, but I'm not available at your accommodation yet. In the meantime, please enjoy the selection of travel experiences I've chosen just for you!";

        // The popup listener records in Registry that the welcome was shown.
        ConciergePopup.showPopupMessage(clariceContainer, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Registry.get().setClariceWelcomeDisplayed();
            }
        });

    }

    public static void showWelcomeMessage(View clariceContainer) {
        boolean shouldShowWelcome = Registry.shouldShowClariceWelcome();
        // Shows the popup only when a container exists and Registry says the welcome is still due.
        // It always uses the destination flag, even in B2B, unlike hasConciergeAndLog.
        if (clariceContainer != null && shouldShowWelcome) {
            //If the destination has InApp
            boolean hasConcierge = Entity.getEntity().hasInAppDestinationConcierge();
            if (hasConcierge)
                showWelcomeMessages(clariceContainer, true);
            else
                showWelcomeMessages(clariceContainer, false);
        }
    }

    public static long getTimeInMillis(String date, SimpleDateFormat df) {
        long time = 0;
        try {
            // A parse failure is printed and leaves 0, which cannot be told apart from the epoch
            // itself.
            time = df.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String getNowDate(SimpleDateFormat df) {
        // Uses the caller's formatter, including its time zone and locale.
        return df.format(new Date(System.currentTimeMillis()));
    }

    public static <T> Collection<T> filter(Collection<T> target, Predicate<T> predicate) {
        // Builds a new list in iteration order and leaves target unchanged; an empty target gives
        // an empty list.
        Collection<T> result = new ArrayList<T>();
        for (T element : target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static int getScreenHeight(Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Which getScreenHeight runs depends on the argument's static type: an Activity variable
        // picks this DisplayMetrics version.
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    public static int getScreenHeight(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static String getMonthWithDoubleDigit(int month) {
        String result;
        // month is zero-based, as in Calendar.MONTH: 0 gives "01", 9 gives "10" and 11 gives "12".
        if ((month + 1) < 10) {
            result = "0" + String.valueOf(month + 1);
        } else {
            result = String.valueOf(month + 1);
        }
        return result;
    }

    public static String getMonth(Calendar date) {
        return monthFormat.format(date.getTime());
    }

    public static Bitmap loadBitmapFromView(View v) {
        // The drawing cache exists only while enabled, so the bitmap is created from it before
        // caching is turned off again.
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    public static Drawable resizeDrawable(Resources res, Drawable image, int w, int h) {
        // image must be a BitmapDrawable or the cast throws ClassCastException. w and h are target
        // pixels, scaled with filtering.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), w, h, true);
        return new BitmapDrawable(res, bitmapResized);
    }

    public static void unregisterBus(EventBus bus, Object subscriber) {
        try {
            // Any exception from unregister is printed and swallowed, so callers never see it.
            bus.unregister(subscriber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // API 16 renamed the removal method, and older versions only have
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public static String distanceToText(@Nullable Float distanceTo) {
        // Null gives "". The float is truncated before formatting, so 1234.9 is passed as 1234.
        return distanceTo != null ? UnitUtils.stringForDistance(distanceTo.intValue()) : "";
    }

    public interface Predicate<T> {
        boolean apply(T input);
    }

    /**
     * Sorts strings alphabetically. If two strings are equal except for the case
     * like AB, ab the one with the uppercase letter is sorted first
     */
    public static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>() {
        @Override
        public int compare(String str1, String str2) {
            // Compares ignoring case first, so "apple" sorts before "Banana". The case-sensitive
            // tie-break makes strings that differ only in case never compare equal.
            int res = String.CASE_INSENSITIVE_ORDER.compare(str1, str2);
            if (res == 0) {
                res = str1.compareTo(str2);
            }
            return res;
        }
    };

    public static Drawable convertToGrayscale(Drawable drawable) {

        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all colour, leaving only brightness.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        // The filter is set on the drawable passed in, which is also the one returned.
        drawable.setColorFilter(filter);

        return drawable;
    }

    public static bolts.Task<Boolean> isServiceAvailable() {
        return bolts.Task.callInBackground(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Sends a HEAD request to the production URL on a background thread. Any status
                // below 400, redirects included, counts as available. An IOException faults the
                // task rather than returning false.
                HttpURLConnection connection = (HttpURLConnection) (new URL(MySightApi2.URL_PRODUCTION)).openConnection();
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();

                Log.d("AVAILABLE", "CODE: " + responseCode);

                boolean available = true;

                if (responseCode >= 400) {
                    Log.d("AVAILABLE", "SERVER ERROR");
                    available = false;
                }

                return available;
            }
        });
    }

    public static bolts.Task<Boolean> serverAccessible() {
        // Without a network this returns a task that has already failed with
        // NotConnectedException, and no background work starts.
        return NetworkingUtils.hasInternet() ? bolts.Task.callInBackground(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                URL apiUrl = new URL(MySightApi2.Get().getUrl());
                // Keeps only the protocol and host of the configured API URL, so any path, query
                // or explicit port is dropped before the HEAD request.
                URL url = new URL(apiUrl.getProtocol(), apiUrl.getHost(), "");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();

                Log.d("AVAILABLE", "CODE: " + responseCode);

                if (responseCode >= 400) {
                    // Status 400 or higher faults the task, with the status code as the exception
                    // message.
                    throw new NetworkingUtils.ServerUnavailableException(responseCode + "");
                } else
                    return true;
            }
        }) : bolts.Task.forError(new NetworkingUtils.NotConnectedException());
    }

    public static String formatTemperature(Double value, UnitUtils.System system) {
        // %.0f rounds to a whole number before the degree sign and the unit suffix. A null value
        // prints as "null".
        return String.format("%.0f\u00ba%s", value, system.temperature());
    }

    public static void deleteData() throws SQLException {
        final ConnectionSource cs = AppDatabaseHelper.getHelper().getConnectionSource();
        // All six table clears run in one transaction, so a failure rolls them back. The directory
        // is removed only after every clear succeeds, and a rollback does not restore it.
        TransactionManager.callInTransaction(cs, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                TableUtils.clearTable(cs, Route.class);
                TableUtils.clearTable(cs, pt.beware.RouteCore.Point.class);
                TableUtils.clearTable(cs, RoutePoint.class);
                TableUtils.clearTable(cs, Event.class);
                TableUtils.clearTable(cs, NearByPoint.class);
                TableUtils.clearTable(cs, pt.beware.RouteCore.Point.RatingPoints.class);

                FileUtils.deleteDir(pt.beware.RouteCore.Utils.getFullPath(""));

                Log.d("DELETE_DATA", "Data deleted");
                return null;
            }
        });
    }

    public static List<pt.beware.RouteCore.Point> getPointsOfAppSection(Route.AppSectionCode... codes) {
        // The varargs form wraps its codes in a list and delegates.
        return getPointsOfAppSection(Arrays.asList(codes));
    }

    public static List<pt.beware.RouteCore.Point> getPointsOfAppSection(List<Route.AppSectionCode> codes) {
        RuntimeExceptionDao<pt.beware.RouteCore.Point, Integer> pointsDao = DatabaseHelper.getPointRuntimeDao();
        RuntimeExceptionDao<RoutePoint, Integer> routePointDao = DatabaseHelper.getRoutePointDao();

        // Loads every point and every route point into memory and merges them into one list: plain
        // points first, then route points.
        List<pt.beware.RouteCore.Point> allPoints = pointsDao.queryForAll();
        List<RoutePoint> rPoints = routePointDao.queryForAll();
        allPoints.addAll(rPoints);

        Log.d("PLACES", "Got points with size: " + allPoints.size());

        List<pt.beware.RouteCore.Point> filteredPoints = new ArrayList<>();

        for (pt.beware.RouteCore.Point p : allPoints) {
            Route r = p.getRoute();
            if (r != null) {
                Log.d("PLACES", "Selected route for point: " + r);
                // Points with no route, or whose route has no app section code, are dropped; the
                // rest keep their merged order.
                if (r.getAppSectionCode() != null && codes.contains(r.getAppSectionCode())) {
                    filteredPoints.add(p);
                }
            }
        }
        return filteredPoints;
    }
}
