/*
 * Static helpers that turn app requests into query strings for the shared MySightApi2 client and
 * return bolts Tasks typed to each response class. Queries are semicolon-separated key=value
 * pairs. The "get" methods fetch from the server, while the "load" methods name a JSON file
 * instead. Several methods check Registry.isB2B() and then send a shorter query that ignores their
 * arguments. getContents is the one method that reshapes its result, chaining a continuation that
 * unwraps a list from a wrapper object.
 */
package pt.beware.wdaa.services;

import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.BewareApi;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.Time;
import pt.beware.wdaa.screens.ViewContent;

public final class API {
    private static final String TAG = CodeUtils.getTag(API.class);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private API() {}
    
    public static Task<Entity.EntityData> getEntity() {
        Log.d(TAG, "Overriding app id");
        Integer appId = Registry.getMobileAppId();
        // Registry reports a missing mobile app id as -1, which is turned into null before it is
        // passed to get4.
        if (appId == -1) appId = null;
        int sourceAppId = MySightApi2.Get().getAppId();
        // B2B builds send the bare query. Otherwise the client's own app id is added, e.g. sourceAppId
        // 7 gives "entities=true;sourceApplicationId=7".
        final String s = Registry.isB2B() ? "" : ";sourceApplicationId=" + sourceAppId;
        return MySightApi2.Get().get4("entities=true"+s, appId, Entity.EntityData.class);
    }

    /**
     * Sends the same "entities=true" query as getEntity, but through get, with no app id and no
     * sourceApplicationId suffix.
     */
    public static Task<Entity.EntityData> getEntitySilent() {
        return MySightApi2.Get().get("entities=true", Entity.EntityData.class);
    }

    public static Task<Entity.EntityData> loadEntity() {
        return MySightApi2.Get().load("entities.json", Entity.EntityData.class);
    }

    public static Task<NearByPoint.NearPointsData> getNearbyPoints() {
        return MySightApi2.Get().get("points=true", NearByPoint.NearPointsData.class);
    }
    
    /**
     * Outside B2B the reference point is added as given. For example, "38.7", "-9.1" and "5" give
     * "points=true;reflatitude=38.7;reflongitude=-9.1;refradius=5". B2B builds drop all three
     * arguments and use getNearbyPoints.
     */
    public static Task<NearByPoint.NearPointsData> getNearbyPointsV2(String refLat, String refLon, String refRadius) {
        if (!Registry.isB2B()) {
            return MySightApi2.Get().get("points=true;reflatitude=" + refLat
                             + ";reflongitude=" + refLon
                             + ";refradius=" + refRadius, NearByPoint.NearPointsData.class);
        } else {
            return getNearbyPoints();
        }
    }

    /**
     * In B2B builds locationID, contentLevels and tripProfile are all ignored. Otherwise they are
     * sent as filters, with contentLevels formatted by MySightApi2.getQueryParamFromList.
     */
    public static Task<Event.EventsData> getEvents(int locationID, @Nullable ArrayList<Integer> contentLevels, int tripProfile) {
        Task<Event.EventsData> task;
        if (Registry.isB2B()) {
            task = MySightApi2.Get().get("events=true", Event.EventsData.class);
        } else {
            String url = "events=true;locationid=" + locationID +
                         ";contentlevels=" + MySightApi2.getQueryParamFromList(contentLevels) +
                         ";tripprofiles=" + tripProfile;
            final String storedLocationIDStr = Registry.getMobileAppIdStr();
            // The hospitality app id is added only when Registry holds one as a string, so a null
            // value leaves the key out of the query.
            if (storedLocationIDStr != null) {
                url += ";hospitalitymobileappid=" + storedLocationIDStr;
            }
            task = MySightApi2.Get().get(url, Event.EventsData.class);
        }
        return task;
    }

    public static Task<LocationsB2C.LocationData> getLocations() {
        return MySightApi2.Get().get("entitylocations=true", LocationsB2C.LocationData.class);
    }


    public static Task<EntityLocation.LocationEntitiesData> getLocationsEntities(int locationid) {
        return MySightApi2.Get().get("locationentities=true;locationid=" + locationid, EntityLocation.LocationEntitiesData.class);
    }
    
