/*
 * Keeps the app's persistent settings in one SharedPreferences store, exposing typed static
 * getters and chainable instance setters over fixed string keys. initRegistry creates the single
 * instance, and its constructor fetches the preferences object that every getter and setter then
 * uses, so initialization must come first. Setters write through an editor with apply and return
 * the same instance, so calls can be chained after Registry.get(). Absent values fall back to
 * defaults such as -1, 0, an empty string or null. Content level lists are stored as
 * comma-separated integers, the last request location as "latitude:longitude", and the concierge
 * state as Gson JSON with a static in-memory cache.
 */
package pt.beware.wdaa.common;

import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Patterns;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

/**
 * Declared final, and its constructor is private, so initRegistry is the only place an instance is
 * created. State lives in static fields, and the instance mainly exists to carry the chaining
 * setters.
 */
public final class Registry {
    private static final String TAG = "Registry";

    /**
     * Set only by the constructor. Until initRegistry has run it is null, and any getter or setter
     * throws a NullPointerException.
     */
    private static SharedPreferences prefs;
    /**
     * Holds the last state read by getConciergeState or written by setConciergeState. When it is
     * non-null, reads return this object without consulting prefs.
     */
    @Nullable static MessageData.ConciergeState cachedState;

    private static Registry instance;

    private Registry() {
        prefs = PreferencesManager.getSharedPreferences();
    }

    /**
     * Synchronized so that concurrent first calls still construct a single instance. Later calls
     * only log and leave the existing instance and prefs unchanged.
     */
    public static synchronized void initRegistry() {
        Log.d("REGISTRY", "Init registry");
        if (instance == null) {
            instance = new Registry();
        }
    }

    /**
     * Returns null if initRegistry has not been called yet. Callers chain setters on the result.
     */
    public static Registry get() {
        return instance;
    }

    public static int getAppId() {
        // Falls back to the built-in default when no app id has been stored yet.
        return prefs.getInt("app_id", 1115);
    }

    public static String getCustomerId() {
        return String.valueOf("YOUR_CUSTOMER_ID");
    }

    public static String getTripProfileIdStr() {
        // An unset profile yields the string "-1" rather than null.
        return String.valueOf(getTripProfileId());
    }

    public static int getTripProfileId() {
        return prefs.getInt("trip_profile_id", -1);
    }

    @Nullable public static String getMobileAppIdStr() {
        final int mid = getMobileAppId();
        // Maps the -1 sentinel to null, so an unset id is distinguishable from a stored one. This
        // is unlike getHospitalityTypeId, which returns "-1".
        return mid == -1 ? null : String.valueOf(mid);
    }

    public static int getMobileAppId() {
        return prefs.getInt("mobile_app_id", -1);
    }

    public static String getContentLevelId() {
        // Reads the live Entity rather than prefs, so it can differ from getContentLevels. It
        // returns the list's toString, or "" when the entity or its levels are null.
        return Entity.getEntity() != null && Entity.getEntity().getContentLevels() != null
                ? Entity.getEntity().getContentLevels().toString() : "";
    }

    public static String getDeviceId() {
        return prefs.getString("uuid", "");
    }

    public static String getConciergeUserName() {
        return prefs.getString("cusername", "");
    }

    public static String getConciergeUserCode() {
        return prefs.getString("cusercode", "");
    }

    public static int getConciergeId() {
        return prefs.getInt("cid", 0);
    }

    /**
     * Returns a compile-time constant. It does not read the "distance_threshold" key used by the
     * last-request-location methods.
     */
    public static int getDistanceThreshold() {
        return Constants.DISTANCE_THRESHOLD_VALUE;
    }

    public static Location getLastRequestLocation() {
        // The value is the "latitude:longitude" string written by setLastRequestLocation. For
        // example, "12.5:-3.25" splits into 12.5 and -3.25, because the minus sign is not a
        // separator. When the key was never set, the method returns null.
        String pin = prefs.getString("distance_threshold", null);
        Location location = null;
        if (pin != null) {
            String[] loc = pin.split(":");
            // The provider name is empty because the location is rebuilt from stored numbers, not
            // obtained from a provider.
            location = new Location("");
            location.setLatitude(Double.parseDouble(loc[0]));
            location.setLongitude(Double.parseDouble(loc[1]));
        }
        return location;
    }

