/*
 * Shows one entity's detail screen: a photo gallery header, a tab strip over a pager of fragments,
 * and a button that toggles a map of the entity's coordinates. Without a configured ENTITY screen
 * and outside B2B mode the pager uses EntityPagerAdapter; otherwise tabs are built from the
 * configured screen, and the intent's VIEW_INDEX picks the starting tab. Scroll offsets passed to
 * onScrollChanged move the header views up together, fade in the navbar colour and pin the tab
 * strip under the navbar once it gets there. Tab changes and opening the map post
 * SetScrollListenerEvent on the default EventBus so registered fragments, such as the contacts
 * list, can react.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.widgets.GalleryPlus;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.Requests.RequestFormActivity;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.customViews.tabs.SlidingTabLayout;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.screens.ActivityWithHeader;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppViewTab;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;

public class EntityActivity extends CFActivity implements RequestsEntityFragment.RequestListener, ActivityWithHeader {

    public static final String VIEW_INDEX = "VIEW_INDEX";

    /**
     * Read once at construction; the title, gallery, map point and analytics on this screen all
     * use this same entity.
     */
    private final Entity entity = Entity.getEntity();
    protected NavBar navBar;

    private ViewPager pager;
    private SlidingTabLayout tabLayout;
    private int selectedTabColor;
    private int mSelectedPos;
    private int mSelectedPhotoPos;

    /**
     * Pixel values converted from dp once per activity instance.
     */
    private final int navbarHeight = ImageUtils.dp2px(50);
    private final int headerHeight = ImageUtils.dp2px(250);
    /**
     * Scroll distance over which the navbar colour fades in. It starts as 250dp minus 50dp (200dp
     * in pixels) and is replaced after the first layout by the tab strip's real top minus the
     * navbar height.
     */
    private int flexibleSpace;
    private GalleryPlus gallery;
    private View gradient;
    private View mapContainer;
    private MySightMapFragment mapFragment;
    /**
     * Tracks the button state; once created, the map fragment is kept and only shown or hidden,
     * not rebuilt.
     */
    private boolean isMapOpen;
    private Drawable mapCloseDrawable;
    private Drawable mapOpenDrawable;
    private ImageButton mapBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.newentityactive);

        selectedTabColor = BaseApp.theme().getNavBarTextColor();

        ImageCache cache = ImageCache.getInstance();
        mapCloseDrawable = cache.getIcon(ImageCache.Icon.MAP_CLOSE);
        mapOpenDrawable = cache.getIcon(ImageCache.Icon.MAP_OPEN);

        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.setDefaultColors();
        navBar.noButtons();
        navBar.setDefaultBackButton();
        navBar.setTitle(entity.getName());
        navBar.setSpaceOnRight();
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        gallery = (GalleryPlus) findViewById(R.id.gallery_plus);
        gradient = findViewById(R.id.gradient);

        StatisticConstants.Accommodation.select(entity);

        BaseApp.analyticsScreen("ACCOMMODATION_DETAIL_SCREEN");

        initGallery();
        // Runs after pager and tabLayout are looked up, since initTabs wires them together.
        initTabs();

        flexibleSpace = headerHeight - navbarHeight;

        mapContainer = findViewById(R.id.mapContainer);
        mapBtn = (ImageButton) findViewById(R.id.mapBtn);
        mapBtn.setImageDrawable(mapOpenDrawable);
        mapBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing hides the map and shows the tabs again. Opening posts a scroll event for
                // position 0, then builds the map the first time or just shows the kept one,
                // hiding the tabs in both cases.
                if (isMapOpen) {
                    closeMap();
                    isMapOpen = false;
                    mapBtn.setImageDrawable(mapOpenDrawable);
                } else {
                    isMapOpen = true;
                    mapBtn.setImageDrawable(mapCloseDrawable);
                    EventBus.getDefault().post(new SetScrollListenerEvent(0, 0));
                    if (mapFragment == null) {
                        setupMap();
                    } else {
                        mapContainer.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.GONE);
                    }
                    StatisticConstants.Accommodation.mapDetail(entity);

                }
            }
        });

        // Once the tab strip is laid out, the fade ends when the strip would reach the navbar.
        // Example: a strip top at 650px and a 150px navbar give 500px of fade.
        CodeUtils.runOnGlobalLayout(tabLayout, new CodeUtils.RunnableWithView<SlidingTabLayout>() {

            @Override public void run(SlidingTabLayout view) {
                flexibleSpace = (int) (view.getY() - navbarHeight);
            }
        });
    }

    private void closeMap() {
        mapContainer.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the Coordinates contact as "lat,lon" and shows it as one map point with my-location on
     * and a directions callback that records analytics. Only with at least two comma-separated
     * parts is the fragment attached and mapFragment set; otherwise mapFragment stays null, so the
     * next open tries again. Example: "38.7,-9.1" gives latitude 38.7 and longitude -9.1.
     */
    private void setupMap() {
        MySightMapFragment fragment = new MySightMapFragment();

        BaseRouteCoreGoogleMapBridge.RCMapOptions options = new BaseRouteCoreGoogleMapBridge.RCMapOptions();
        options.setEnableMyLocation(true);

        Entity.Contact contact = entity.getContact(Entity.Contact.Type.Coordinates);
        if (contact != null) {
            String[] ss = null;
            if (contact.getContact() != null) {
                ss = contact.getContact().split(",");
            }
            if (ss != null && ss.length >= 2) {
                HotelItem item = new HotelItem(entity.getName(), Double.valueOf(ss[0]), Double.valueOf(ss[1]));
                options.displayPoint(item);
                options.onDirectionsListener(new Runnable() {
                    @Override public void run() {
                        StatisticConstants.Accommodation.directions(entity);
                    }
                });

                fragment.setRCMapOptions(options);
                mapContainer.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
                mapFragment = fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
            }
        }
    }

    public NavBar getNavBar() {
        return navBar;
    }

    /**
     * Uses the entity's multimedia URLs when there are any, otherwise the saved location's image
     * loaded in the background. The gallery and its shading gradient are set up on the UI thread
     * only when the task succeeds, since onSuccess skips its continuation for a failed or
     * cancelled task.
     */
    private void initGallery() {
        gallery.getGalleryView().scaleUp();

        ArrayList<String> multimedias = entity.getMultimedias();

        Task<ArrayList<String>> task;
        if (!multimedias.isEmpty()) {
            task = Task.forResult(multimedias);

        } else {
            task = getLocation();
        }

        task.onSuccess(new Continuation<ArrayList<String>, Void>() {
            @Override
            public Void then(Task<ArrayList<String>> task) throws Exception {
                gallery.setupWithZoomForUrls(task.getResult(), EntityActivity.this);
                ResourceUtils.setBackground(gradient, Utils.shadeDrawable(150, 0, 0, 100));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    private void initTabs() {
        AppScreen screen = Configuration.getConfiguration().getScreen(ScreenType.ENTITY);
        pager = (ViewPager) findViewById(R.id.pager);

        // Each branch adds its own page-change listener that reports analytics for the newly
        // selected page.
        if (screen == null && !Registry.isB2B()) {
            pagerAdapter = new EntityPagerAdapter(getSupportFragmentManager());

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override public void onPageSelected(int position) {
                    ((EntityPagerAdapter) pagerAdapter).analytics(position);
                }
            });
        } else {
            ArrayList<AppViewTab> tabs = GenericActivity.tabsFromScreen(screen);

            pagerAdapter = new GenericActivity.ScreenPagerAdapter(getSupportFragmentManager(), tabs);

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override public void onPageSelected(int position) {
                    if (pagerAdapter instanceof GenericActivity.ScreenPagerAdapter) {
                        ((GenericActivity.ScreenPagerAdapter) pagerAdapter).analytics(position);
                    }
                }
            });
        }

        pager.setAdapter(pagerAdapter);

        tabLayout.setViewPager(pager);
        tabLayout.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        tabLayout.setSelectedIndicatorColors(selectedTabColor);
        tabLayout.setTextColor(selectedTabColor);
        tabLayout.setPageSelectedListener(pageSelectedTop);
        tabLayout.distributeEvenlyIfFits();

        // A missing VIEW_INDEX reads as -1 and is clamped to the first tab; an intent from
        // getIntent(context, 2) opens the third tab, and that starting page is reported to
        // analytics right after.
        int viewIndex = Math.max(0, getViewIndex(getIntent()));
        pager.setCurrentItem(viewIndex);

        if (pagerAdapter instanceof EntityPagerAdapter) {
            ((EntityPagerAdapter) pagerAdapter).analytics(viewIndex);
        } else {
            ((GenericActivity.ScreenPagerAdapter) pagerAdapter).analytics(viewIndex);
        }
    }

    /**
     * Reads the saved locationID (0 when unset) and, off the UI thread, returns a list holding the
     * first matching location's image URL, or an empty list when nothing matches.
     */
    private Task<ArrayList<String>> getLocation() {
        Log.d("HOTEL_DETAIL", "Get location image");

        return Task.callInBackground(new Callable<ArrayList<String>>() {
            @Override public ArrayList<String> call() throws Exception {
                int locationID = PreferencesManager.getParameter(null, "locationID", 0);
                List<LocationsB2C> allLocations = LocationsB2C.getByID(locationID);
                return !allLocations.isEmpty() ? ListUtils.list(allLocations.get(0).imageURL()) : new ArrayList<String>();
            }
        });
    }

    /**
     * Posts a scroll event with the new position only when it differs from the last one seen;
     * mSelectedPos starts at 0, so selecting the first tab again posts nothing.
     */
    private SlidingTabLayout.OnPageSelected pageSelectedTop = new SlidingTabLayout.OnPageSelected() {
        @Override public void onPageSelected(int pos, SlidingTabStrip tabStrip) {
            Log.d("HOTELS", "Page selected top pos: " + pos);
            if (mSelectedPos != pos) {
                mSelectedPos = pos;

                EventBus.getDefault().post(new SetScrollListenerEvent(mSelectedPos, 0));
            }
            mSelectedPos = pos;
        }

    };

    /**
     * Moves gradient, gallery, tab strip and map button up by scrollY so they scroll as one
     * header. Navbar alpha is scrollY / flexibleSpace clamped to 0..1: with 500px of flexible
     * space, scrollY 250 gives 0.5.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        ViewHelper.setTranslationY(gradient, -scrollY);
        ViewHelper.setTranslationY(gallery, -scrollY);
        ViewHelper.setTranslationY(tabLayout, -scrollY);
        ViewHelper.setTranslationY(mapBtn, -scrollY);

        float alphaVal = ScrollUtils.getFloat((float) scrollY / flexibleSpace, 0, 1);

        int color = ScrollUtils.getColorWithAlpha(alphaVal, BaseApp.theme().getNavBarBackgroundColor());
        // A strip with a non-zero y at or above the navbar's bottom edge is pinned at
        // navbarHeight, and navbar and strip get the full colour and elevation; lower down the
        // navbar takes the faded colour and neither has elevation.
        if (tabLayout.getY() != 0 && tabLayout.getY() <= navbarHeight) {
            tabLayout.setY(navbarHeight);
            navBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
            Utils.setElevation(true, navBar);
            Utils.setElevation(true, tabLayout);
        } else if (tabLayout.getY() >= navbarHeight) {
            navBar.setBackgroundColor(color);
            Utils.setElevation(false, navBar);
            Utils.setElevation(false, tabLayout);
        }
        // In B2B mode the theme also adjusts the navbar's own colours by the same alpha.
        if (Registry.isB2B()) {
            BaseApp.theme().changeNavBarColors(navBar, alphaVal);
        }

    }

    FragmentStatePagerAdapter pagerAdapter;

    @Override
    public void request(Entity.EntityRequest request) {
        Intent i = RequestFormActivity.getIntent(this, request);
        startActivity(i);
    }

    /**
     * The position becomes the starting tab, read back by getViewIndex, which gives -1 when the
     * extra is absent.
     */
    public static Intent getIntent(Context context, int position) {
        Intent i = new Intent(context, EntityActivity.class);
        i.putExtra(VIEW_INDEX, position);
        return i;
    }

    public static int getViewIndex(Intent i) {
        return i.getIntExtra(VIEW_INDEX, -1);
    }

    /**
     * Map point for the entity; the title doubles as its name and it always reports having a
     * location. The constructor takes latitude first, matching the "lat,lon" order parsed in
     * setupMap.
     */
    private static class HotelItem extends BaseRouteCoreGoogleMapBridge.SimpleMapItem {

        private String title;
        private Double lon;
        private Double lat;

        public HotelItem(String title, Double lat, Double lon) {
            this.title = title;
            this.lon = lon;
            this.lat = lat;
        }

        @Override public String getTitle() {
            return title;
        }

        @Override public String getName() {
            return title;
        }

        @Override public Double getItemLongitude() {
            return lon;
        }

        @Override public Double getItemLatitude() {
            return lat;
        }

        @Override public boolean hasLocation() {
            return true;
        }
    }

    /**
     * Posted on the default EventBus when the top tab selection changes or the map opens; every
     * post in this class passes 0 for scroll. The constructor takes pos before scroll.
     */
    public class SetScrollListenerEvent {
        int scroll, pos;

        public SetScrollListenerEvent(int pos, int scroll) {

            this.scroll = scroll;
            this.pos = pos;
        }

        public int getPos() {
            return pos;
        }

        public int getScroll() {
            return scroll;
        }
    }

    /**
     * Reports the full 250dp header height in pixels, not the flexible space.
     */
    @Override public int headerHeight() {
        return headerHeight;
    }
}
