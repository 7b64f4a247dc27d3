/*
 * Shows the places list in a fragment, with category tabs, an optional map panel and, outside B2B
 * mode, a picker for the location that places are searched around. On resume, or when a picker
 * entry is chosen, updatePlaces shows a loading view, syncs the places route sections for a
 * location, then hides the loading view and posts UpdatePlacesEvent on success. Tabs are rebuilt
 * when a SetFilterTypesEventPlaces arrives on the EventBus, and a tab click posts
 * FilterEventsEvent and redraws the open map. The map takes its points from the PointsProvider,
 * which must be set through setPointsProvider before the map button is used or a tab is clicked
 * with the map open. The activity registers on the bus in onCreate and unregisters in onDestroy.
 */
package pt.beware.wdaa.places;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.RouteInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.TabActivity;
import pt.beware.wdaa.agenda.Events.FilterEventsEvent;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventPlaces;
import pt.beware.wdaa.agenda.Views.ClariceAgendaActivity;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.customViews.ChangeLocationView;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.places.events.UpdatePlacesEvent;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;

public class PlacesActivity extends TabActivity implements MySightMapFragment.MapFragmentContainer {

    //region VARIABLES

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Rebuilt every time the map is opened, so it always carries the provider's current points.
     */
    BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;
    private MySightMapFragment mapFragment;
    private ImageCache imageCache;

    private ViewGroup mainContainer;
    /**
     * Transparent, clickable full-size overlay that swallows touches while a location change is
     * being synced.
     */
    private View dummyView;

    private HorizontalTabView tabView;

    private Drawable mapOpen;
    private Drawable mapClose;
    private View loadingContainer;
    private TextView message;
    private ProgressBar progress;
    private View mapContainer;
    private ChangeLocationView changeLocationView;

    /**
     * Kept in step by the picker's open and close callbacks and read by onBackPressed.
     */
    private boolean isLocationMenuOpen;
    /**
     * Records whether the map panel is shown; it decides what the map button does and whether a
     * tab click redraws the map.
     */
    private boolean isMapOpen;

    /**
     * Index of the selected tab, taken from the saved category whenever the tabs are rebuilt.
     */
    private int currentPos;
    /**
     * The last tab list built from a filter-types event; tab clicks index into it by position.
     */
    private List<HorizontalTabView.TabItem> tabs;

    private MenuHam menu;

    private PointsProvider mProvider;
    private View tabRow;

    public interface PointsProvider {
        List<Point> getValidPoints();
    }

