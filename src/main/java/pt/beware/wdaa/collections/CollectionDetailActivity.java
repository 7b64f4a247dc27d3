/*
 * Shows one route, looked up by an int id carried in the launching Intent: a header image with a
 * gradient, a transparent top nav bar, an optional description popup, a CollectionDetailFragment
 * listing the route's stops, and a map that a bottom nav bar button opens and closes. onCreate
 * resolves the route before anything else and finishes at once if it cannot, so the other methods
 * assume route is set. The fragment registers itself through onAttachFragment as the scroll
 * provider and sends its scroll events to onScrollChanged, which slides the header up and
 * cross-fades the two nav bars. As the route-core map bridge's handler and options provider, the
 * activity decides how the route is drawn and opens place details when a point is tapped. Location
 * tracking starts for the route in onCreate and is stopped and cleared in onStop only when the
 * activity is finishing.
 */
package pt.beware.wdaa.collections;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.android.gms.maps.model.Marker;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.ConciergePopup;

public class CollectionDetailActivity extends CFActivity implements
        BaseRouteCoreGoogleMapBridge.MapContentHandler, BaseRouteFragment.RouteDisplayInterface,
        BaseRouteCoreGoogleMapBridge.RCMapOptionsProvider, ObservableScrollViewCallbacks {
    private static final String TAG = "ROUTE_ACTIVITY";
    private static final String ROUTE_KEY = "route";
    /**
     * Read when the instance is constructed, before onCreate, so the theme must already be
     * available at that point.
     */
    private final int colorOverImage = BaseApp.theme().colorOverImage();
    Route route;
    private MySightMapFragment mapFragment;
    private View mapContainer;
    private ImageView imgRoutes;
    private View gradient;
    private Drawable mapOpen;
    /**
     * True means the map is closed and the next bottom-button click opens it; addMap sets it to
     * false and removeMap sets it back to true.
     */
    private boolean flagMap = true;
    private ProvideScrollable scrollableProvider;
    private NavBar navBar;
    private NavBar navBarRoutesBot;
    /**
     * Scroll distance in pixels over which the header fades, set in onCreate; for example a 250 px
     * gallery with a 50 dp nav bar at density 2 (100 px) gives 150.
     */
    private int mFlexibleSpace;
    private Drawable mapClose;
    @Nullable
    private View conciergeContainer;
    @Nullable
    private ConciergePopup conciergePopup;
    private int color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first because nearly every later step reads route; on failure the activity
        // finishes before setContentView, so no views are ever built.
        if (!getSelectedRoute()) {
            finish();
            return;
        }
        final ImageCache imageCache = ImageCache.getInstance();

        setContentView(R.layout.b2c_route_screen);

        mapOpen = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);
        mapClose = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);

        mapContainer = findViewById(R.id.mapContainer);

        final String baseMultimediaUrl = Registry.getBaseMultimediaUrl();

        final int navbarHeight = ImageUtils.dp2px(50);
        mFlexibleSpace = getResources().getDimensionPixelSize(R.dimen.gallery_height) - navbarHeight;

        GooglePlay.displayGooglePlayInstallerDialog(this);

        // Pairs with onStop, which stops and clears the location manager once the activity is
        // finishing.
        LocationManager.startNewRoute(route);

        RoutePositioning routePositioning = RoutePositioning.getOrFail();
        routePositioning.setOnlyNotifyOfFirstInside(true);

        gradient = findViewById(R.id.gradient);
        ResourceUtils.setBackground(gradient, Utils.shadeDrawable(150, 0, 0, 100));

        // initNavBar ends by calling onScrollChanged, which needs mFlexibleSpace and gradient
        // already set; imgRoutes is only found afterwards, which is why onScrollChanged
        // null-checks it.
        initNavBar();
        initDescription();

        imgRoutes = (ImageView) findViewById(R.id.imgRoutes);
        // The image URL is the registry's base multimedia URL with the route's first "gallery"
        // entry appended.
        Picasso.with(this).load(baseMultimediaUrl + route.getMultimedia().getFirst("gallery")).fit().centerCrop().into(imgRoutes);
        imgRoutes.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // After recreation the fragment manager restores the existing fragment by itself, so
        // adding it only on a fresh start avoids two stacked copies.
        if (savedInstanceState == null) {
            setupDescription();
        }

        BaseApp.analyticsScreen("COLLECTIONS_DETAIL_SCREEN");
    }

    private void initNavBar() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBarRoutesBot = (NavBar) findViewById(R.id.navbarRoutesBot);

        navBar.noButtons();
        navBarRoutesBot.noButtons();

        navBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        navBarRoutesBot.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        navBar.setTitle(route.getName());
        navBar.getTitleView().setGravity(Gravity.CENTER);

        navBar.getTitleView().setTextColor(colorOverImage);

        navBar.setDefaultBackButton();
        ImageUtils.tint(navBar.getBackButton(), colorOverImage);

        // Uses the same blank test as initDescription, so the button appears exactly when a popup
        // was created.
        if (!StringUtils.isBlank(route.getDescription())) {
            navBar.showOuterRightButton();
            final ImageButton outerRightButton = navBar.getOuterRightButton();
            outerRightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewUtils.setPadding(ImageUtils.dp2px(10), outerRightButton);
            outerRightButton.setImageResource(R.drawable.ic_clarice_icon);
            outerRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!route.getDescription().isEmpty())
                        toggleDescription();
                }
            });
        } else {
            navBar.noOuterRightButton();
        }

        // Applies the scroll-0 state (transparent top bar, fully opaque bottom bar) before the
        // first real scroll event arrives.
        onScrollChanged(0, true, false);

        navBarRoutesBot.setBackButton();
        navBarRoutesBot.setBackButtonDrawable(mapOpen);
        navBarRoutesBot.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavBar navBarRoutesBot = (NavBar) findViewById(R.id.navbarRoutesBot);
                // When the map is closed, the fragment's scroll view is moved to offset 0 and the
                // button switches to the close icon before the map is added.
                if (flagMap) {
                    scrollToBottom();
                    navBarRoutesBot.setBackButtonDrawable(mapClose);
                    addMap();
                } else {
                    navBarRoutesBot.setBackButtonDrawable(mapOpen);
                    removeMap();
                }
            }
        });
    }

    /**
     * Creates the popup only for a non-blank description; otherwise conciergeContainer and
     * conciergePopup stay null, which the show, hide and back-press code checks for.
     */
    private void initDescription() {
        String description = route.getDescription();
        if (!StringUtils.isBlank(description)) {
            conciergeContainer = findViewById(R.id.clariceContainer);
            conciergePopup = new ConciergePopup(conciergeContainer).setMessage(description);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the description automatically only until the route records it as seen.
        if (!route.hasSeenDescription()) {
            Log.d("ROUTES", "Show description and mark as seen");
            if (conciergeContainer != null) {
                // Posting defers showing the popup until the container's pending layout has run.
                conciergeContainer.post(new Runnable() {
                    public void run() {
                        showDescription();
                        // The seen flag is written off the UI thread through a Bolts task whose
                        // result and errors are not observed here.
                        Task.callInBackground(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                route.setSeenDescription(true);
                                return null;
                            }
                        });
                    }
                });
            }
        }
    }

    private void toggleDescription() {
        if (conciergePopup != null && conciergePopup.isVisible()) {
            hideDescription();
        } else {
            showDescription();
        }
    }

    private void showDescription() {
        if (conciergePopup != null) {
            conciergePopup.show();
        }
    }

    private void hideDescription() {
        if (conciergePopup != null) {
            conciergePopup.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible description popup and only leaves the activity when none is
        // showing.
        if (conciergePopup != null && conciergePopup.isVisible()) {
            conciergePopup.hide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each open creates a new map fragment; flagMap becomes false immediately so a second click
     * closes it.
     */
    private void addMap() {
        Log.v("MAP CHANGE");
        mapFragment = new MySightMapFragment();
        flagMap = false;
        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().add(R.id.mapContainer, mapFragment).commit();

        StatisticConstants.Collections.mapDetail(route);
    }

    private void removeMap() {
        flagMap = true;
        // Captured so that if addMap replaces mapFragment during the 250 ms fade, the end callback
        // still removes the fragment that was closing.
        final MySightMapFragment closingMap = mapFragment;

        mapContainer.animate()
                .alpha(0.0f)
                .setDuration(250)
                .setListener(new AnimationUtils.SimpleAnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        mapContainer.animate().setListener(null);
                        // flagMap is checked again because the map may have been reopened during
                        // the fade; in that case the container stays visible for the new fragment.
                        if (flagMap) {
                            mapContainer.setVisibility(View.GONE);
                        }
                        // Alpha is restored so the next addMap shows the container at full
                        // opacity.
                        mapContainer.setAlpha(1.0f);
                        getSupportFragmentManager().beginTransaction().remove(closingMap).commit();
                    }
                });
    }

    private void scrollToBottom() {
        if (scrollableProvider != null) {
            final Scrollable s = scrollableProvider.getScrollable();
            if (s != null) {
                s.scrollVerticallyTo(0);
            }
        }

    }

    private void setupDescription() {
        CollectionDetailFragment collectionDetailFragment = new CollectionDetailFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, collectionDetailFragment).commit();
    }

    /**
     * Runs for restored fragments too, so scrollableProvider is set again after recreation even
     * though setupDescription is skipped.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof ProvideScrollable) {
            Log.d(TAG, "Set scrollable provider");
            scrollableProvider = (ProvideScrollable) fragment;
        }
    }

    /**
     * Returns false and logs an exception when the id extra is missing or RouteCore has no route
     * with that id; on success it stores route and also sets color.
     */
    private boolean getSelectedRoute() {
        final Integer routeId = getRouteId(getIntent());

        if (routeId == null) {
            Log.e(TAG, new RuntimeException("No Route Selected."));
            return false;
        }
        Log.d("ROUTES", "Get selected route id: " + routeId);

        route = RouteCore.getCore().getRoute(routeId);

        if (route == null) {
            Log.e(TAG, new RuntimeException("Route " + routeId + " not found."));
            return false;
        }

        color = BaseApp.theme().colorOverWhite();

        return true;
    }

    @Override
    public BaseRouteCoreGoogleMapBridge.RCMapOptions getMapOptions() {
        // Routes of type no_sequence are drawn as separate points; every other type is drawn as a
        // full route, in both cases without the my-location layer.
        if (route.getType() == Route.RouteType.no_sequence) {
            return new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                    .setEnableMyLocation(false)
                    .displayPoints(route.getRoutePoints());
        }
        return new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                .setEnableMyLocation(false)
                .displayRoute(route);
    }

    @Nullable
    public MySightMapFragment getMap() {
        return null;
    }


    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        // Mirrors getMapOptions: points mode for no_sequence routes, route mode otherwise.
        if (route.getType() == Route.RouteType.no_sequence) {
            return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_POIS;
        }
        return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_ROUTE;
    }



    @Override
    public Route getRoute() {
        return route;
    }

    @Override
    public boolean shouldTrackUser() {
        return true;
    }

    @Override
    public List<Point> getPoints() {
        // Copies the route's stop sparse array into a new list; returns null when no route is set.
        return route != null ? ListUtils.sparseArrayToList(new ArrayList<Point>(), route.getAllStops()) : null;
    }

    @Override
    public RoutePoint getRoutePoint() {
        return null;
    }

    @Override
    public Point getPoint() {
        return null;
    }

    @Override
    public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem point) {
        Log.i(TAG, "Open PointActivity for route " + route + " point " + point);
        // The map item is cast to Point, so items reported here must be Points or the cast throws
        // ClassCastException.
        startActivity(Router.getPlaceDetailIntent(this).point((Point)point).build());
        StatisticConstants.Collections.openRoutePlace(route);
    }

    @Override
    public void markerClicked(Marker marker) {
    }

    @Override
    public boolean enableMyLocation() {
        return false;
    }

    @Override
    @Nullable
    public EnumSet<Point.PointType> getPoiTypes() {
        return null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing separates leaving the screen from plain backgrounding or recreation, where
        // tracking is kept.
        if (isFinishing()) {
            LocationManager.getManager().stop();
            LocationManager.getManager().clear();
        }
    }

    public int getColor() {
        return color;
    }

    /**
     * Called when the user put their finger down onto the scrollable view.
     */
    @Override
    public void onDownMotionEvent() {

    }

    /**
     * method from observable scroll view
     * @param scrollY from the scrollview
     * @param firstScroll from the scrollview
     * @param dragging from the scrollview
     */
    @Override
    public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {
        // Fraction of the flexible space scrolled, clamped to [0, 1]; for example scrollY 75 with
        // mFlexibleSpace 150 gives 0.5, and any scrollY of 150 or more gives 1.
        final float alphaVal = ScrollUtils.getFloat((float) scrollY / mFlexibleSpace, 0, 1);
        if (imgRoutes != null) {
            // Header image and gradient move up one pixel per scrolled pixel, keeping pace with
            // the content.
            ViewHelper.setTranslationY(imgRoutes, -scrollY);
        }
        if (gradient != null) {
            ViewHelper.setTranslationY(gradient, -scrollY);
        }

        ViewHelper.setTranslationY(navBarRoutesBot, -scrollY);
        // The bottom bar fades out as the top bar's background fades in, so at alphaVal 0.5 both
        // are half opaque.
        ViewHelper.setAlpha(navBarRoutesBot, 1 - alphaVal);

        // Once the full flexible space is scrolled the top bar is opaque and elevated; below that,
        // its background alpha follows alphaVal and elevation is off.
        if (scrollY >= mFlexibleSpace) {

            navBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
            Utils.setElevation(true, navBar);
        } else {
            int color = ScrollUtils.getColorWithAlpha(alphaVal, BaseApp.theme().getNavBarBackgroundColor());
            navBar.setBackgroundColor(color);
            Utils.setElevation(false, navBar);
        }

        // B2B builds also let the theme recolour the nav bar contents by the same fraction.
        if (Registry.isB2B()) {
            BaseApp.theme().changeNavBarColors(navBar, alphaVal);
        }

    }

    /**
     * Called when the user either lifts their finger or cancels the scrolling of the scrollable view.
     */
    @Override
    public void onUpOrCancelMotionEvent(final ScrollState scrollState) {

    }


    public static Intent getIntent(Context activity, Route route) {
        // Delegates to the id overload, so both entry points store the same extra.
        return getIntent(activity, route.getId());
    }

    public static Intent getIntent(Context activity, int routeId) {
        final Intent intent = new Intent(activity, CollectionDetailActivity.class);
        intent.putExtra(ROUTE_KEY, routeId);
        return intent;
    }

    @Nullable
    private static Integer getRouteId(Intent intent) {
        // -1 marks a missing extra, so a route whose id is -1 cannot be opened through this
        // activity.
        final int i = intent.getIntExtra(ROUTE_KEY, -1);
        return (i == -1)?null:i;
    }

    /**
     * Lets the activity reach the fragment's scroll view without depending on the fragment class.
     */
    interface ProvideScrollable {
        Scrollable getScrollable();
    }

}