    @Nullable public static Configuration.TripProfile getCurrentProfile() {
        // Performs a linear search over the configured profiles by id. The -1 default never
        // matches a real profile, so the result is null until setTripProfile stores an id.
        final int tripProfileId = getTripProfileId();
        Iterator<Configuration.TripProfile> iterator = Configuration.getConfiguration().getTripProfiles().iterator();
        while (iterator.hasNext()) {
            Configuration.TripProfile profile = iterator.next();
            if (profile.getId() == tripProfileId) return profile;
        }
        return null;
    }

    /**
     * Unlike most getters this is an instance method, so it is reached through Registry.get().
     */
    public boolean isPartner() {
        return prefs.getBoolean("is_partner", false);
    }

    public static int getLocationId() {
        return prefs.getInt("locationID", -1);
    }

    public static String getHospitalityTypeId() {
        // An unset value comes back as the string "-1", not null.
        return String.valueOf(prefs.getInt("hospitality_type_id", -1));
    }

    public static String getOriginalEntityIdStr() {
        return String.valueOf(getOriginalEntityId());
    }

    public static int getOriginalEntityId() {
        return prefs.getInt("original_entity_id", -1);
    }

    public static int getOriginalAppId() {
        return prefs.getInt("original_app_id", -1);
    }

    public static boolean hasChoseEntity() {
        return prefs.getBoolean("has_choose_entity", false);
    }

    public static boolean hasChoseLocation() {
        return prefs.getBoolean("has_choose_location", false);
    }

    public static String getBaseMultimediaUrl() {
        return prefs.getString("base_multimedia_url", null);
    }

    public static @Nullable MessageData.ConciergeState getConciergeState() {
        // The JSON is parsed only on a cache miss. If the key is absent, the cache stays null and
        // the next call reads prefs again.
        if (cachedState == null) {
            String stateJson = prefs.getString("Concierge_State", null);
            cachedState = stateJson != null
                    ? new Gson().fromJson(stateJson, MessageData.ConciergeState.class) : null;
        }
        return cachedState;
    }

    public static boolean hasSkipped() {
        return prefs.getBoolean(Constants.SKIP, false);
    }

    public static String getSelectedCategory() {
        return prefs.getString("selected_category", null);
    }

    public static String getEventsSelectedCategory() {
        return prefs.getString("selected_category_events", null);
    }

    public static int getSelectedLocationMenuItem() {
        return prefs.getInt("selected_location_menu_item", 0);
    }

    public static boolean hasLocalExpert() {
        return prefs.getBoolean("has_local_expert", false);
    }

    public static boolean isLocalNotificationsActive() {
        return prefs.getBoolean("local_notifications_service", false);
    }

    public static boolean hasChoseMember() {
        return prefs.getBoolean("has_chose_member", false);
    }

    public static boolean isB2B() {
        // Defaults to true, unlike the other flags, which default to false.
        return prefs.getBoolean("is_b2b", true);
    }

    public static List<Integer> getContentLevels() {
        // Decodes the comma-separated form written by setContentLevels, so "3,7" becomes [3, 7].
        // An empty or missing value yields an empty list rather than null.
        String contentLevelsStr = prefs.getString("content_levels", "");
        List<Integer> contentLevelsList = new ArrayList<>();
        if (!contentLevelsStr.isEmpty()) {
            final String[] contentLevels = contentLevelsStr.split(",");
            for (String contentLevel : contentLevels) {
                contentLevelsList.add(Integer.valueOf(contentLevel));
            }
        }
        return contentLevelsList;
    }

