package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.JSONDeserializable;

import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.common.TranslationsJSON;

/**
 * Response of getRouteListing: the routes (see Route for their fields) and their translations.
 */
public class RouteListingJSON implements JSONDeserializable {

    ArrayList<Route> routes;

    TranslationsJSON translations;

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public TranslationsJSON getTranslations() {
        return translations;
    }

    /** A listing without routes or translations reads as empty. */
    @Override
    public void afterDeserialization() {
        if (routes == null) routes = new ArrayList<>();
        if (translations == null) translations = new TranslationsJSON();
        for (Route route : routes) {
            route.afterDeserialization();
        }
    }
}
