/*
 * Records analytics through BaseApp.analyticsEvents from static methods grouped by screen. Each
 * group fixes its category string in C, and each method passes a fixed action name plus, where it
 * takes an argument, a label drawn from it. Methods taking a model object read its id or name, so
 * a null argument throws NullPointerException before anything is sent. Labels that combine two
 * values go through label. Nothing is stored, so calls may come in any order.
 */
package pt.beware.wdaa.common.keys;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.Requests.RequestsFormFragment.RequestContentType;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.services.LocationsB2C;

/**
 * Analytics events: the nested class names the category, the method the action, and the argument
 * (its id, or its name) the label.
 */
public final class StatisticConstants {

    /**
     * The private constructor means the class is only used through its static members.
     */
    private StatisticConstants() {}

    /**
     * Joins the string forms of both values with one space: a screen type and the id 12 give the
     * type's text, a space, then "12". A null value becomes the text "null", so a missing id still
     * yields a label.
     */
    private static String label(Object a, Object b) {
        return a + " " + b;
    }

    public static final class Accommodation {
        private static final String C = "Accommodation";
        /**
         * Every accommodation action is labelled with the entity id, so events can be grouped per
         * accommodation.
         */
        public static void select(Entity e) { BaseApp.analyticsEvents(C, "select", e.getId()); }
        public static void mapDetail(Entity e) { BaseApp.analyticsEvents(C, "mapDetail", e.getId()); }
        public static void directions(Entity e) { BaseApp.analyticsEvents(C, "directions", e.getId()); }
        public static void info(Entity e) { BaseApp.analyticsEvents(C, "info", e.getId()); }
        public static void contacts(Entity e) { BaseApp.analyticsEvents(C, "contacts", e.getId()); }
        public static void facilities(Entity e) { BaseApp.analyticsEvents(C, "facilities", e.getId()); }
        public static void requests(Entity e) { BaseApp.analyticsEvents(C, "requests", e.getId()); }
        public static void listNearBy(Entity e) { BaseApp.analyticsEvents(C, "listNearBy", e.getId()); }
        public static void facilityDetail(Entity e) { BaseApp.analyticsEvents(C, "facilityDetail", e.getId()); }
        /**
         * openTab is labelled with the AppView id rather than an entity, so tab opens are not tied
         * to an accommodation.
         */
        public static void openTab(AppView v) { BaseApp.analyticsEvents(C, "openTab", v.getId()); }
    }

    public static final class B2BHome {
        private static final String C = "B2BHome";
        /**
         * Actions without a subject use the two-argument call and carry no label.
         */
        public static void clickSettings() { BaseApp.analyticsEvents(C, "clickSettings"); }
        /**
         * screenId is a boxed Integer, so a missing id still produces a label ending in "null"
         * rather than failing.
         */
        public static void clickMenu(ScreenType type, Integer screenId) { BaseApp.analyticsEvents(C, "clickMenu", label(type, screenId)); }
        public static void clickWeather() { BaseApp.analyticsEvents(C, "clickWeather"); }
        public static void clickChooseGroup() { BaseApp.analyticsEvents(C, "clickChooseGroup"); }
    }

    public static final class Chat {
        private static final String C = "Chat";
        /**
         * The source string is passed through unchanged as the label.
         */
        public static void select(String source) { BaseApp.analyticsEvents(C, "select", source); }
        /**
         * The concierge id is passed as an int, not as text.
         */
        public static void post(int conciergeId) { BaseApp.analyticsEvents(C, "post", conciergeId); }
        // The name and the phone number are the user's own: only the fact is recorded.
        public static void registerName(String name) { BaseApp.analyticsEvents(C, "registerName"); }
        public static void registerPhone(String phone) { BaseApp.analyticsEvents(C, "registerPhone"); }
    }

    public static final class Collections {
        private static final String C = "Collections";
        /**
         * The category is the literal in C, not the class name, so renaming a nested class leaves
         * the reported category unchanged.
         */
        public static void list() { BaseApp.analyticsEvents(C, "list"); }
        public static void select(Route r) { BaseApp.analyticsEvents(C, "select", r.getId()); }
        public static void mapDetail(Route r) { BaseApp.analyticsEvents(C, "mapDetail", r.getId()); }
        /**
         * openRoutePlace is labelled with the route's id, not the place's.
         */
        public static void openRoutePlace(Route r) { BaseApp.analyticsEvents(C, "openRoutePlace", r.getId()); }
    }

    public static final class Custom {
        private static final String C = "Custom";
        /**
         * This uses the same action name as Accommodation.openTab; only the category tells the two
         * apart.
         */
        public static void openTab(AppView v) { BaseApp.analyticsEvents(C, "openTab", v.getId()); }
    }

    public static final class Events {
        private static final String C = "Events";
        public static void list() { BaseApp.analyticsEvents(C, "list"); }
        /**
         * The filter type is passed raw, so whatever string the caller holds becomes the label.
         */
        public static void filter(String type) { BaseApp.analyticsEvents(C, "filter", type); }
        public static void mapList() { BaseApp.analyticsEvents(C, "mapList"); }
        public static void select(Event e) { BaseApp.analyticsEvents(C, "select", e.getId()); }
        public static void openLink(Event e) { BaseApp.analyticsEvents(C, "openLink", e.getId()); }
        public static void mapDetail(Event e) { BaseApp.analyticsEvents(C, "mapDetail", e.getId()); }
        public static void directions(Event e) { BaseApp.analyticsEvents(C, "directions", e.getId()); }
    }

