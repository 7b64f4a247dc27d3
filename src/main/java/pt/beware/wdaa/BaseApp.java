/*
 * Sets up the application at startup: init configures logging, the analytics tracker, the image
 * cache and loader, route data, translations, screen-size flags and repeating alarms, after which
 * the static members serve the rest of the app. Analytics helpers forward screen views and events
 * to a tracker that exists only when init found an analytics id. setupAfterCustomerId needs a
 * valid customer id and app id in Config before it prepares route data and styles, so setup or
 * init must set them first. The pin and member switches rewrite the app ids held in Registry and
 * the sync API, and a lifecycle handler cancels the concierge alarm and location updates once no
 * activity is visible.
 */
package pt.beware.wdaa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;

import com.renleren.common.CFApp;
import com.renleren.common.logging.CrashlyticsWrapper;
import com.renleren.common.utils.AudioPlayer;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.widgets.NavBar2;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.wdaa.Interactors.InteractorsFactory;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.ColorizerImpl;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.EntityThemeImpl;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.InternetStateEvent;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.AppTranslationKeys;
import pt.beware.wdaa.concierge.DummyLifecycleHandler;
import pt.beware.wdaa.concierge.Services.CheckForNewMessagesService;
import pt.beware.wdaa.concierge.Services.LocalNotificationsService;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Entity;

public class BaseApp extends CFApp {


    private static final String TAG = CodeUtils.getTag(BaseApp.class);


    /**
     * Assigned in init from InteractorsFactory.getInstance(); the setter below replaces it for
     * every later reader of this static field.
     */
    public static InteractorsFactory interactorsFactory;

    public static void setInteractorsFactory(InteractorsFactory interactorsFactory) {
        BaseApp.interactorsFactory = interactorsFactory;
    }

    /**
     * Reports the TESTS build flag to the base class.
     */
    @Override
    protected boolean isTest() {
        return BuildConfig.TESTS;
    }

    public static final String ANALYTICS = "GoogleAnalytics";
    /**
     * Stays null unless init finds an analytics id, and every analytics method returns early while
     * it is null.
     */
    private static Tracker mTracker;

    public static final String PIN = "Pin";
    public static final String APP_ID = "AppID";
    public static final String CUSTOMER_ID = "CustomerID";

    /**
     * Request code for the local notifications PendingIntent; the concierge alarm uses 0.
     */
    private int localNotificationsRequestCode = 1002;
    /**
     * Kept so cancelConciergeService can cancel the same PendingIntent; null until
     * initConciergeService runs in this process.
     */
    private static PendingIntent conciergeIntent;
    /**
     * Last screen name sent, compared on each call so that back-to-back repeats are logged but not
     * sent again.
     */
    private static String mLastScreen;


    /**
     * Calling with "Map", "Map", "List", "Map" sends three screen views, because only a name equal
     * to the previous one is skipped; a null name is ignored and leaves the last screen unchanged.
     */
    public static void analyticsScreen(@Nullable String name) {
        if (mTracker == null || name == null) return;

        if (CodeUtils.equals(mLastScreen, name)) {
            Log.i(ANALYTICS, "Screen: " + name + " repeated!");
        } else {
            Log.i(ANALYTICS, "Screen: " + name);
            // Set screen name.
            mTracker.setScreenName(name);

            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            mLastScreen = name;
        }
    }

    public static void analyticsEvents(@Nullable String category, @Nullable String action) {
        // The string "NULL" fills the missing label so the event passes the null-label check below
        // and is still sent.
        analyticsEvents(category, action, "NULL");
    }

    public static void analyticsEvents(@Nullable String category, @Nullable String action, @Nullable Number label) {
        // A Number label is sent as text, for example 42 becomes "42", and a null Number becomes
        // "NULL".
        analyticsEvents(category, action, label == null ? "NULL" : String.valueOf(label));
    }

