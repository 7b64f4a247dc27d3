/*
 * Shows one point in augmented reality, optionally as part of a route. A caller builds the intent
 * with getIntent or IntentBuilder. Both put the route and point in static weak references and
 * their ids in extras. onCreate reads the ids back and reuses the cached objects when their ids
 * match, otherwise it looks them up in RouteCore. If no point resolves, the activity finishes.
 * Otherwise it adds or recovers an ArFragment and styles the nav bar. Its map and AR callbacks all
 * derive from the resolved route and routePoint.
 */
package pt.beware.wdaa.old_utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ar.ArFragment;
import pt.beware.wdaa.services.Configuration;

/**
 * Acts as map content handler, route display interface and AR data source for its own screen, so
 * each callback below reads the state that onCreate resolved.
 */
public class b2c_arScreen
        extends CFActivity
        implements BaseRouteCoreGoogleMapBridge.MapContentHandler, BaseRouteFragment.RouteDisplayInterface,
                  ArFragment.ARDataSourceDelegate {

    private static final String TAG = CodeUtils.getTag(b2c_arScreen.class);

    /**
     * Extra keys shared by getIntent and IntentBuilder; the route and point extras carry ids,
     * never the objects themselves.
     */
    protected static final String ROUTE_KEY = "route";
    protected static final String POINT_KEY = "point";
    protected static final String FAVBT_KEY = "favbtn";
    protected static final String AUDIO_KEY = "audio";
    protected static final String COLOR_KEY = "color";

    public static final int NO_COLOR = 0;

    /**
     * Per instance, set by each onCreate.
     */
    protected Route route;
    /**
     * The shown point; it can be a RoutePoint when it was taken from route, and isRoutePoint uses
     * that to pick the map mode and what getPoints and getRoutePoint return.
     */
    protected Point routePoint;
    /**
     * Static handoff from the intent builders to the next onCreate; an object is reused only while
     * still reachable, and the point only if its id matches the extra. Any later intent overwrites
     * it for every instance.
     */
    @Nullable protected static WeakReference<Route> cachedRoute;
    @Nullable protected static WeakReference<Point> cachedPoint;
    private Integer originalId;
    /**
     * Set to the configured main color only when a route resolves; otherwise it stays 0.
     */
    private int color;
    private ArFragment arFragment;

    private View realTabContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getSelectedPoint, because the point lookup searches the route's own
        // points whenever a route was found.
        getSelectedRoute();
        boolean haveSelectedPoint = getSelectedPoint();
        if (!haveSelectedPoint) {
            // Finishing before setContentView means configNavs, which reads routePoint.getName(),
            // is never reached with a null point.
            finish();
        } else {
            setContentView(R.layout.arscreen);

            // On first creation a fresh fragment is added; after recreation the fragment manager
            // has already restored it, so it is looked up by container id to avoid adding a second
            // one.
            if (savedInstanceState == null) {
                arFragment = new ArFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, arFragment).commit();
            } else {
                arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            }

            configNavs();
        }
    }

    /**
     * Styles the nav bar with the subtitle color and the point's name, and hides every other
     * button; it needs routePoint to be non-null, which onCreate ensures.
     */
    private void configNavs() {
        NavBar navBarb2cPoint = ((NavBar) findViewById(R.id.navbarar));
        navBarb2cPoint.setBackgroundResource(R.drawable.gradientimgtop);
        navBarb2cPoint.setBackButtonDrawable(ImageUtils.tint(getResources(), R.drawable.back2x, pt.beware.wdaa.services.Configuration.getSubtitleColor()));
        navBarb2cPoint.setTitle(routePoint.getName());
        navBarb2cPoint.setTextColor(pt.beware.wdaa.services.Configuration.getSubtitleColor());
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

    /**
     * With no route extra (-1) a still-reachable cached route is kept without any id check; with
     * an extra, for example 7, a cached route whose id is not 7 is replaced by RouteCore's route
     * 7, which may be null.
     */
    private void getSelectedRoute() {
        final int routeId = getIntent().getIntExtra(ROUTE_KEY, -1);
        route = cachedRoute != null ? cachedRoute.get() : null;
        if (routeId != -1) {
            if (route == null || route.getId() != routeId) {
                route = RouteCore.getCore().getRoute(routeId);
            }
        }

        if (route == null) {
            Log.d(TAG, "No Route");
        } else {
            this.color = pt.beware.wdaa.services.Configuration.getMainColor();
        }
    }

    /**
     * Returns false when the point extra is missing or the id cannot be resolved. For example,
     * with extra 12, a route set and a cached point 9, the point comes from
     * route.getPointById(12); with no route it comes from the global RouteCore lookup.
     */
    private boolean getSelectedPoint() {
        final int pointId = getIntent().getIntExtra(POINT_KEY, -1);

        if (pointId == -1) {
            Log.e(TAG, "No Point Selected.");
            return false;
        }

        routePoint = cachedPoint != null ? cachedPoint.get() : null;

        if (routePoint == null || routePoint.getId() != pointId) {
            if (route == null) {
                routePoint = RouteCore.getPointById(pointId);
            } else {
                routePoint = route.getPointById(pointId);
            }
        }

        if (routePoint == null) {
            Log.e(TAG, "Route Point " + pointId + " not found.");
            return false;
        }

        originalId = routePoint.getOriginalId();
        Log.i(TAG, "Point: " + routePoint.toString());

        return true;
    }

    /**
     * True only when a route resolved and the point is a RoutePoint; a RoutePoint shown without a
     * route counts as a plain point.
     */
    private boolean isRoutePoint() {
        return (route != null && routePoint instanceof RoutePoint);
    }

    void setupTab(Tab tab, Class aClass, @Nullable Bundle args) {
    }

    /***
     * @param context - application context
     * @param route - optional route
     * @param point - the point to show
     * @param audio - value of the audio extra
     * @param color - value of the color extra
     * @return the intent that starts this screen
     */
    public static Intent getIntent(Context context, @Nullable Route route, Point point, boolean audio, int color) {
        // Caches the objects before building the intent so the new activity can reuse them instead
        // of reloading them by id; point must be non-null because its id is read.
        cachedRoute = new WeakReference<>(route);
        cachedPoint = new WeakReference<>(point);
        Intent i = new Intent(context, b2c_arScreen.class);
        if (route != null) {
            i.putExtra(ROUTE_KEY, route.getId());
        }
        i.putExtra(POINT_KEY, point.getId());
        i.putExtra(AUDIO_KEY, audio);
        i.putExtra(COLOR_KEY, color);

        return i;
    }

    public static IntentBuilder getIntent(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Fluent form of getIntent: only values that were set become extras, so the receiving screen
     * sees its defaults for the rest. The public constructor lets another activity class be the
     * target.
     */
    public static class IntentBuilder {
        private final Context context;
        private final Class aClass;
        /**
         * Must be set before build, which reads point.getId() unconditionally.
         */
        @NonNull private Point point;
        @Nullable private Route route;
        /**
         * Boxed so that null means not set; build then omits the matching extra.
         */
        @Nullable private Boolean audio;
        @Nullable private Integer color;
        @Nullable private Boolean favorite;

        private IntentBuilder(Context context) {
            this(context, b2c_arScreen.class);
        }

        public IntentBuilder(Context context, Class aClass) {
            this.context = context;
            this.aClass = aClass;
        }

        public IntentBuilder route(Route route) {
            this.route = route;
            return this;
        }

        public IntentBuilder point(Point point) {
            this.point = point;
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

        public IntentBuilder favoriteBtn(boolean favorite) {
            this.favorite = favorite;
            return this;
        }

        public IntentBuilder favoriteBtn() {
            this.favorite = true;
            return this;
        }

        public IntentBuilder noFavoriteBtn() {
            this.favorite = false;
            return this;
        }

        public Intent build() {
            // Overwrites the shared static cache; a null route wraps null, which clears any route
            // cached earlier.
            cachedRoute = new WeakReference<>(route);
            cachedPoint = new WeakReference<>(point);

            Intent i = new Intent(context, aClass);
            i.putExtra(POINT_KEY, point.getId());
            if (route != null) i.putExtra(ROUTE_KEY, route.getId());
            if (audio != null) i.putExtra(AUDIO_KEY, audio.booleanValue());
            if (color != null) i.putExtra(COLOR_KEY, color.intValue());
            if (favorite != null) i.putExtra(FAVBT_KEY, favorite.booleanValue());
            return i;
        }

        /**
         * Builds with the stored context and starts the activity at once.
         */
        public void start() {
            context.startActivity(build());
        }
    }

    @Override public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        // Shows the point together with POIs only when it belongs to the route; otherwise it shows
        // POIs alone.
        return isRoutePoint() ?
                BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_POINT_AND_POIS :
                BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_POIS;
    }

    @Override public Route getRoute() {
        return route;
    }

    @Override public boolean shouldTrackUser() {
        return false;
    }

    @Override public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.MANUAL;
    }

    @Override public List<Point> getPoints() {
        // A route point yields null here and is served through getRoutePoint instead; any other
        // point comes back as a one-element list.
        return isRoutePoint() ? null : ListUtils.list(routePoint);
    }

    @Override public void setupAr(ArFragment arFragment) {
        // Gives the AR fragment a one-element list holding only the shown point.
        arFragment.setPoints(ListUtils.list(routePoint));
    }

    @Override public RoutePoint getRoutePoint() {
        // The cast is guarded by isRoutePoint, so a plain Point yields null rather than a
        // ClassCastException.
        return isRoutePoint() ? (RoutePoint) routePoint : null;
    }

    @Override public Point getPoint() {
        return routePoint;
    }

    @Override public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem point) {
        Log.i(TAG, "CLICKED!!! " + point);
    }

    @Override public void markerClicked(Marker marker) {

    }

    @Override public boolean enableMyLocation() {
        return false;
    }

    @Override @Nullable public EnumSet<Point.PointType> getPoiTypes() {
        return null;
    }

    public enum Tab {
        DESCRIPTION, POINTS_OF_INTEREST, MAP, AR
    }
}