    public static List<Integer> getSkipContentLevels() {
        // Uses the same encoding as getContentLevels, but under the "skip_content_levels" key
        // written by setSkipContentLevels.
        String contentLevelsStr = prefs.getString("skip_content_levels", "");
        List<Integer> contentLevelsList = new ArrayList<>();
        if (!contentLevelsStr.isEmpty()) {
            final String[] contentLevels = contentLevelsStr.split(",");
            for (String contentLevel : contentLevels) {
                contentLevelsList.add(Integer.valueOf(contentLevel));
            }
        }
        return contentLevelsList;
    }

    public static boolean hasChooseContentLevel() {
        return prefs.getBoolean("has_choose_content_level", false);
    }

    public static String getTimezoneName() {
        return prefs.getString("timezone_name", null);
    }

    public static int getSelectedLocationMenuPos() {
        return prefs.getInt("selected_location_menu_pos", 0);
    }

    public static int getCurrentSelectedLocation() {
        return prefs.getInt("current_selected_location", 0);
    }

    public static int getAreaId() {
        return prefs.getInt("area_id", 0);
    }

    public @Nullable static String getEmail() {
        return prefs.getString("email", null);
    }

    public @Nullable static Integer getRoomNumber() {
        return getIntOrNull("room_number");
    }

    public @Nullable static String getRoomNumberStr() {
        Integer i = getRoomNumber();
        // An absent room number becomes "" rather than null, despite the annotation.
        return i == null ? "" : String.valueOf(i);
    }

    public @Nullable static Integer getIntOrNull(String key) {
        // Uses -1 as the "absent" sentinel, so both a missing key and a stored -1 return null.
        int i = prefs.getInt(key, -1);
        return i == -1 ? null : i;
    }

    public Registry setAppId(int appId) {
        prefs.edit().putInt("app_id", appId).apply();
        return instance;
    }

    public Registry setContentLevels(List<Integer> contentLvlIds) {
        // Copies into an int array, unboxing each element, and delegates to the array overload so
        // the encoding lives in one place. A null element throws.
        final int[] ids = new int[contentLvlIds.size()];
        for (int i = 0; i < contentLvlIds.size(); i++) {
            ids[i] = contentLvlIds.get(i);
        }
        setContentLevels(ids);
        return instance;
    }

    public Registry setContentLevels(int[] contentLvlIds) {
        Log.d(TAG, "Set content levels: " + Arrays.toString(contentLvlIds));
        String contentLvls = "";
        // Each id is followed by a comma, so {3, 7} builds "3,7,". The trailing comma is then cut
        // off, giving "3,7". An empty array stays "", which the getter reads back as an empty
        // list.
        for (int i : contentLvlIds) {
            contentLvls += String.valueOf(i) + ",";
        }
        if (!contentLvls.isEmpty())
            contentLvls = contentLvls.substring(0, contentLvls.length() - 1);

        Log.d(TAG, "Set content levels: " + contentLvls);
        prefs.edit().putString("content_levels", contentLvls).apply();
        return instance;
    }

    public Registry setSkipContentLevels(List<Integer> contentLvlIds) {
        // Mirrors setContentLevels(List), delegating to the int array overload below.
        final int[] ids = new int[contentLvlIds.size()];
        for (int i = 0; i < contentLvlIds.size(); i++) {
            ids[i] = contentLvlIds.get(i);
        }
        setSkipContentLevels(ids);
        return instance;
    }

    public Registry setSkipContentLevels(int[] contentLvlIds) {
        Log.d(TAG, "Set content levels: " + Arrays.toString(contentLvlIds));
        String contentLvls = "";
        // Uses the same encoding as setContentLevels, with the trailing comma removed. Only the
        // preference key differs.
        for (int i : contentLvlIds) {
            contentLvls += String.valueOf(i) + ",";
        }
        if (!contentLvls.isEmpty())
            contentLvls = contentLvls.substring(0, contentLvls.length() - 1);

        Log.d(TAG, "Set content levels: " + contentLvls);
        prefs.edit().putString("skip_content_levels", contentLvls).apply();
        return instance;
    }