    /**
     * The arguments are concatenated as given. For example, location 3 with type "hotel" gives
     * "locationentities=true;locationid=3;hospitalityType=hotel;reflatitude=...;reflongitude=...".
     */
    public static Task<EntityLocation.LocationEntitiesData> getLocationsEntitiesV2(int locationid, String lat, String lon, String hospitalityType) {
        return MySightApi2.Get().get("locationentities=true;locationid=" + locationid 
                            + ";hospitalityType=" + hospitalityType
                            + ";reflatitude=" + lat
                            + ";reflongitude=" + lon, EntityLocation.LocationEntitiesData.class);
    }

    public static Task<EntityLocation.LocationEntitiesData> loadLocationsEntities() {
        return MySightApi2.Get().load("locationentities.json", EntityLocation.LocationEntitiesData.class);
    }

    public static Task<LocationsB2C.LocationData> loadLocationB2C() {
        return MySightApi2.Get().load("locations.json", LocationsB2C.LocationData.class);
    }

    public static Task<Configuration.ConfigurationData> getConfiguration() {
        return MySightApi2.Get().get("appbaseconfig=true", Configuration.ConfigurationData.class);
    }
    
    public static Task<Configuration.ConfigurationData> loadConfiguration() {
        return MySightApi2.Get().load("appbaseconfig.json", Configuration.ConfigurationData.class);
    }

    /**
     * Sends exactly the same query as getConfiguration.
     */
    public static Task<Configuration.ConfigurationData> getConfigurationSilent() {
        return MySightApi2.Get().get("appbaseconfig=true", Configuration.ConfigurationData.class);
    }

    /**
     * Unlike the other queries, get3 receives a full URL here, with the coordinates placed
     * directly into its parameters.
     */
    public static Task<Time> getTime(String lat, String lon) {
        return MySightApi2.Get().get3("http://api.timezonedb.com/?lat="+lat+"&lng="+lon+"&format=json&key=YOUR_TIMEZONEDB_KEY", Time.class);
    }




    /**
     * The pin is appended to the query exactly as received.
     */
    public static Task<ServerResponse> getPin(String pin) {
        return MySightApi2.Get().get2("customerid=YOUR_CUSTOMER_ID;applicationid=12;pinvalidation=true;pin=" + pin, ServerResponse.class);
    }

    /**
     * Response type for getPin. Its single field, applicationid, is read through getApplicationId
     * and printed by toString.
     */
    public static class ServerResponse {
        int applicationid;

        public int getApplicationId() {
            return applicationid;
        }

        @Override
        public String toString() {
            return "ServerResponse{" +
                   "applicationid=" + applicationid +
                   '}';
        }
    }


    /**
     * The language is always sent as "en", and the query text is appended without changes.
     */
    public static Task<EntityLocation.LocationEntitiesData> search(int locationId, String query) {
        return MySightApi2.Get().get("hotelsearch=true;locationid=" + locationId + ";language=en;query=" + query, EntityLocation.LocationEntitiesData.class);
    }
    
    
    public static Task<ArrayList<ViewContent>> getContents(String contentsURL, final String language) {
        // replaceFirst changes only the first "language=null", so a URL that already names a
        // language is sent as it is. A null language argument produces "language=null" again.
        contentsURL = contentsURL.replaceFirst("language=null", "language=" + language);
        final String host = BewareApi.URL_PRODUCTION;
        // The production host is prepended because contentsURL is a relative path. onSuccess runs
        // only when the fetch succeeds, so a failed fetch is passed on to the caller's task
        // unchanged.
        return MySightApi2.Get().get3(host + contentsURL, InternalViewContentsJSON.class).onSuccess(new Continuation<InternalViewContentsJSON, ArrayList<ViewContent>>() {
            @Override
            public ArrayList<ViewContent> then(Task<InternalViewContentsJSON> task) throws Exception {
                return task.getResult().contents;
            }
        });
    }
    
    /**
     * Wrapper that matches the fetched JSON, and getContents returns only its contents list.
     */
    protected class InternalViewContentsJSON {
    
        ArrayList<ViewContent> contents;
    }

    
    
}