    public static final class Experiences {
        private static final String C = "Experiences";
        /**
         * The interval is labelled with its name rather than an id.
         */
        public static void filterTime(HomeActivity.Interval i) { BaseApp.analyticsEvents(C, "filterTime", i.getName()); }
        public static void open(ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> e) {
            // Experiences are labelled by name, so two experiences with the same name produce
            // identical labels.
            BaseApp.analyticsEvents(C, "open", e.getExperienceName());
        }
        /**
         * The begin and end variants differ only in their action name; the name argument is passed
         * through as given.
         */
        public static void openListFromBegin(String name) { BaseApp.analyticsEvents(C, "openListFromBegin", name); }
        public static void openListFromEnd(String name) { BaseApp.analyticsEvents(C, "openListFromEnd", name); }
    }

    public static final class Favorites {
        private static final String C = "Favorites";
        public static void list() { BaseApp.analyticsEvents(C, "list"); }
        /**
         * A favourite opened here is labelled with the point id, like Places.select; the category
         * keeps the two apart.
         */
        public static void open(Point p) { BaseApp.analyticsEvents(C, "open", p.getId()); }
        public static void mapList() { BaseApp.analyticsEvents(C, "mapList"); }
    }

    public static final class Hamburguer {
        private static final String C = "Hamburguer";
        public static void suggestions() { BaseApp.analyticsEvents(C, "suggestions"); }
        public static void places() { BaseApp.analyticsEvents(C, "places"); }
        public static void collections() { BaseApp.analyticsEvents(C, "collections"); }
        public static void settings() { BaseApp.analyticsEvents(C, "settings"); }
        public static void events() { BaseApp.analyticsEvents(C, "events"); }
        public static void localExpert() { BaseApp.analyticsEvents(C, "localExpert"); }
        public static void weather() { BaseApp.analyticsEvents(C, "weather"); }
        /**
         * The flag is sent as the text "true" or "false".
         */
        public static void changeCity(boolean changed) { BaseApp.analyticsEvents(C, "changeCity", String.valueOf(changed)); }
    }

    public static final class LocalExpert {
        private static final String C = "LocalExpert";
        public static void list() { BaseApp.analyticsEvents(C, "list"); }
    }

    public static final class Places {
        private static final String C = "Places";
        public static void list() { BaseApp.analyticsEvents(C, "list"); }
        /**
         * Places uses the same action names as Events for list, filter, mapList, select, openLink,
         * mapDetail and directions, so reports separate them only by category.
         */
        public static void filter(String type) { BaseApp.analyticsEvents(C, "filter", type); }
        public static void mapList() { BaseApp.analyticsEvents(C, "mapList"); }
        public static void select(Point p) { BaseApp.analyticsEvents(C, "select", p.getId()); }
        public static void openLink(Point p) { BaseApp.analyticsEvents(C, "openLink", p.getId()); }
        public static void mapDetail(Point p) { BaseApp.analyticsEvents(C, "mapDetail", p.getId()); }
        /**
         * Adding and removing a favourite are separate actions with the same point-id label.
         */
        public static void addFavorite(Point p) { BaseApp.analyticsEvents(C, "addFavorite", p.getId()); }
        public static void removeFavorite(Point p) { BaseApp.analyticsEvents(C, "removeFavorite", p.getId()); }
        public static void directions(Point p) { BaseApp.analyticsEvents(C, "directions", p.getId()); }
    }

    public static final class Requests {
        private static final String C = "Requests";
        /**
         * openWeb and openForm combine the content type and id through label; a null contentId
         * gives a label ending in "null".
         */
        public static void openWeb(RequestContentType type, Long contentId) { BaseApp.analyticsEvents(C, "openWeb", label(type, contentId)); }
        public static void openForm(RequestContentType type, Long contentId) { BaseApp.analyticsEvents(C, "openForm", label(type, contentId)); }
        /**
         * select and send pass the Long id alone, without a type.
         */
        public static void select(Long contentId) { BaseApp.analyticsEvents(C, "select", contentId); }
        public static void send(Long contentId) { BaseApp.analyticsEvents(C, "send", contentId); }
    }

    public static final class TripConfig {
        private static final String C = "TripConfig";
        /**
         * A trip profile is recorded by its int id; selectContentLevel records no level at all.
         */
        public static void selectTripProfile(int id) { BaseApp.analyticsEvents(C, "selectTripProfile", id); }
        public static void selectContentLevel() { BaseApp.analyticsEvents(C, "selectContentLevel"); }
        public static void skip() { BaseApp.analyticsEvents(C, "skip"); }
        public static void search() { BaseApp.analyticsEvents(C, "search"); }
        public static void selectAccommodation(EntityLocation e) { BaseApp.analyticsEvents(C, "selectAccommodation", e.getId()); }
        public static void map() { BaseApp.analyticsEvents(C, "map"); }
        /**
         * A city is labelled with its location id from LocationsB2C, and an accommodation with its
         * EntityLocation id.
         */
        public static void selectCity(LocationsB2C l) { BaseApp.analyticsEvents(C, "selectCity", l.getLocationId()); }
    }
}