    private EventBus mBus;

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_newscreen);

        imageCache = ImageCache.getInstance();

        initTabs();

        mainContainer = (ViewGroup) findViewById(R.id.body_drawer);

        if (!Registry.isB2B()) {
            initChangeLocationButton();
        } else {
            changeLocationView = (ChangeLocationView) findViewById(R.id.changeLocationBtn);
            changeLocationView.setVisibility(View.GONE);
        }



        // With this version of EventBus, registering makes the bus deliver events to
        // onEventMainThread on the main thread.
        mBus = EventBus.getDefault();
        mBus.register(this);

        // These icons must be loaded before initNavBar, which puts mapOpen on the map button.
        mapOpen = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);
        mapClose = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);

        mapContainer = findViewById(R.id.mapContainer);

        loadingContainer = findViewById(R.id.loadingContainer);
        progress = (ProgressBar) findViewById(R.id.progress);
        message = (TextView) findViewById(R.id.message);
        loadingContainer.setBackgroundColor(Configuration.getSecondaryColor());
        message.setTextColor(Configuration.getSubtitleColor());
        // The loading view starts out gone; showLoading fades it in with this text.
        message.setText("Updating places for your location...");

        initNavBar();

        // On recreation the fragment manager restores the list fragment itself, so it is added
        // only on a fresh start to avoid a duplicate.
        if (savedInstanceState == null) {
            initFragment();
        }

        // Gives getMapFragment a non-null value before the map has ever been opened; setupMap
        // replaces it.
        mapFragment = new MySightMapFragment();

        menu = (MenuHam) findViewById(R.id.menuham);
        // navBar is assigned in initNavBar, so this listener must be set after that call.
        navBar.setMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View mainContainer = findViewById(R.id.body_drawer);
                menu.openLayout(mainContainer);
            }
        });

        StatisticConstants.Places.list();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void enterReveal(View v) {
        // The reveal is centred on the x and y extras, which default to 0. For example x=100,
        // y=200 and a view 800 px tall make a circle grow from (100, 200) to radius 800 over one
        // second, after a 200 ms delay.
        int x = (int) getIntent().getFloatExtra("x", 0);
        int y = (int) getIntent().getFloatExtra("y", 0);
        Log.d(TAG, "X: " + x + " Y: " + y);

        int finalRadius = v.getHeight();


        Animator anim
                = ViewAnimationUtils.createCircularReveal(v, x, y, 0, finalRadius);
        anim.setDuration(1000);
        anim.setStartDelay(200);
        anim.start();

        v.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        Utils.unregisterBus(mBus, this);
        super.onDestroy();
    }

    public void setPointsProvider(PointsProvider pointsProvider) {
        mProvider = pointsProvider;
    }

    //region Initiation

    private void initNavBar() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        pt.beware.wdaa.Utils.setElevation(true, navBar);

        // B2B screens get a back button and no menu, and other screens get the reverse.
        if (Registry.isB2B()) {
            navBar.setBackButtonDrawable(imageCache.getIcon(ImageCache.Icon.BACK));
            navBar.noMenuButton();
        } else {
            navBar.setMenuButtonDrawable(imageCache.getIcon(ImageCache.Icon.MENU_HAM));
            navBar.noBackButton();
        }
        navBar.setOuterRightButtonDrawable(mapOpen);
        ImageUtils.tint(navBar.getOuterRightButton(), BaseApp.theme().getNavBarTextColor());
        navBar.setOuterRightButtonClickListener(mapButtonClickListener);

        navBar.getOuterRightButton().setScaleType(ImageView.ScaleType.FIT_CENTER);

        navBar.noExitButton();
        navBar.noInnerRightButton();
        navBar.noConciergeView();
        navBar.noCenterBtNav();
        navBar.noLeftDownButton();
        navBar.noFilterNav();
        navBar.noSearchNav();
        navBar.setTextColor(BaseApp.theme().getNavBarTextColor());

        // The title comes from the intent extras when present, otherwise from the configured
        // places label.
        String appScreenName = pt.beware.wdaa.Utils.getAppScreenName(getIntent().getExtras());
        if (appScreenName == null) {
            appScreenName = Configuration.getConfiguration().getPoiLabel("Label_wdaa_poi");
        }
        setTitle(appScreenName);
    }

    private void initFragment() {
        PlacesFragment fragment = new PlacesFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is tagged with its class name so it can be found again by that tag.
        ft.replace(R.id.new_realtabcontent, fragment, PlacesFragment.class.getName());
        ft.commit();
    }

    private void initChangeLocationButton() {
        final List<ChangeLocationView.MenuItem> items = new ArrayList<>();
        final Entity entity = Entity.getEntity();
        String message;

        // Item types: 1 = current location, 0 = hotel, 2 = area
        message = getString(R.string.near) + " " + entity.getName();
        // Current location is always the first entry, at position 0.
        items.add(new ChangeLocationView.MenuItem(getResources().getDrawable(R.drawable.aug_reality), getString(R.string.current_location), 1));
        // The hotel entry is added only if the user has not skipped, which shifts every area entry
        // by one. For example, the first area sits at position 2 with the hotel entry and at
        // position 1 without it.
        if (!Registry.hasSkipped()) {
            items.add(new ChangeLocationView.MenuItem(getResources().getDrawable(R.drawable.hotel_address), message, 0));
        }

        final List<LocationsB2C.Area> areas = LocationsB2C.getAreas(Registry.getLocationId());
        // Areas are sorted by name, and the saved menu position is an index into this final list.
        Collections.sort(areas, ChangeLocationView.ALPHABETICAL_ORDER);
        for (LocationsB2C.Area a : areas) {
            message = getString(R.string.near) + " " + a.getNameCode();
            items.add(new ChangeLocationView.MenuItem(getResources().getDrawable(R.drawable.ic_marker_outline),
                    message, 2, a.getLocationId()));
        }

        // Drawable shown on the button
        Drawable d;

        // If there are enough items, use the icon of the previously selected item, otherwise the hotel icon
        if (items.size() > Registry.getSelectedLocationMenuPos()) {
            // newDrawable() gives the button its own Drawable instance built from the item icon's
            // shared state, so the button does not reuse the menu row's object.
            d =  items.get(Registry.getSelectedLocationMenuPos()).getIcon().getConstantState().newDrawable();
        } else {
            // A saved position beyond the end of the list falls back to the hotel icon.
            d =  getResources().getDrawable(R.drawable.hotel_address);
        }

        changeLocationView = (ChangeLocationView) findViewById(R.id.changeLocationBtn);
        // -1 is the int for opaque white, and SRC_ATOP paints every opaque pixel of the icon
        // white.
        changeLocationView.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_ATOP));

        changeLocationView.setItemSelectedListener(new ChangeLocationView.MenuAdapter.OnItemSelected() {
            @Override
            public void onItemSelected(int pos) {
                // Close menu
                changeLocationView.close();

                // Update registry
                Registry.get().setLocationMenuPos(pos);

                // Update location
                ChangeLocationView.MenuItem item = items.get(pos);
                // The entry type picks the location mode; for an area the entry's location id is
                // also stored as the area id.
                if (item.getType() == 1) {
                    Registry.get().setCurrentSelectedLocation(MySightLocationManager.LOCATION.CURRENT);
                } else if (item.getType() == 0) {
                    Registry.get().setCurrentSelectedLocation(MySightLocationManager.LOCATION.HOTEL);
                } else {
                    Registry.get().setCurrentSelectedLocation(MySightLocationManager.LOCATION.AREA).setAreaId(items.get(pos).getId());
                }

                // The overlay and loading view go up before the sync, and the continuation in
                // updatePlaces takes both down again.
                addDummyView();
                showLoading();

                // This path passes force as true, while the resume path passes false.
                updatePlaces(LocationManager.getManager().getCurrentSelectedLocation(), true);
            }
        });

        changeLocationView.setSelectedDrawable(d);

        changeLocationView.setRoot(mainContainer);
        changeLocationView.setItems(items);
        changeLocationView.setListener(new ChangeLocationView.OnMenuOpenListener() {
            @Override
            public void onOpen() {
                isLocationMenuOpen = true;
            }

            @Override
            public void onClose() {
                isLocationMenuOpen = false;
            }
        });

        // Called last, after the root, items and listeners have all been set.
        changeLocationView.setup();
    }

    private void initTabs() {
        tabRow = findViewById(R.id.tabRow);
        tabRow.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        // The tab row stays hidden until updateTabs receives tab names.
        tabRow.setVisibility(View.GONE);
        pt.beware.wdaa.Utils.setElevation(true, tabRow);

        tabView = (HorizontalTabView) findViewById(R.id.tabs);
        tabView.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        tabView.setSelectedIndicatorColors(BaseApp.theme().getNavBarTextColor());
        tabView.setTabClickListener(new HorizontalTabView.OnTabClickListener() {
            @Override
            public void onTabClick(ViewGroup viewGroup, View v, int pos) {
                HorizontalTabView.TabItem item = tabs.get(pos);
                Log.d(TAG, "Clicked tab: " + item.getName());
                StatisticConstants.Places.filter(item.getName());
                ((SlidingTabStrip) viewGroup).setSelectedPos(pos);
                if (mBus != null)
                    mBus.post(new FilterEventsEvent(item.getName()));
                if (isMapOpen)
                    mapFragment.updateMap(mProvider.getValidPoints());
            }
        });
    }

    private void updateTabs(List<HorizontalTabView.TabItem> tabNames) {
        if (tabNames != null) {
            Log.d("PLACES", "Update tabs with event types size: " + tabNames.size());
            Log.d("PLACES", "Current pos: " + currentPos);
            tabView.setTabs(tabNames);
            tabView.setup();
            tabView.setSelectedPos(currentPos < 0 && currentPos >= tabNames.size() ? 0 : currentPos);
            tabView.setTextColor(BaseApp.theme().getNavBarTextColor());
            tabRow.setVisibility(View.VISIBLE);
            tabView.distributeEvenlyIfFits();

            // Scrolling is posted so it runs after the new tabs have been laid out.
            tabView.post(new Runnable() {
                @Override
                public void run() {
                    tabView.scrollToTab(currentPos, 0);
                }
            });

        }
    }

    //endregion

    private void addDummyView() {
        dummyView = new View(getApplicationContext());
        // MATCH_PARENT together with setClickable(true) lets the overlay cover the container and
        // take every touch.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dummyView.setLayoutParams(params);
        dummyView.setClickable(true);
        dummyView.setBackgroundColor(0x00000000);
        mainContainer.addView(dummyView);
    }

    private void removeDummyView() {
        // Removal is posted to the main thread and skipped if either view is missing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mainContainer != null && dummyView != null)
                    mainContainer.removeView(dummyView);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates run only between onStart and onStop.
        LocationManager.getManager().start();

        BaseApp.analyticsScreen("PLACES_SCREEN");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only non-B2B screens look for new places on each resume.
        if (!Registry.isB2B()) {
            checkForNewPlaces();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationManager.getManager().stop();
    }

    @Override
    @Nullable
    public MySightMapFragment getMapFragment() {
        return mapFragment;
    }

    @Override
    public void onBackPressed() {
        if (isLocationMenuOpen)
            changeLocationView.close();
        else
            super.onBackPressed();
    }

    //region MAP METHODS
    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag changes after the map is closed or set up, and toggleButton then shows the
            // icon that matches the new state.
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {
                // The points are read from the provider once, when the map opens.
                mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                        .displayPoints(mProvider.getValidPoints());
                mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.RCMapListener() {
                    @Override
                    public void markerClicked(Marker marker) {
                    }

                    @Override
                    public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem p) {
                        // A tapped route point is cast to Point and its detail screen is opened.
                        Router.getPlaceDetailIntent(PlacesActivity.this)
                                .point((pt.beware.RouteCore.Point) p)
                                .start();
                    }
                });
                setupMap();
                isMapOpen = true;
                StatisticConstants.Places.mapList();
            }
            toggleButton();
        }
    };

    private void setupMap() {
        // Each opening creates a new fragment, which replaces whatever is in the map container.
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);
        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    private void closeMap() {
        Log.d(TAG, "Remove map");

        // Hide the container that holds the map
        mapContainer.setVisibility(View.GONE);

        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    private void toggleButton() {
        navBar.setOuterRightButtonDrawable(isMapOpen ? mapClose : mapOpen);
    }

    //endregion

    private void checkForNewPlaces() {

        // New places are requested only when there is a current location. That happens on the
        // first request, or once the user has moved at least the threshold distance. For example,
        // with a threshold of 500 m, a move of 620 m triggers a sync and a move of 300 m does not.
        Location lastRequestLocation = Registry.getLastRequestLocation();
        Location currentLocation = LocationManager.getManager().getCurrentSelectedLocation();

        if (currentLocation != null) {
            Log.d("PLACES", "Last request location is: " + lastRequestLocation);
            Log.d("PLACES", "Current location is: " + currentLocation);

            int DISTANCE_THRESHOLD = Registry.getDistanceThreshold();
            if (lastRequestLocation == null) {
                // Request location is null so request for places
                Log.d("PLACES", "Last request location is null update");
                updatePlaces(currentLocation, false);
            } else {
                // Request location was already found it so we will decide according the distance between current and last request location
                float distance = lastRequestLocation.distanceTo(currentLocation);

                Log.d("PLACES", "Distance is " + distance + " meters");

                if (distance >= DISTANCE_THRESHOLD) {
                    Log.d("PLACES", "Update places");
                    updatePlaces(currentLocation, false);
                }
            }
        }
    }

    private Task<Void> updatePlaces(Location location, boolean force) {
        Log.d("PLACES", "Going to update places");
        showLoading();

        // Both the plain places section and the places-collections section are synced together.
        List<Route.AppSectionCode> appSectionCodes = new ArrayList<>();
        appSectionCodes.add(Route.AppSectionCode.PLACES);
        appSectionCodes.add(Route.AppSectionCode.COLLECTIONS_PLACES);

        RouteInteractor ri = BaseApp.interactorsFactory.getRouteInteractor();

        // The continuation runs on the UI thread whatever the outcome. The loading view and the
        // overlay are always removed; the places event is posted only on success.
        return ri.syncRoutes(appSectionCodes, location, force).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                hideLoading();
                removeDummyView();
                // A faulted or cancelled task is returned as it is, so the failure reaches the
                // caller and no update event is posted.
                if (task.isFaulted() || task.isCancelled()) {
                    return task;
                }
                Log.d("PLACES", "Places synced");
                EventBus.getDefault().post(new UpdatePlacesEvent());

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void showLoading() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The alpha is reset to 0 when the animation starts, so the view fades in from
                // fully transparent over 300 ms.
                loadingContainer.animate()
                        .alpha(1)
                        .setDuration(300)
                        .setListener(new AnimationUtils.SimpleAnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                loadingContainer.setAlpha(0);
                                loadingContainer.setVisibility(View.VISIBLE);
                            }
                        })
                        .start();
            }
        });
    }

    private void hideLoading() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingContainer.animate()
                        .alpha(0)
                        .setDuration(300)
                        .setListener(new AnimationUtils.SimpleAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                // Once faded out, the view is set to GONE so it no longer takes up
                                // space or touches.
                                loadingContainer.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }
        });
    }

    public void onEventMainThread(SetFilterTypesEventPlaces e) {
        List<String> types = e.getTypes();
        tabs = new ArrayList<>();
        for (String t : types) {
            tabs.add(new ClariceAgendaActivity.Tab(t));
        }
        Log.d("PLACES", "Set filter types: " + types);

        // Category names are sorted, and then All is put at position 0 and, if the event asks for
        // it, Top at position 1. For example, types Museums and Bars with Top give All, Top, Bars,
        // Museums.
        Collections.sort(tabs, ClariceAgendaActivity.ALPHABETICAL_ORDER);

        tabs.add(0, new ClariceAgendaActivity.AllTab());
        if (e.isContainsTop())
            tabs.add(1, new ClariceAgendaActivity.TopTab());

        // currentPos must be set before updateTabs, which selects that position and scrolls to it.
        currentPos = getSavedPos(tabs);
        updateTabs(tabs);
    }

    /**
     * Finds the saved category by Tab equality through contains and indexOf, and returns 0, the
     * All tab, when no category is saved or it is not in the list. For example, a saved Museums in
     * the list above gives 3.
     */
    private int getSavedPos(List<HorizontalTabView.TabItem> tabs) {
        String lastCategory = Registry.getSelectedCategory();
        int pos = 0;
        if (lastCategory != null) {
            HorizontalTabView.TabItem tab = new ClariceAgendaActivity.Tab(lastCategory);
            Log.d("PLACES", "Last selected category: " + tab);
            if (tabs != null && !tabs.isEmpty() && tabs.contains(tab)) {
                pos = tabs.indexOf(tab);
            }
        }
        return pos;
    }
}
