/*
 * Hosts the events screen. When the entity is flagged for experiences, it only shows a web
 * fragment for the entity's experiences URL; otherwise it shows the agenda fragment, a filter tab
 * strip and an optional map over the list. The agenda path is driven by EventBus. A
 * SetFilterTypesEventAgenda builds alphabetically sorted tabs led by an "all" tab and restores the
 * last stored category. A tab click posts a FilterEventsEvent and refreshes the map if it is open.
 * An EventsProvider set from outside supplies the map's events, and isMapOpen with mapFragment
 * tracks whether the map fragment is attached.
 */
package pt.beware.wdaa.agenda.Views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.agenda.Adapters.ClariceFilterAdapter;
import pt.beware.wdaa.agenda.Events.FilterEventsEvent;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventAgenda;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.concierge.Views.WebViewFragment;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class ClariceAgendaActivity extends CFActivity implements ClariceFilterAdapter.OnTypeSelected {

    private static final String TAG = "AgendaActivity";

    ClariceAgendaFragment agendaFragment;

    MySightMapFragment mapFragment;

    /**
     * Read once when the activity is constructed; reused for the title text, the tab text and the
     * tab indicator.
     */
    private final int color = BaseApp.theme().getNavBarTextColor();
    private EventBus mBus = EventBus.getDefault();
    private NavBar navBar;
    private View mapContainer;
    private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;
    /**
     * Stays null until setEventsProvider is called, and while it is null the map button cannot
     * open the map.
     */
    private EventsProvider mEventsProvider;
    private MenuHam menu;
    /**
     * True only between a successful setupMap and the next closeMap. It decides whether the map
     * button opens or closes the map and whether tab clicks refresh it.
     */
    private boolean isMapOpen;
    private Drawable mapOpen;
    private Drawable mapClose;
    private ImageCache imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageCache = ImageCache.getInstance();

        if (Entity.getEntity().isExperiences()) {
            setContentView(R.layout.activity_b2b_booking);
            initNavBars();
            Entity e = Entity.getEntity();
            Fragment f = WebViewFragment.newInstance(e.getExperiencesUrl());
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
              .add(R.id.container, f, "BOOKING_FRAGMENT")
              .commit();
        } else {
            setContentView(R.layout.activity_clarice_agenda);

            // Registration makes onEventMainThread receive filter-type events. Only this branch
            // registers, and onDestroy releases it.
            mBus.register(this);

            // On a fresh start the agenda fragment is added. After recreation the fragment manager
            // restores it, so adding it again is skipped.
            if (savedInstanceState == null) {
                setupFragment();
            }

            mapContainer = findViewById(R.id.mapContainer);
            // Both icons are loaded before initNavBars, which installs mapOpen as the map button's
            // starting image.
            mapOpen = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);
            mapClose = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);
            initNavBars();

            initTabs();

            menu = (MenuHam) findViewById(R.id.menuham);
            navBar.setMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout body = (FrameLayout) findViewById(R.id.body_drawerRouteList);
                    menu.openLayout(body);
                }
            });
        }

        StatisticConstants.Events.list();

        BaseApp.analyticsScreen("EVENTS_SCREEN");
    }

    @Override
    protected void onDestroy() {
        // The bus registration may already have been dropped when a map point opened the detail
        // screen.
        Utils.unregisterBus(this.mBus, this);
        super.onDestroy();
    }

    /**
     * The last provider set is the one the map button and tab clicks read.
     */
    public void setEventsProvider(EventsProvider eventsProvider) {
        mEventsProvider = eventsProvider;
    }

    private void setupFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Looks up a fragment by the same class-name tag the replace below uses, so an existing
        // instance is reused rather than a second one created.
        agendaFragment = (ClariceAgendaFragment) fm.findFragmentByTag(ClariceAgendaFragment.class.getName());

        Bundle args = new Bundle();

        if (agendaFragment == null) {
            Log.d(TAG, "We don't have a fragment yet, create");
            agendaFragment = ClariceAgendaFragment.newInstance(args);
        }


        fm.beginTransaction().replace(R.id.container, agendaFragment, ClariceAgendaFragment.class.getName()).commit();
        Log.d(TAG, "Added fragment");
    }

    private void initNavBars() {
        navBar = (NavBar) findViewById(R.id.navbar);
        pt.beware.wdaa.Utils.setElevation(true, navBar);
        navBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        resetNavBar(navBar);
        pt.beware.wdaa.Utils.setElevation(true, navBar);

        // B2B builds get a back button in place of the menu button.
        if (Registry.isB2B()) {
            navBar.setBackButtonDrawable(imageCache.getIcon(ImageCache.Icon.BACK));
            navBar.noMenuButton();
        } else {
            navBar.setMenuButtonDrawable(imageCache.getIcon(ImageCache.Icon.MENU_HAM));
            navBar.noBackButton();
        }
        navBar.setOuterRightButtonDrawable(mapOpen);
        navBar.getOuterRightButton().setScaleType(ImageView.ScaleType.FIT_XY);
        navBar.setOuterRightButtonClickListener(mapButtonClickListener);
        navBar.setTextColor(color);
        navBar.getTitleView().setGravity(Gravity.CENTER);
        // A screen name passed in the launching intent's extras wins; otherwise the configured
        // agenda label is used.
        String name = pt.beware.wdaa.Utils.getAppScreenName(getIntent().getExtras());
        if (name == null) {
            name = Configuration.getConfiguration().getEventLabel("Label_wdaa_agenda");
        }
        setTitle(name);

        Log.d(TAG, "Initialized navbars");
    }

    @Override
    public void setTitle(CharSequence title) {
        // navBar must already be assigned. initNavBars sets it before its own setTitle call, and
        // an earlier call would hit the null field.
        super.setTitle(title);
        navBar.setTitle(title);
    }


    private HorizontalTabView tabView;

    private void initTabs() {
        tabView = ((HorizontalTabView) findViewById(R.id.tabs));
        // Stays hidden until filter types arrive and updateTabs makes it visible.
        tabView.setVisibility(View.GONE);
        pt.beware.wdaa.Utils.setElevation(true, tabView);
        tabView.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        tabView.setSelectedIndicatorColors(color);
        tabView.setTabClickListener(new HorizontalTabView.OnTabClickListener() {
            @Override
            public void onTabClick(ViewGroup viewGroup, View v, int pos) {
                // pos indexes tabs, the list built in onEventMainThread and handed to the tab
                // view, so position 0 is the all tab.
                HorizontalTabView.TabItem item = tabs.get(pos);
                Log.d(TAG, "Clicked tab: " + item);

                StatisticConstants.Events.filter(item.getName());

                ((SlidingTabStrip) viewGroup).setSelectedPos(pos);

                if (mBus != null) {
                    // The tab's display name is the filter value; for the all tab that is the
                    // localized all label.
                    mBus.post(new FilterEventsEvent(item.getName()));
                }

                // Only refreshed while open. Opening requires a provider, so mapFragment and
                // mEventsProvider are both set here.
                if (isMapOpen)
                    mapFragment.updateMap(mEventsProvider.getValidEvents());
            }
        });
    }

    /**
     * Both are written by onEventMainThread; currentPos is the index restored from the stored
     * category.
     */
    private List<HorizontalTabView.TabItem> tabs;
    private int currentPos;

    private void updateTabs(List<HorizontalTabView.TabItem> tabNames) {
        if (tabNames != null) {
            tabView.setVisibility(View.VISIBLE);
            tabView.setTabs(tabNames);
            tabView.setTabSelected(0);
            tabView.setup();
            tabView.setSelectedPos(currentPos >= 0 || currentPos < tabNames.size() ? currentPos : 0);
            tabView.setTextColor(color);
            tabView.distributeEvenlyIfFits();

            // View.post defers the scroll to a later UI-thread turn, after the tab setup calls
            // above have run.
            tabView.post(new Runnable() {
                @Override
                public void run() {
                    tabView.scrollToTab(currentPos, 0);
                }
            });

        }

    }

    /**
     * Hides every nav bar control this screen does not use.
     */
    private void resetNavBar(NavBar navBar) {
        navBar.noLeftDownButton();
        navBar.noSearchNav();
        navBar.noFilterNav();
        navBar.noCenterBtNav();
        navBar.noExitButton();
        navBar.noConciergeView();
        navBar.noInnerRightButton();
    }

    @Override
    public void selectedType(String type) {

    }

    /**
     * EventBus calls this on the main thread for each SetFilterTypesEventAgenda. Each call
     * rebuilds the tab list from scratch, discarding the previous one.
     */
    public void onEventMainThread(SetFilterTypesEventAgenda e) {
        Log.d(TAG, "Set filter types: " + e.getTypes());

        tabs = new ArrayList<>();
        for (String t : e.getTypes()) {
            tabs.add(new Tab(t));
        }

        // Sorting happens before the all tab is inserted, so that tab stays first whatever its
        // label.
        Collections.sort(tabs, ALPHABETICAL_ORDER);

        tabs.add(0, new AllTab());

        // For types ["beta", "Alpha"], sorting gives [Alpha, beta] and the all tab makes [ALL,
        // Alpha, beta]. A stored category "beta" then yields position 2.
        currentPos = getSavedPos(tabs);

        updateTabs(tabs);
    }

    /**
     * Returns the index of the stored category, or 0 when none is stored or it is not among the
     * tabs. Tab equality also compares the exact class, so a stored name equal to the all label
     * builds a plain Tab that does not match AllTab. That case falls back to 0, which is the all
     * tab anyway.
     */
    private int getSavedPos(List<HorizontalTabView.TabItem> tabs) {
        int i = 0;
        String lastCategory = Registry.getEventsSelectedCategory();
        if (lastCategory != null) {
            HorizontalTabView.TabItem tab = new Tab(lastCategory);
            Log.d(TAG, "Last selected category: " + tab);
            if (tabs != null && !tabs.isEmpty() && tabs.contains(tab)) {
                i = tabs.indexOf(tab);
            }
        }
        return i;
    }


    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "Change fragment to map with events: "
                    + (mEventsProvider != null ? mEventsProvider.getValidEvents() : null));
            // A second press on the same button closes the map.
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {
                // Without a provider nothing opens: isMapOpen stays false, and toggleButton below
                // keeps the open icon.
                if (mEventsProvider != null) {
                    // The points are the provider's valid events at the moment of opening; later
                    // tab clicks refresh them through updateMap.
                    mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                            .displayPoints(mEventsProvider.getValidEvents());
                    mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.RCMapListener() {
                        @Override
                        public void markerClicked(Marker marker) {
                        }

                        @Override
                        public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem item) {
                            // The bus registration is dropped before the detail screen starts, so
                            // this activity receives no further bus events after that.
                            Utils.unregisterBus(mBus, ClariceAgendaActivity.this);
                            startActivity(ClariceAgendaDetailActivity.getIntent(ClariceAgendaActivity.this, item.getId()));
                        }
                    });
                    setupMap();

                    StatisticConstants.Events.mapList();

                    isMapOpen = true;
                }
            }

            // Runs on every path so the icon matches isMapOpen: the close icon while the map is
            // open, the open icon otherwise.
            toggleButton();
        }
    };

    private void setupMap() {
        // A new fragment is made on each opening, and closeMap removes it, so none is reused.
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);

        mapContainer.setVisibility(View.VISIBLE);

        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.mapContainer, mapFragment)
                                   .commit();
    }

    private void closeMap() {
        Log.d(TAG, "Remove map");

        // Hides the container and removes the fragment. This is only reached when isMapOpen is
        // true, so setupMap has already assigned mapFragment.
        mapContainer.setVisibility(View.GONE);

        getSupportFragmentManager().beginTransaction()
                                   .remove(mapFragment)
                                   .commit();
    }

    private void toggleButton() {
        navBar.setOuterRightButtonDrawable(isMapOpen ? mapClose : mapOpen);
    }

    public static class TopTab extends Tab {

        public TopTab() {
            super(getTopName());
        }

        @NonNull
        public static String getTopName() {
            return Localization.tf("Label_wdaa_contents_top", "TOP");
        }
    }


    /**
     * The first tab in every list built by onEventMainThread, labelled with the localized all
     * text, "ALL" by default.
     */
    public static class AllTab extends Tab {

        public AllTab() {
            super(getAllName());
        }

        @NonNull
        public static String getAllName() {
            return Localization.tf("Label_wdaa_contents_all", "ALL");
        }
    }

    /**
     * Equality and hash use the name and the exact class; getSavedPos relies on this through
     * contains and indexOf.
     */
    public static class Tab implements HorizontalTabView.TabItem {

        private String tabName;

        public Tab(String s) {
            this.tabName = s;
        }

        @Override
        public String getName() {
            return tabName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Tab tab = (Tab) o;

            return tabName.equals(tab.tabName);
        }

        @Override
        public int hashCode() {
            return tabName.hashCode();
        }

    }

    /**
     * Compares ignoring case first, then breaks ties case-sensitively, so "Art" sorts before "art"
     * because 'A' (65) is below 'a' (97).
     */
    public static Comparator<HorizontalTabView.TabItem> ALPHABETICAL_ORDER = new Comparator<HorizontalTabView.TabItem>() {
        public int compare(HorizontalTabView.TabItem o1, HorizontalTabView.TabItem o2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            if (res == 0) {
                res = o1.getName().compareTo(o2.getName());
            }
            return res;
        }
    };


    /**
     * getValidEvents is read when the map opens and on each tab click while the map is open.
     */
    public interface EventsProvider {
        List<Event> getValidEvents();
    }


}
