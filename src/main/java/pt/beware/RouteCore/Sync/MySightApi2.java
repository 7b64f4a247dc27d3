/*
 * Builds the semicolon-separated query strings for translation, route, activity and roadbook
 * requests. It passes each string, with the JSON class to parse into, to the inherited get or load
 * methods and returns the resulting bolts Task. A static initializer sets the inherited
 * URL_PRODUCTION and URL_STAGING fields and creates the one shared instance, so every static
 * method works through sInstance. Route listing and route description pick their query from the
 * is_b2b preference. The B2C form adds trip profile, location, content level and
 * reference-position parameters.
 */
package pt.beware.RouteCore.Sync;

import android.support.annotation.Nullable;

import bolts.Task;

import com.renleren.common.ApiClient;
import com.renleren.common.VolleyApiClient;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.BewareApi;
import pt.beware.common.PushNotificationApi;
import pt.beware.common.TranslationsJSON;

public class MySightApi2 extends BewareApi {
    private static String sTAG = CodeUtils.getTag(MySightApi2.class);

    /**
     * Assigned once in the static block when the class loads, so it is set before any static
     * method here can run.
     */
    protected static MySightApi2 sInstance;

    public static MySightApi2 Get() {
        return sInstance;
    }

    private MySightApi2() {
        super(new VolleyApiClient());
    }

    private MySightApi2(ApiClient client) {
        super(client);
    }

    static {
        // These are inherited static fields; the block assigns them first and only then builds the
        // instance.
        URL_PRODUCTION = "http://api-production.example";
        URL_STAGING = "http://api-staging.example";

        sInstance = new MySightApi2();
    }


    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations() {
        return sInstance.get("translationlabels=true", TranslationsJSON.TranslationsContainerJSON.class);
    }

    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations(boolean offline) {
        // The offline path loads the local file translationlabels.json; otherwise this makes the
        // same request as the no-argument overload.
        return offline
                ? sInstance.load("translationlabels.json", TranslationsJSON.TranslationsContainerJSON.class)
                : getAppTranslations();
    }

    /*
     * B2B: routelisting=true
     * B2C: routelisting=true;tripprofiles=36;locationid=1;contentlevels=[1,2]
     */
    public static Task<RouteListingJSON> getRouteListing(@Nullable ArrayList<Integer> contentLevels) {

        // A missing preference counts as B2B, so the short query is the default.
        final boolean isB2B = PreferencesManager.getSharedPreferences().getBoolean("is_b2b", true);
        Log.d("API_API", "Is B2B: " + isB2B);

        Task<RouteListingJSON> task;
        if (!isB2B) {
            int locId = PreferencesManager.getParameter(null, "locationID", 0);
            int tripProf = PreferencesManager.getParameter(null, "trip_profile_id", 0);
            Log.d("API_API", "Trip profile: "+tripProf);
            // Missing preferences fall back to 0. With trip profile 36, location 1 and levels [1,
            // 2], this builds
            // "routelisting=true;tripprofiles=36;locationid=1;contentlevels=[1,2]"; a null list
            // sends "contentlevels=[]".
            task = sInstance.get("routelisting=true;tripprofiles="+tripProf+";locationid="+locId+";contentlevels="+getQueryParamFromList(contentLevels), RouteListingJSON.class);
        } else
            task = sInstance.get("routelisting=true", RouteListingJSON.class);
        return task;
    }

    public static Task<RouteDescriptionJSON> getRouteDescription(int routeID) {
        return sInstance.get("routedescription=true;routeid="+routeID, RouteDescriptionJSON.class);
    }

    /*
     * B2B: routedescription=true;routeid=1083
     * B2C: routedescription=true;routeid=1083;contentlevels=1;tripprofiles=6;reflatitude=0.0;reflongitude=0.0
     */
    public static Task<RouteDescriptionJSON> getRouteDescriptionV2(int routeID, ArrayList<Integer> contentLevels, ArrayList<Integer> tripProfiles, String refLat, String refLon) {

        final boolean isB2B = PreferencesManager.getSharedPreferences().getBoolean("is_b2b", true);

        Task<RouteDescriptionJSON> res;

        if (!isB2B) {
            String tps = getQueryParamFromList(tripProfiles);
            String cls = getQueryParamFromList(contentLevels);
            // refLat and refLon are inserted exactly as given, so the caller chooses their number
            // format.
            res = sInstance.get("routedescription=true;routeid="+routeID+";contentlevels="+cls+";tripprofiles="+tps+";reflatitude="+refLat+";reflongitude="+refLon, RouteDescriptionJSON.class);
        }
        else res = getRouteDescription(routeID);
        return res;
    }

    /**
     * Examples: [1] gives "1", [1, 2] gives "[1,2]", and an empty or null list gives "[]".
     */
    public static String getQueryParamFromList(@Nullable List<?> contentLevels) {
        // A null list gets the same "[]" text as an empty one.
        if (contentLevels == null) return "[]";
        // Content levels to string format
        String contentLevelsString;

        // If the list is only made of one item, that one will be used, without using the array format
        if (contentLevels.size() == 1) contentLevelsString = String.valueOf(contentLevels.get(0));
        else contentLevelsString = "[" + StringUtils.join(contentLevels,',') + "]";
        return contentLevelsString;
    }

    public static Task<ActivitiesJSON> getActivities(int routeId) {
        return sInstance.get("activitiesresponse=true;routeid="+routeId, ActivitiesJSON.class);
    }

    public static Task<RoadbooksJSON> getRoadbooks() {
        return sInstance.get("roadbooklisting=true", RoadbooksJSON.class);
    }

    public static PushNotificationApi getPushNotificationApi() {
        // Returns the push notification API held by the shared instance.
        return sInstance.getPushNotificationAPI();
    }
}