    public Registry setChooseContentLevel() {
        prefs.edit().putBoolean("has_choose_content_level", true).apply();
        return instance;
    }

    public Registry setConciergeId(int cid) {
        // A negative id removes the key, so getConciergeId falls back to 0. Zero itself is stored.
        putIfPositive("cid", cid);
        return instance;
    }

    public Registry setConciergeUserName(@Nullable String cUsername) {
        // SharedPreferences treats a null value as a removal, so passing null makes
        // getConciergeUserName return "".
        prefs.edit().putString("cusername", cUsername).apply();
        return instance;
    }

    public Registry setConciergeUserCode(@Nullable String cUserCode) {
        prefs.edit().putString("cusercode", cUserCode).apply();
        return instance;
    }

    public Registry setLastRequestLocation(Location distanceThreshold) {
        // Joins latitude and longitude with ':' in the format that getLastRequestLocation splits.
        // Both values are written as Java's decimal text for a double.
        String latLon = String.valueOf(distanceThreshold.getLatitude()) + ":" + String.valueOf(distanceThreshold.getLongitude());
        prefs.edit().putString("distance_threshold", latLon).apply();
        return instance;
    }

    public Registry setIsPartner(boolean isPartner) {
        prefs.edit().putBoolean("is_partner", isPartner).apply();
        return instance;
    }

    public Registry setTripProfile(int id) {
        prefs.edit().putInt("trip_profile_id", id).apply();
        return instance;
    }

    public Registry setLocationId(int id) {
        prefs.edit().putInt("locationID", id).apply();
        return instance;
    }

    public Registry setHospitalityTypeId(int id) {
        prefs.edit().putInt("hospitality_type_id", id).apply();
        return instance;
    }

    public Registry setOriginalEntityId(int id) {
        prefs.edit().putInt("original_entity_id", id).apply();
        return instance;
    }

    public Registry setMobileAppId(int id) {
        prefs.edit().putInt("mobile_app_id", id).apply();
        return instance;
    }

    public Registry setChoseEntity() {
        prefs.edit().putBoolean("has_choose_entity", true).apply();
        return instance;
    }

    public Registry setChoseLocation() {
        prefs.edit().putBoolean("has_choose_location", true).apply();
        return instance;
    }

    public Registry setBaseMultimediaUrl(String url) {
        prefs.edit().putString("base_multimedia_url", url).apply();
        return instance;
    }

    public Registry setConciergeState(MessageData.ConciergeState state) {
        // The cache is updated before the write, so getConciergeState returns the new object
        // immediately, regardless of when apply persists it.
        cachedState = state;
        String json = new Gson().toJson(state);
        Log.d(TAG, "State saved: " + json);
        prefs.edit().putString("Concierge_State", json).apply();
        return instance;
    }

    public Registry setSkip() {
        prefs.edit().putBoolean(Constants.SKIP, true).apply();
        return instance;
    }

    public Registry setSelectedCategory(String selectedCategory) {
        prefs.edit().putString("selected_category", selectedCategory).apply();
        return instance;
    }

    public Registry setEventsSelectedCategory(String selectedCategory) {
        prefs.edit().putString("selected_category_events", selectedCategory).apply();
        return instance;
    }

    public Registry setSelectedMenuItem(int selectedMenuItem) {
        prefs.edit().putInt("selected_location_menu_item", selectedMenuItem).apply();
        return instance;
    }

    public Registry setLocalExpert(boolean has) {
        prefs.edit().putBoolean("has_local_expert", has).apply();
        return instance;
    }

    public Registry setChoseGroupMember(int groupId) {
        // Both keys go through one editor and one apply, so they are committed together. Nothing
        // in this class reads "group_member_id".
        prefs.edit()
                .putBoolean("has_chose_member", true)
                .putInt("group_member_id", groupId)
                .apply();
        return instance;
    }

    public Registry setIsB2B(boolean isB2B) {
        prefs.edit().putBoolean("is_b2b", isB2B).apply();
        return instance;
    }