    public static void analyticsEvents(@Nullable String category, @Nullable String action, @Nullable String label) {
        // Only a null label blocks the event; a null category or action goes to the builder as it
        // is, and every event carries the value 1.
        if (mTracker == null || label == null) return;
        // Build and send an Event.
        Log.i(ANALYTICS, "Event: " + category + " -> " + action + " - " + label);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(1)
                .build());
    }

    /**
     * Sends category "Audio", the playback status as action and the file name, or "Unknown file"
     * when the notification has no file, as label; unlike analyticsEvents no value is set.
     */
    public static void analyticsAudio(AudioPlayer.AudioPlayerNotification notification) {
        if (mTracker == null || notification == null) return;
        Log.i(ANALYTICS, notification.toString());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Audio")
                .setAction(notification.status.toString())
                .setLabel(notification.file != null ? notification.file.getName() : "Unknown file")
                .build());
    }

    /**
     * False until computeIsLarge runs in init.
     */
    private static boolean isLarge;
    /**
     * Set in init as the inverse of largeLowDensity, so it reads false before init.
     */
    private static boolean bodyTF;

    private static Colorizer colorizer;
    private static EntityTheme entityTheme;


    /**
     * From API 13 a smallest width of 600dp or more counts as large, so 600 gives true and 599
     * false; older versions compare the screen layout size bucket with LARGE.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    static void computeIsLarge() {
        Configuration c = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            isLarge = c.smallestScreenWidthDp >= 600;
        } else {
            isLarge = (c.screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    public static boolean isLarge() {
        return isLarge;
    }


    /**
     * Stores the ids both in Config and in preferences, where init rereads the app id on a later
     * start, and adds them to the log metadata; setupAfterCustomerId then throws if either is
     * invalid.
     */
    public static void setup(String customerId, int appId) {
        Config.CustomerID = customerId;
        Config.AppId = appId;
        PreferencesManager.setParameter(null, CUSTOMER_ID, Config.CustomerID);
        PreferencesManager.setParameter(null, APP_ID, Config.AppId);

        Log.put(CUSTOMER_ID, customerId);
        Log.put(APP_ID, appId);

        setupAfterCustomerId();

        UnitUtils.setLocalizer(new UnitUtils.Localizer() {
            @Override
            public String translate(String unit) {
                throw new RuntimeException("meh");
            }
        });
    }

    @Override
    protected void init(int currentVersion, int previousVersion) {

        // Makes ToStringBuilder output across the app use short class names.
        ToStringBuilder.setDefaultStyle(new ShortPrefixToStringStyle());

        // The colorizer must exist before getColor or the Colors helpers are called.
        setColorizer(ColorizerImpl.init());

        interactorsFactory = InteractorsFactory.getInstance();

        Registry.initRegistry();

        this.registerActivityLifecycleCallbacks(new LifecycleHandler());

        SharedPreferences prefs = PreferencesManager.getSharedPreferences();

        // The id is generated only on the first start and then kept in preferences.
        if (!prefs.contains("uuid")) {
            String uniqueID = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uniqueID).apply();
            Log.d("BaseApp", "UUID gerado");
        }

        ImageCache.init(getApplicationContext());

        // Crash reporting and the commit tag are attached only when not running on a test device.
        if (!isTestDevice()) {
            Log.setRemoteLogger(new CrashlyticsWrapper(this), 2);
            Log.put("GIT", BuildConfig.GIT);
        }

        if (isTestDevice()) {
            Log.i(TAG, ".");
            Log.i(TAG, "#################################");
            Log.i(TAG, "##########             ##########");
            Log.i(TAG, "##########    WDAA     ##########");
            Log.i(TAG, "##########             ##########");
            Log.i(TAG, "########################## VENDOR");
            Log.i(TAG, ".");
        } else {
            String s = StringUtils.defaultString(getString(R.string.app_name));
            String version = String.format("%s - %s (%d)", s, CodeUtils.getAppVersionName(), CodeUtils.getAppVersionCode());
            android.util.Log.i(TAG, version);
        }


        initImageLoader(getApplicationContext());

        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        Log.put("INSTALLER", installerPackageName);

        if (BuildConfig.ANALYTICS != null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // When no installer package is recorded, analytics hits are built but not sent.
            boolean dryRun = installerPackageName == null;
            analytics.setDryRun(dryRun);
            Log.i(ANALYTICS, "Setting up " + BuildConfig.ANALYTICS + " " + (dryRun ? "Dry Run" : ""));
            mTracker = analytics.newTracker(BuildConfig.ANALYTICS);
        } else {
            Log.i(ANALYTICS, "No ID");
        }


        // The customer id is not reread here, so Config.CustomerID must already hold a value or
        // setupAfterCustomerId throws.
        Config.AppId = PreferencesManager.getParameter(this, BaseApp.APP_ID, Config.AppId);
        setupAfterCustomerId();

        // Fetches translations once when an update crosses version 77; for example 76 to 80
        // fetches, 77 to 80 does not.
        if (currentVersion >= 77 && previousVersion < 77) {
            RouteCore.getCore().getAppTranslations(true);
        }

        // Must run before bodyTF is computed below, since largeLowDensity reads isLarge.
        computeIsLarge();

        if (!GooglePlay.isAvailable(this)) {
            Log.w(TAG, "GOOGLE PLAY IS NOT INSTALLED!");
            Log.put("Has Google Play", false);
        }

        NavBar.setTranslator(new NavBar2.Translator() {
            @Override
            public String translate(String text) {
                return Localization.t(text);
            }
        });

        bodyTF = !largeLowDensity();

        AppTranslationKeys.spread();

        // The concierge alarm is scheduled only once concierge registration has happened.
        if (ConciergeUtils.isRegistered()) {
            initConciergeService();
        }

        // The local notifications alarm is set once; the registry remembers it across starts.
        if (!Registry.isLocalNotificationsActive()) {
            initLocalNotificationsService();
        }
    }


    @Override
    public void attachBaseContext(Context base) {
        // MultiDex must be installed before the base context is attached so classes in secondary
        // dex files can be loaded.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    /**
     * Density 1.0 on a large screen gives true, density 1.5 on the same screen gives false, and
     * any screen that is not large gives false.
     */
    public static boolean largeLowDensity() {
        return context.getResources().getDisplayMetrics().density <= 1.0f && isLarge;
    }


    /**
     * Resets Config to a null customer id and app id 0, so setupAfterCustomerId throws until setup
     * supplies new ids.
     */
    public static void clearCaches() {
        Config.CustomerID = null;
        Config.AppId = 0;
        Entity.clear();
        pt.beware.wdaa.services.Configuration.clear();
        RouteCore.getCore().reset();
        RouteCoreSetupHelper.options = null;
        Localization.clearCurrentLanguage();
        UnitUtils.clearUserPreference();
    }

    public static boolean useCustomTypeFaceOnBody() {
        return bodyTF;
    }


    /**
     * Preconditions are a non-null Config.CustomerID and a Config.AppId above zero; an app id of 0
     * throws with the message "App Id is not valid! (0)".
     */
    private static void setupAfterCustomerId() {

        if (Config.CustomerID == null) {
            throw new RuntimeException("Customer Id is null!");
        }

        if (Config.AppId <= 0) {
            throw new RuntimeException("App Id is not valid! (" + Config.AppId + ")");
        }

        // A bundled routeCore.db asset is used as a prepopulated database; without it the setup
        // helper configures the route data.
        if (FileUtils.assetsFileList(context.getResources(), null).contains("routeCore.db"))
            RouteCoreHelper.setupWithPrePopulatedDB("", false, RouteCoreSetupHelper.getRouteCoreConfiguration());
        else RouteCoreSetupHelper.setup();


        // Translations are fetched only when none are loaded yet.
        if (Localization.isEmpty())
            RouteCore.getCore().getAppTranslations(true);


        // theme() creates the theme on first use, so this call also initializes it.
        theme().updateGlobalStyles(context);
    }

    public static void initImageLoader(Context context) {
        UIL.initUIL(context);
    }


    /**
     * Uses request code 0 and keeps the PendingIntent for cancelConciergeService.
     */
    public static void initConciergeService() {
        Log.d(TAG, "Init concierge alarm service");
        // Fetch every 30 seconds
        conciergeIntent = setRepeatingAlarm(CheckForNewMessagesService.class, 0, Constants.REPEAT_TIME_SERVICE);
    }

    /**
     * Scheduled as initConciergeService schedules its check, with a daily interval.
     */
    private void initLocalNotificationsService() {
        Log.d(TAG, "Init local notifications alarm service");
        setRepeatingAlarm(LocalNotificationsService.class, localNotificationsRequestCode, AlarmManager.INTERVAL_DAY);
        // Records in the registry that the alarm exists, so later starts skip this method.
        Registry.get().setLocalNotificationsService();
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same service and request
     * code, and AlarmManager replaces an alarm set with an equal PendingIntent, so calling this
     * again reschedules rather than adds a second alarm; RTC_WAKEUP lets each trigger wake the
     * device.
     */
    private static PendingIntent setRepeatingAlarm(Class<? extends Service> serviceClass, int requestCode, long interval) {
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, serviceClass);
        PendingIntent intent = PendingIntent.getService(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        // Start 10 seconds from now
        cal.add(Calendar.SECOND, 10);
        // InexactRepeating allows Android to optimize the energy consumption
        service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                interval, intent);
        return intent;
    }

    /**
     * Does nothing unless initConciergeService ran in this process; the field is not reset, so a
     * second call cancels the same intent again without effect.
     */
    public static void cancelConciergeService() {
        if (conciergeIntent != null) {
            AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            service.cancel(conciergeIntent);
            Log.d(TAG, "Cancelled the alarm");
        }
    }


    /**
     * Synchronized on the class, as setNewMember is, so their Registry writes never interleave.
     * Old data is cleared first and the new id reaches the original, mobile and current app ids
     * and the sync API only afterwards; if clearing the tables throws SQLException, the registry
     * stays cleared without the new id.
     */
    public static synchronized void clearAndSetNewPin(int newAppId) throws SQLException {
        Registry.clear();

        ImageCache.getInstance().clear();

        pt.beware.wdaa.services.Configuration.clear();

        AppDatabaseHelper.getHelper().clearSomeTablesToChangeEntity();

        Registry.get()
                .setOriginalAppId(newAppId)
                .setMobileAppId(newAppId)
                .setAppId(newAppId);

        MySightApi2.Get().setAppId(newAppId);
    }

    public static synchronized void setNewMember(EntityMember member) {
        // Read before the update so the previous app id survives as the original entity id; with
        // app id 1115 and a member of app 2000, the original entity becomes 1115, mobile and
        // current app ids 2000, the concierge id -1 and the timezone name null.
        int appId = Registry.getAppId();

        Registry.get()
                .setLocationId(member.getLocationId())
                .setChoseGroupMember(member.getAppId())
                .setOriginalEntityId(appId)
                .setMobileAppId(member.getAppId())
                .setAppId(member.getAppId())
                .setConciergeId(-1)
                .setTimezoneName(null);

        MySightApi2.Get().setAppId(member.getAppId());
    }

    /**
     * Posts an InternetStateEvent on the default EventBus for each broadcast it receives, true
     * when an active network is connected.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isNetworkAvailable(context)) {
                Log.d(TAG, "Internet is available");
                EventBus.getDefault().post(new InternetStateEvent(true));
            } else {
                Log.d(TAG, "Internet not available");
                EventBus.getDefault().post(new InternetStateEvent(false));
            }
        }


        public boolean isNetworkAvailable(final Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // unavailable.
            return networkInfo != null && networkInfo.isConnected();
        }

    }

    /**
     * started minus stopped is the number of started activities; with A started, B started and A
     * stopped the app is still visible, and when B stops both counters reach 2, so the concierge
     * alarm and location updates are stopped.
     */
    private class LifecycleHandler extends DummyLifecycleHandler {

        private int started;
        private int stopped;


        @Override
        public void onActivityStarted(final Activity activity) {
            started++;
        }

        @Override
        public void onActivityStopped(final Activity activity) {
            stopped++;
            if (!isVisible()) {
                Log.d(TAG, "Stop concierge service and GPS");
                cancelConciergeService();
                LocationManager.getManager().stop();
            }
        }

        private boolean isVisible() {
            return started > stopped;
        }

    }

    public static void setColorizer(Colorizer colorizer) {
        BaseApp.colorizer = colorizer;
    }

    public static Colorizer getColorizer() {
        return colorizer;
    }

    /**
     * Uses the colorizer set in init; before that the field is null.
     */
    public static int getColor(Colorizer.ColorTypes color) {
        return colorizer.getColor(color);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static EntityTheme theme() {
        if (entityTheme == null) entityTheme = new EntityThemeImpl();
        return entityTheme;
    }


    /**
     * Installed as ToStringBuilder's default style in init; the constructor switches it to short
     * class names.
     */
    private static final class ShortPrefixToStringStyle extends ToStringStyle {

        @SuppressWarnings("unused")
        ShortPrefixToStringStyle() {
            super.setUseShortClassName(true);
        }

    }

}
