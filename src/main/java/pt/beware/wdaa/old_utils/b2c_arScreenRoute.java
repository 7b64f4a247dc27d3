/*
 * Shows a whole route in augmented reality. A caller builds the intent with getIntent or
 * IntentBuilder, which put the route in a static weak reference and its id in an extra. onCreate
 * reuses the cached route when the ids match, or else loads it from RouteCore. It then adds or
 * recovers the ArFragment and styles the nav bar. As AR data source it asks for SPECIFIC_POINTS
 * mode and supplies every stop of the route.
 */
package pt.beware.wdaa.old_utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ar.ArFragment;
import pt.beware.wdaa.services.Configuration;

/**
 * Unlike the single-point screen, it keeps running when no route resolves: the title stays unset
 * and getPoints returns null.
 */
public class b2c_arScreenRoute extends CFActivity implements ArFragment.ARDataSourceDelegate {

    private static final String TAG = CodeUtils.getTag(b2c_arScreenRoute.class);

    protected static final String ROUTE_KEY = "route";
    public static final int NO_COLOR = 0;
    protected Route route;
    protected Point routePoint;
    /**
     * Static fields separate from the point screen's; build and getIntent write cachedRoute, and
     * onCreate reads it once.
     */
    @Nullable protected static WeakReference<Route> cachedRoute;
    @Nullable protected static WeakReference<Point> cachedPoint;
    private Integer originalId;
    /**
     * Set to the configured main color only when a route resolves.
     */
    private int color;
    private ArFragment arFragment;

    private View realTabContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first so that route is set, or left null, before the layout and nav bar are built.
        getSelectedRoute();

        // configNavs reads route.getName() when a route has been found by this point.
        setContentView(R.layout.arscreen);

        // A new fragment is added only on first creation; after recreation the restored one is
        // found by container id, so no duplicate is stacked.
        if (savedInstanceState == null) {
            arFragment = new ArFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, arFragment).commit();
        } else {
            arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        }

        configNavs();
    }

    @Override public ArFragment.ARMode getArMode() {
        // Asks the AR fragment to show the specific points from getPoints rather than a manually
        // set point.
        return ArFragment.ARMode.SPECIFIC_POINTS;
    }

    @Override public List<Point> getPoints() {
        // Copies every stop from the route's sparse array into a new list on each call; with no
        // route it returns null.
        return route != null ? ListUtils.sparseArrayToList(new ArrayList<Point>(), route.getAllStops()) : null;
    }

    @Override public void setupAr(ArFragment arFragment) {

    }

    /**
     * Same styling as the point screen, but the title comes from the route name and is set only
     * when a route exists.
     */
    private void configNavs() {
        NavBar navBarb2cPoint = ((NavBar) findViewById(R.id.navbarar));
        navBarb2cPoint.setBackgroundResource(R.drawable.gradientimgtop);
        navBarb2cPoint.setBackButtonDrawable(ImageUtils.tint(getResources(), R.drawable.back2x,
                Configuration.getSubtitleColor()));
        if (route != null) navBarb2cPoint.setTitle(route.getName());
        navBarb2cPoint.setTextColor(Configuration.getSubtitleColor());
        navBarb2cPoint.noExitButton();
        navBarb2cPoint.noMenuButton();
        navBarb2cPoint.noCenterBtNav();
        navBarb2cPoint.noSearchNav();
        navBarb2cPoint.noInnerRightButton();
        navBarb2cPoint.noFilterNav();
        navBarb2cPoint.noLeftDownButton();
        navBarb2cPoint.noOuterRightButton();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void getSelectedRoute() {

        // -1 marks a missing extra; in that case a still-reachable cached route is used with no id
        // check.
        final int routeId = getIntent().getIntExtra(ROUTE_KEY, -1);

        route = cachedRoute != null ? cachedRoute.get() : null;
        if (routeId != -1) {
            // A cached route is reused only when its id equals the extra; otherwise RouteCore's
            // lookup replaces it, possibly with null.
            if (route == null || route.getId() != routeId) {
                route = RouteCore.getCore().getRoute(routeId);
            }
        }

        if (route == null) {
            Log.d(TAG, "No Route");
        } else {
            this.color = Configuration.getMainColor();
        }
    }

    private boolean isRoutePoint() {
        return (route != null && routePoint instanceof RoutePoint);
    }

    void setupTab(Tab title, Class aClass, @Nullable Bundle intent) {
    }

    /***
     *
     * @param context - application context
     * @param route - optional route
     * @param audio - unused
     * @param color - unused
     * @return the intent that starts this screen
     */
    public static Intent getIntent(Context context, @Nullable Route route, boolean audio, int color) {
        // Stores the route in the static handoff before building; passing null clears any route
        // cached earlier.
        cachedRoute = new WeakReference<>(route);
        Intent i = new Intent(context, b2c_arScreenRoute.class);
        if (route != null) {
            i.putExtra(ROUTE_KEY, route.getId());
        }

        return i;
    }

    public static IntentBuilder getIntent(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Fluent way to start this screen; build writes at most one extra, the route id, and only when
     * a route was set.
     */
    public static class IntentBuilder {
        private final Context context;
        private final Class aClass;
        @Nullable private Route route;
        @Nullable private Boolean audio;
        @Nullable private Integer color;
        @Nullable private Boolean favorite;

        private IntentBuilder(Context context) {
            this(context, b2c_arScreenRoute.class);
        }

        public IntentBuilder(Context context, Class aClass) {
            this.context = context;
            this.aClass = aClass;
        }

        public IntentBuilder route(Route route) {
            this.route = route;
            return this;
        }

        public IntentBuilder audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public IntentBuilder audio() {
            this.audio = true;
            return this;
        }

        public IntentBuilder noAudio() {
            this.audio = false;
            return this;
        }

        public IntentBuilder color(int color) {
            this.color = color;
            return this;
        }

        public Intent build() {
            // Like getIntent, it overwrites the shared static cache, and a null route clears it.
            cachedRoute = new WeakReference<>(route);

            Intent i = new Intent(context, aClass);

            if (route != null) i.putExtra(ROUTE_KEY, route.getId());

            return i;
        }

        /**
         * Builds the intent and starts it with the stored context.
         */
        public void start() {
            context.startActivity(build());
        }
    }

    public enum Tab {
        DESCRIPTION, POINTS_OF_INTEREST, MAP, AR
    }
}