    public Registry setLocalNotificationsService() {
        prefs.edit().putBoolean("local_notifications_service", true).apply();
        return instance;
    }

    public Registry setOriginalAppId(int originalAppId) {
        prefs.edit().putInt("original_app_id", originalAppId).apply();
        return instance;
    }

    public Registry setTimezoneName(String name) {
        prefs.edit().putString("timezone_name", name).apply();
        return instance;
    }

    public Registry setLocationMenuPos(int pos) {
        prefs.edit().putInt("selected_location_menu_pos", pos).apply();
        return instance;
    }

    public Registry setCurrentSelectedLocation(MySightLocationManager.LOCATION value) {
        // Stores the enum's ordinal, so reordering the LOCATION constants would change what
        // previously stored values mean. getCurrentSelectedLocation returns the raw int.
        prefs.edit().putInt("current_selected_location", value.ordinal()).apply();
        return this;
    }

    public Registry setAreaId(int id) {
        prefs.edit().putInt("area_id", id).apply();
        return this;
    }

    public Registry setEmail(String email) {
        // Only addresses matching the platform email pattern are stored. A rejected address leaves
        // any previous value in place. A null argument throws, because the matcher needs a
        // non-null input.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
            prefs.edit().putString("email", email).apply();
        else
            Log.w(TAG, "EMAIL " + email + " IS INVALID.");
        return this;
    }

    public Registry setRoomNumber(int roomNumber) {
        // A negative number removes the key, so getRoomNumber returns null and getRoomNumberStr
        // returns "".
        putIfPositive("room_number", roomNumber);
        return this;
    }

    public void putIfPositive(String key, int value) {
        // Only negative values remove the key, so zero is stored. Removing the key lets each
        // getter's default take over.
        if (value < 0) prefs.edit().remove(key).apply();
        else prefs.edit().putInt(key, value).apply();
    }

    public static boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public static void clean(String... keys) {
        // All removals share one editor and one apply. Keys that are not present are ignored, and
        // an empty argument list only triggers an empty apply.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Resets only the listed onboarding and selection keys, and the entity's time zone. Removing
     * "clarice_welcome" makes shouldShowClariceWelcome return true again. Content levels, trip
     * profile and the concierge data are kept.
     */
    public static void clear() {
        // Once these keys are removed, their getters return defaults again. For example, isPartner
        // becomes false and getMobileAppIdStr becomes null.
        clean(Constants.SKIP,
                "has_choose_location",
                "has_choose_entity",
                "selected_category",
                "selected_category_events",
                "has_chose_member",
                "clarice_welcome",
                "is_partner",
                "mobile_app_id",
                Constants.TIMEZONE_NAME);
    }


    public static void print() {
        // Logs the raw stored map first, then the values through their getters, so defaults such
        // as -1 or "" appear for unset keys.
        Log.d(TAG, prefs.getAll().toString());
        Log.d(TAG, "————————————");
        Log.d(TAG, "CustomerId: " + getCustomerId());
        Log.d(TAG, "AppId: " + getAppId());
        Log.d(TAG, "DeviceId: " + getDeviceId());
        Log.d(TAG, "TripProfileId: " + getTripProfileIdStr());
        Log.d(TAG, "ContentLevels: " + getContentLevels());
        Log.d(TAG, "LocationId: " + getLocationId());
        Log.d(TAG, "OriginalEntityId: " + getOriginalEntityIdStr());
        Log.d(TAG, "MobileAppId: " + getMobileAppIdStr());
        Log.d(TAG, "CUsername: " + getConciergeUserName());
        Log.d(TAG, "CUsercode: " + getConciergeUserCode());
        Log.d(TAG, "ConciergeId: " + getConciergeId());
    }

    public static boolean shouldShowClariceWelcome() {
        // Defaults to true, so the welcome shows until setClariceWelcomeDisplayed stores false.
        return prefs.getBoolean("clarice_welcome", true);
    }

    public Registry setClariceWelcomeDisplayed() {
        prefs.edit().putBoolean("clarice_welcome", false).apply();
        return this;
    }
}
