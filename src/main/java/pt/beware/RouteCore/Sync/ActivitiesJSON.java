/*
 * Holds a route's activities response: the activity list and the translations sent with it.
 */
package pt.beware.RouteCore.Sync;

import java.util.List;

import pt.beware.RouteCore.RouteActivity;
import pt.beware.common.TranslationsJSON;

public class ActivitiesJSON {

    public List<RouteActivity> activities;
    public TranslationsJSON translations;
}
