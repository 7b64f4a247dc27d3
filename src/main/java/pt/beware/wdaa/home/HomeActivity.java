/*
 * Builds the home screen: a grid of experiences under a collapsing header that holds the entity
 * name, a hero image, a row of time-of-day tabs and a location switcher. onCreate finds the views,
 * builds the adapters on a background task and then, on the UI thread, attaches them and loads
 * rows for the current hour. Tab clicks and location-menu picks both end in
 * initExperiencesAndRefreshAdapter, which fetches rows and passes them to updateAdapter, and that
 * hides the loading view. Scroll callbacks move the header, hero image and tab row by the scroll
 * offset, limited to flexibleRange. They also fade the navbar colour in and the name and info text
 * out.
 */
package pt.beware.wdaa.home;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.facebook.appevents.AppEventsLogger;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.RouteInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.customViews.ChangeLocationView;
import pt.beware.wdaa.customViews.TightTextView;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.entity.EntityActivity;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;

public class HomeActivity extends CFActivity {

    public final String TAG = "HOME_ACTIVITY";
    /**
     * Length in milliseconds of both the fade-in in showLoadingView and the fade-out in
     * hideLoadingView.
     */
    private static final int FADE_DURATION = 350;
    /**
     * Read only by setLocationImage, which shows the image URL of the first element when the
     * entity has no usable picture.
     */
    List<LocationsB2C> allLocations;
    /**
     * makeIntervalTabs treats each start hour as a boundary: an interval runs from its start up to
     * the next interval's start, and the last one takes everything else. For example, 14h falls in
     * Noon (12 <= 14 < 15) and 18h falls in Afternoon. The reference hour is the hour sent to the
     * experience query when that tab is clicked.
     */
    protected static List<Interval> timeIntervals = ListUtils.list(
            new Interval(5, 9, "Morning"),
            new Interval(12, 13, "Noon"),
            new Interval(15, 17, "Afternoon"),
            new Interval(19, 19, "Evening"),
            new Interval(23, 23, "Night")
    );

    /**
     * Result Views
     */
    private ObservableGridView gridView;
    /**
     * Wraps mExpAdapter to fade rows in. Both fields are assigned on a background thread in
     * initAdapter and stay null until that task completes.
     */
    private AlphaInAnimationAdapter alphaInAnimationAdapter;
    private MainExpCustomAdapter mExpAdapter;


    /**
     * ChangeLocationButton
     */
    private ImageButton changeLocationButton;
    /**
     * The list handed to MainExpCustomAdapter as its ratings when the adapter is built.
     */
    private List<List<Point.RatingPoints>> ratings = new ArrayList<>();

    /**
     * Top ChangeLocationView
     */
    private ChangeLocationView changeLocationView;
    /**
     * Main root
     */
    private ViewGroup mainContainer;

    /**
     * Custom NavBar
     */
    private NavBar navbarMain;
    /**
     * Layouts
     */
    private ImageView logoView;

    /**
     * Horizontal Scroll
     */
    private HorizontalTabView tabs;
    /**
     * The tabs on screen, in the order makeIntervalTabs returned them. Index 0 is the "Now" tab,
     * and both click listeners index this list with the clicked position.
     */
    private List<Interval> currentTabs;

    /**
     * Views
     */
    private TextView info;

    private TightTextView mEntityName;


    /**
     * Height of the grid's header padding view, so the first row of experiences starts below the
     * header and tab row.
     */
    private int mFlexibleSpace;
    private int mNavbarHeight;
    /**
     * Last tab clicked. When the tab row scrolls back below the navbar, the callback reselects
     * this tab.
     */
    private int mSelectedTabPos;

    /**
     * Assigned in the instance initializer further down, which runs before onCreate, so
     * initGridView registers a non-null callback.
     */
    private ObservableScrollViewCallbacks mCallbacks;

    /**
     * Views
     */

    private View mHeaderView;
    /**
     * The same view as logoView. It is kept under this name because the scroll callback moves it
     * at half speed to give a parallax effect.
     */
    private View mHeroImage;
    private View tabRow;

    // Progress View
    private View loadingContainer;
    private TextView loadingMessage;
    /**
     * Full-size transparent overlay that takes taps while a location change is syncing.
     * removeDummyView removes the view held here.
     */
    private View dummyView;
    /**
     * Toggled by the location menu's open/close listener so that onBackPressed can close the menu
     * instead of leaving the screen.
     */
    private boolean isLocationMenuOpen;
    private MenuHam menu;
    private TextView guestUPartner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Home OnCreate");
        setContentView(R.layout.activity_main2);


        /**
         * Call Views
         */

        mEntityName = (TightTextView) findViewById(R.id.txtNameEntity);
        /**
         * Navbar
         */
        navbarMain = (NavBar) findViewById(R.id.navbar);
        menu = (MenuHam) findViewById(R.id.menuham);

        logoView = (ImageView) findViewById(R.id.imageViewTop);
        info = (TextView) findViewById(R.id.info);
        mainContainer = (ViewGroup) findViewById(R.id.body_drawer);
        tabRow = findViewById(R.id.tabRow);
        changeLocationButton = (ImageButton) findViewById(R.id.changeLocationBtn);
        loadingContainer = findViewById(R.id.loadingContainer);
        loadingMessage = (TextView) findViewById(R.id.message);


        /**
         * Sizes
         */

        mNavbarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);
        int intersectionHeight = getResources().getDimensionPixelSize(R.dimen.b2c_home_tab_height);
        mFlexibleSpace = getResources().getDimensionPixelSize(R.dimen.flexible_space_size) + intersectionHeight;
        // The distance the header can travel before it locks. For example, with
        // flexible_space_size 200 px, tab height 48 and navbar 56, mFlexibleSpace is 248 and
        // flexibleRange is 248 - 56 - 48 = 144.
        flexibleRange = mFlexibleSpace - mNavbarHeight - intersectionHeight;

        mHeaderView = findViewById(R.id.header);
        mHeroImage = logoView;
        /**
         * Init Views
         */
        initLocationChangeBtn();
        initLoadingView();
        initInfo();
        // Must run after the sizes above, because the header padding view takes its height from
        // mFlexibleSpace.
        initGridView();
        initTabs();
        initNavBar();


        // The adapters are created off the UI thread, then attached and filled on it. Only success
        // is continued, so the grid gets an adapter and the loading view appears only once both
        // adapter fields exist.
        initAdapter(this).onSuccess(new Continuation<Void, Object>() {
            @Override public Object then(Task<Void> task) throws Exception {
                alphaInAnimationAdapter.setAbsListView(gridView);
                gridView.setAdapter(alphaInAnimationAdapter);
                Log.d(TAG, "Init experiences");
                showLoadingView();
                // The first load uses the current hour, which matches the "Now" tab that initTabs
                // selects at index 0.
                initExperiencesAndRefreshAdapter(ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        // These run independently of the adapter task, so the header may be filled before or after
        // the grid.
        loadTopImage();
        initClariceWelcomeView();
        initGuestUPartner();
    }


    /**
     * **************************
     * Override
     * ***************************
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "Resumed");
        BaseApp.analyticsScreen("HOME_SCREEN");
        // The app-events session is opened here and closed in onStop, so each visible period is
        // counted once.
        AppEventsLogger.activateApp(this);
        Utils.cloudMessagingRegistration(this);

    }

    protected void onStop() {
        super.onStop();
        AppEventsLogger.deactivateApp(this);
    }


    private void initLoadingView() {
        // The overlay and its message take their colours from Configuration, so they follow the
        // configured theme.
        loadingContainer.setBackgroundColor(Configuration.getSecondaryColor());
        loadingMessage.setTextColor(Configuration.getSubtitleColor());
        loadingMessage.setText("Updating experiences for your location...");
        loadingMessage.setTextSize(12);
    }

    private void initInfo() {
        info.setTextColor(Configuration.getSubtitleColor());
        info.setText("+info");

        // The button background drawable is recoloured with the main colour before it is set on
        // the "+info" label. If the drawable is missing, the label keeps its layout background.
        GradientDrawable sd = (GradientDrawable) getResources().getDrawable(R.drawable.booking_btn_back);
        if (sd != null) {
            sd.setColor(Configuration.getMainColor());
            ResourceUtils.setBackground(info, sd);
        }

    }

    private void initNavBar() {
        Log.d(TAG, "Init navbar");
        // The menu button slides the MenuHam open over the body_drawer container.
        navbarMain.setMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View body = HomeActivity.this.findViewById(R.id.body_drawer);
                menu.openLayout(body);
            }
        });
        navbarMain.noBackButton();
        navbarMain.noExitButton();
        navbarMain.noLeftDownButton();

        navbarMain.noSearchNav();
        navbarMain.noFilterNav();

        Drawable imgMenu = ImageUtils.tint(getResources(), R.drawable.menu2x, Configuration.getSubtitleColor());
        navbarMain.setMenuButtonDrawable(imgMenu);
        navbarMain.noOuterRightButton();
        navbarMain.noOuterRightButton();
        // The navbar starts fully transparent, and onScrollChanged fades the main colour in as the
        // grid scrolls.
        navbarMain.setBackgroundColor(0);
        pt.beware.wdaa.concierge.Utils.Utils.initConciergeView(navbarMain.setConciergeView(), "FEATURED");

        navbarMain.setTextColor(Configuration.getSubtitleColor());
        // The title keeps its current typeface but is made bold, centred, single-line and
        // ellipsized. Its alpha is then driven by the scroll ratio, so it appears only as the
        // header collapses.
        navbarMain.getTitleView().setTypeface(navbarMain.getTitleView().getTypeface(), Typeface.BOLD);
        navbarMain.getTitleView().setGravity(Gravity.CENTER);
        navbarMain.getTitleView().setSingleLine();
        navbarMain.getTitleView().setEllipsize(TextUtils.TruncateAt.END);

        Log.d(TAG, "Navbar init done");
    }

    private void initGridView() {
        Log.d(TAG, "Init gridView");
        gridView = (ObservableGridView) findViewById(R.id.gridExperiences);
        gridView.setScrollViewCallbacks(mCallbacks);


        // The grid's first header row is an empty view as tall as mFlexibleSpace, which reserves
        // the space the header overlays. Its listener comes from openEntity(). When that returns
        // null, the view stays clickable but does nothing on tap.
        View paddingView = new View(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mFlexibleSpace
        );
        paddingView.setLayoutParams(lp);
        paddingView.setClickable(true);
        paddingView.setOnClickListener(openEntity());

        gridView.addHeaderView(paddingView);

        Log.d(TAG, "Grid view init done");
    }

    private Task<Void> initAdapter(final Context context) {
        // The returned task completes only after both adapter fields are assigned. This is what
        // onCreate's continuation waits on before using them.
        return Task.callInBackground(new Callable<Void>() {
            @Override public Void call() throws Exception {
                if (context != null) {
                    mExpAdapter = new MainExpCustomAdapter(context, null, ratings);
                    alphaInAnimationAdapter = new AlphaInAnimationAdapter(mExpAdapter);
                }
                return null;
            }
        });
    }

    private void initGuestUPartner() {
        guestUPartner = (TextView) findViewById(R.id.guestUPartner);

        // Non-partners get the label collapsed to zero height. This runs inside onCreate, so the
        // first layout pass picks up the changed height.
        if (!Registry.get().isPartner()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guestUPartner.getLayoutParams();
            if (params != null) {
                params.height = 0;
            }
        } else {
            guestUPartner.setTextColor(Configuration.getMainColor());
            guestUPartner.setText("Official Partner");
            guestUPartner.setTextSize(14);
            guestUPartner.setGravity(Gravity.CENTER);
            guestUPartner.setAllCaps(true);
            guestUPartner.setTypeface(guestUPartner.getTypeface(), Typeface.NORMAL);

            // Tinting and scaling the partner icon runs on a background thread. Only the finished
            // bitmap is handed to the UI thread.
            Task.callInBackground(new Callable<Object>() {
                @Override public Object call() throws Exception {
                    Bitmap img = ImageUtils.tintBitmap(getResources(), R.drawable.iconpartner, Configuration.getMainColor());
                    // The icon is scaled to a 20 dp square, and a 5 dp gap separates it from the
                    // text.
                    int size = ImageUtils.dp2px(20);
                    final Bitmap scaled = Bitmap.createScaledBitmap(img, size, size, false);
                    if (scaled != null) {
                        // The view is only touched on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                guestUPartner.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(scaled), null, null, null);
                                guestUPartner.setCompoundDrawablePadding(ImageUtils.dp2px(5));
                            }
                        });
                    }

                    return null;
                }
            });
        }
    }

    private void loadTopImage() {

        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The hero image is drawn at half opacity, which dims it under the entity name and "+info"
        // label.
        logoView.setAlpha(0.5f);

        Log.d("LOGO_VIEW", "Load top image");

        // The entity is loaded off the UI thread, and the continuation touches views on the UI
        // thread. If the load fails, no image is set.
        Task.callInBackground(new Callable<Entity>() {
            @Override public Entity call() throws Exception {
                return Entity.getEntity();
            }
        }).onSuccess(new Continuation<Entity, Object>() {
            @Override public Object then(Task<Entity> task) throws Exception {
                Entity entity = task.getResult();
                // Each case falls back to the first location's image: no entity, an entity with no
                // multimedia files, or a null first file.
                if (entity == null) {
                    setLocationImage();
                } else {
                    setEntityName(entity);
                    List<File> multimedias = entity.getMultimediaFiles();
                    if (multimedias.isEmpty()) {
                        setLocationImage();
                    } else {
                        File logoFile = entity.getMultimediaFiles().get(0);
                        Log.d("LOGO_VIEW", "Load do logo uri: " + logoFile);
                        if (logoFile != null) {
                            // Only the first multimedia file is used as the hero image.
                            Picasso.with(HomeActivity.this).load(logoFile).into(logoView);
                        } else {
                            setLocationImage();
                        }
                    }
                }


                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void setEntityName(Entity entity) {
        int screenWidth = pt.beware.wdaa.concierge.Utils.Utils.getScreenWidth(this);
        // The name may use the screen width less 72 dp. On a 1080 px screen at density 3, that is
        // 1080 - 216 = 864 px.
        int nameWidth = screenWidth - ImageUtils.dp2px(72);
        mEntityName.setMaxWidth(nameWidth);

        mEntityName.setTypeface(TypeFaceManager.getTypeFace(EntityTheme.TYPEFACE_BOLD));
        String entityName = entity.getName();
        mEntityName.setText(entityName);
        mEntityName.setTextColor(Configuration.getSubtitleColor());
        mEntityName.setTextSize(20);

        // Also sets the navbar title through the override below, so the collapsed navbar shows the
        // same name.
        setTitle(entityName);
    }

    /**
     * Mirrors the activity title into the custom navbar. navbarMain must already be assigned when
     * this is called.
     */
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navbarMain.setTitle(title);
    }

    private void setLocationImage() {
        // With no locations, nothing is loaded and the hero image stays empty.
        if (allLocations != null && !allLocations.isEmpty()) {
            String url = allLocations.get(0).imageURL();
            logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(this)
                    .load(url)
                    .into(logoView);
        }
    }

    /**
     * Returns an OpenNewActivity used as the click listener that opens EntityActivity, or null
     * when there is no entity at build time. The navbar default colour is set to transparent when
     * the listener is built, not when it is clicked.
     */
    private View.OnClickListener openEntity() {
        OpenNewActivity activity;
        if (Entity.getEntity() == null) {
            activity = null;
        } else {
            NavBar.setDefaultColor(Color.TRANSPARENT);
            activity = new OpenNewActivity(EntityActivity.class, new OpenNewActivity.Test() {
                @Override
                public boolean isValid(@Nullable View view) {
                    // The entity is checked again at click time. An invalid entity blocks opening,
                    // and otherwise the tapped view is marked selected.
                    if (!Entity.getEntity().isValid()) {
                        return false;
                    }
                    if (view != null) {
                        view.setSelected(true);
                    }
                    return true;
                }
            });
        }
        return activity;
    }

    private void showLoadingView() {
        if (loadingContainer != null) {
            Log.d(TAG, "Show loading view");
            // Alpha is reset to 0 before the view becomes visible, so the fade always starts from
            // transparent.
            loadingContainer.setAlpha(0f);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingContainer.animate().alpha(1f).setDuration(FADE_DURATION).start();
        }
    }

    private void hideLoadingView() {
        if (loadingContainer != null) {

            // A view's animator keeps its listener for later animations. The listener is therefore
            // cleared on end, so that a later fade-in started by showLoadingView does not end by
            // hiding the view.
            loadingContainer.animate().alpha(0f).setDuration(FADE_DURATION).setListener(new AnimationUtils.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.removeAllListeners();
                    animation.removeListener(this);
                    loadingContainer.animate().setListener(null);
                    Log.d(TAG, "Hide Loading view");
                    loadingContainer.setVisibility(View.GONE);
                }
            }).start();
        }
    }


    private void initExperiencesAndRefreshAdapter(int hour) {
        // Rows for the given hour are fetched by ExperienceUtils and applied on the UI thread.
        // updateAdapter, which also hides the loading view, runs only when the fetch succeeds.
        ExperienceUtils.getExperienceRows(hour).onSuccess(new Continuation<ArrayList<MainExpCustomAdapter.AdapterRow>, Void>() {
            @Override public Void then(Task<ArrayList<MainExpCustomAdapter.AdapterRow>> task) throws Exception {
                updateAdapter(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void updateAdapter(final Collection<MainExpCustomAdapter.AdapterRow> result) {
        hideLoadingView();

        Log.d(TAG, "Updates the adapter with exp size: " + result.size());

        // Animation is re-armed from position 0, so every row fades in again after the data is
        // swapped.
        alphaInAnimationAdapter.setShouldAnimate(true);
        alphaInAnimationAdapter.setShouldAnimateFromPosition(0);
        mExpAdapter.setExperiences(result);
        // The wrapper is notified, not mExpAdapter, because the grid's adapter is the wrapper.
        alphaInAnimationAdapter.notifyDataSetChanged();
    }

    /**
     * Called by both tab listeners with the hour chosen for the clicked tab.
     */
    private void changeExperiences(int hour) {
        initExperiencesAndRefreshAdapter(hour);
    }

    @SuppressLint("SetTextI18n")
    private void initClariceWelcomeView() {
        pt.beware.wdaa.concierge.Utils.Utils.showWelcomeMessage(findViewById(R.id.clariceContainer));
    }

    /**
     * Init tabs for Time Intervals
     */
    private void initTabs() {
        tabs = (HorizontalTabView) findViewById(R.id.tabs);
        tabs.setBackgroundColor(getResources().getColor(android.R.color.white));
        tabs.setDistributeEvenly(false);
        // The row starts with the below-navbar listener. The scroll callback swaps between the two
        // listeners as the row pins and unpins.
        tabs.setTabClickListener(tabsClickListenerBottom);
        // The tab list is computed once here from the hour at startup and is not rebuilt later.
        currentTabs = makeIntervalTabs(timeIntervals, ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY));
        tabs.setTabs(currentTabs);
        tabs.setSelectedIndicatorColors(Configuration.getMainColor(), Configuration.getInactiveColor());
        // Index 0 is always the "Now" tab.
        tabs.setTabSelected(0);
        tabs.setup();

        Log.d(TAG, "Tabs init done");
    }

    @NonNull
    protected static ArrayList<Interval> makeIntervalTabs(List<Interval> timeIntervals, int currentHour) {
        if (currentHour >= 0 && currentHour <= 4) {
            currentHour += 24;
        }
        int intervalCount = timeIntervals.size();

        Interval now = null;
        int nowPos = 0;
        // Small hours always map to a "Now" tab with hours 23/23 in the last slot.
        if (currentHour >= 24) {
            nowPos = intervalCount - 1;
            now = new Interval(23, 23, "Now");
        } else {
            for (int i = 0; i < intervalCount; i++) {
                Interval interval = timeIntervals.get(i);
                if (i == intervalCount - 1) {
                    // The last interval is taken without checking its start hour. It therefore
                    // catches hours from its start upward and any hour that no earlier interval
                    // matched.
                    now = new Interval(interval.getStartHour(), interval.getReferenceHour(), "Now");
                    nowPos = i;
                } else {
                    int nextHour = timeIntervals.get(i + 1).getStartHour();
                    // An interval matches when the hour lies in [its start, next interval's
                    // start).
                    if (interval.getStartHour() <= currentHour && nextHour > currentHour) {
                        now = new Interval(interval.getStartHour(), interval.getReferenceHour(), "Now");
                        nowPos = i;
                        break;
                    }
                }
            }
        }
        Log.d("TIME_INTERVAL", "NOW is :" + now + " pos: " + nowPos);

        ArrayList<Interval> currentTabs = new ArrayList<>();
        // i starts just after the matched slot and wraps to 0, and j counts intervalCount - 1
        // entries. The matched interval is therefore the only one left out, and its place goes to
        // "Now".
        for (int i = nowPos + 1, j = 0; j < intervalCount - 1; j++) {
            if (i >= intervalCount) i = 0;
            currentTabs.add(timeIntervals.get(i));
            i++;
        }
        currentTabs.add(0, now);
        Log.d("TIME_INTERVAL", "Tabs are :" + currentTabs);
        return currentTabs;
    }

    private void updateExperiencesForNewLocation(Location location) {
        RouteInteractor routeInteractor = BaseApp.interactorsFactory.getRouteInteractor();

        List<Route.AppSectionCode> codes = new ArrayList<>();
        codes.add(Route.AppSectionCode.PLACES);
        // Syncs only the PLACES routes for the new location before the experiences are reloaded.
        Task<Void> voidTask = routeInteractor.syncRoutes(codes, location, true);
        // This continuation has no executor argument. It does not touch views directly:
        // removeDummyView posts to the main looper, and the reload delivers its result on the UI
        // thread.
        voidTask.onSuccess(new Continuation<Void, Object>() {
            @Override public Object then(Task<Void> task) throws Exception {
                Log.d(TAG, "Routes synced update experiences");
                removeDummyView();
                // cleaning
                ExperienceUtils.allRoutesExp = null;
                // The reload uses the current hour, not the hour of the selected tab.
                initExperiencesAndRefreshAdapter(ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY));
                return null;
            }
        });
        // A failed sync keeps the rows shown before and lifts the overlay and the loading view.
        voidTask.continueWith(new Continuation<Void, Object>() {
            @Override public Object then(Task<Void> task) throws Exception {
                if (task.isFaulted() || task.isCancelled()) {
                    removeDummyView();
                    hideLoadingView();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Adds a transparent clickable view over the main container while the location changes
     */
    private void addDummyView() {
        // The overlay matches its parent and is clickable, so it consumes taps on the main
        // container until removeDummyView runs.
        dummyView = new View(getApplicationContext());
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dummyView.setLayoutParams(params);
        dummyView.setClickable(true);
        dummyView.setBackgroundColor(Color.TRANSPARENT);
        mainContainer.addView(dummyView);
    }

    private void removeDummyView() {
        // Posting to the main looper lets callers on any thread remove the overlay.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mainContainer != null) {
                    mainContainer.removeView(dummyView);
                }
            }
        });

    }


    /**
     * Change view location
     */

    private void initLocationChangeBtn() {
        // Item types: 1 is the current location and always comes first. 0 is the hotel, shown
        // unless Registry.hasSkipped(). 2 is one item per area, sorted alphabetically and carrying
        // the area's location id. Positions shift with the hotel item: when it is present, areas
        // start at 2, otherwise at 1.
        final List<ChangeLocationView.MenuItem> items = new ArrayList<>();
        Entity entity = Entity.getEntity();
        String message = getString(R.string.near) + " " + entity.getName();
        items.add(new ChangeLocationView.MenuItem(getResources().getDrawable(R.drawable.aug_reality), getString(R.string.current_location), 1));
        if (!Registry.hasSkipped()) {
            items.add(new ChangeLocationView.MenuItem(getResources().getDrawable(R.drawable.hotel_address), message, 0));
        }

        List<LocationsB2C.Area> areas = LocationsB2C.getAreas(Registry.getLocationId());
        Collections.sort(areas, ChangeLocationView.ALPHABETICAL_ORDER);
        for (LocationsB2C.Area area : areas) {
            message = getString(R.string.near) + " " + area.getNameCode();
            items.add(new ChangeLocationView.MenuItem(getResources().getDrawable(R.drawable.ic_marker_outline), message, 2, area.getLocationId()));
        }
        changeLocationView = (ChangeLocationView) findViewById(R.id.changeLocationBtn);
        changeLocationView.setItemSelectedListener(new ChangeLocationView.MenuAdapter.OnItemSelected() {
            @Override public void onItemSelected(final int pos) {
                changeLocationView.close();
                // The picked position is saved so the button icon can be restored from it next
                // time this screen is built.
                Registry.get().setLocationMenuPos(pos);
                if (items.get(pos).getType() == 1) {
                    Registry.get().setCurrentSelectedLocation(MySightLocationManager.LOCATION.CURRENT);
                } else if (items.get(pos).getType() == 0) {
                    Registry.get().setCurrentSelectedLocation(MySightLocationManager.LOCATION.HOTEL);
                } else {
                    Registry.get().setCurrentSelectedLocation(MySightLocationManager.LOCATION.AREA).setAreaId(items.get(pos).getId());
                }
                // Taps are blocked and the loading view is shown before the sync. Both are lifted
                // on success through the reload, or on failure by the continueWith in
                // updateExperiencesForNewLocation.
                addDummyView();
                showLoadingView();
                updateExperiencesForNewLocation(LocationManager.getManager().getCurrentSelectedLocation());
            }
        });
        Drawable selectedIcon;
        // A saved position beyond the list falls back to the hotel icon. Otherwise the item's icon
        // is copied through its constant state, so the button and the menu row do not share one
        // Drawable object.
        if (items.size() > Registry.getSelectedLocationMenuPos()) {
            selectedIcon = items.get(Registry.getSelectedLocationMenuPos()).getIcon().getConstantState().newDrawable();
        } else
            selectedIcon = getResources().getDrawable(R.drawable.hotel_address);
        changeLocationView.setSelectedDrawable(selectedIcon);
        changeLocationView.setRoot(mainContainer);
        changeLocationView.setItems(items);
        changeLocationView.setListener(new ChangeLocationView.OnMenuOpenListener() {
            @Override public void onOpen() {
                isLocationMenuOpen = true;
            }

            @Override public void onClose() {
                isLocationMenuOpen = false;
            }
        });
        changeLocationView.setup();
    }

    @Override
    public void onBackPressed() {
        // While the location menu is open, back closes it instead of leaving the screen.
        if (isLocationMenuOpen) {
            changeLocationView.close();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set in onCreate. The scroll callback uses it to limit how far views move and as the divisor
     * for the fade ratio.
     */
    private int flexibleRange;

    /**
     * Active while the tab row sits below the navbar. It greys every tab label and blackens the
     * clicked one.
     */
    private HorizontalTabView.OnTabClickListener tabsClickListenerBottom = new HorizontalTabView.OnTabClickListener() {
        @Override
        public void onTabClick(ViewGroup viewGroup, View v, int pos) {
            Log.d("TAB", "Clicked pos: " + pos);

            mSelectedTabPos = pos;

            ((SlidingTabStrip) viewGroup).setSelectedPos(pos);
            for (int i = 0; i <= viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Configuration.getInactiveColor());
                }
            }

            ((TextView) v).setTextColor(getResources().getColor(android.R.color.black));

            // Tab 0 ("Now") queries the live hour. The other tabs use their reference hour, for
            // example Afternoon queries 17.
            int hour;
            if (pos > 0)
                hour = currentTabs.get(pos).getReferenceHour();
            else
                hour = ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY);
            changeExperiences(hour);
            // Records the clicked interval in the time-filter statistics.
            StatisticConstants.Experiences.filterTime(currentTabs.get(pos));
        }
    };

    /**
     * Active while the tab row is pinned under the navbar. It leaves label colours alone, because
     * animate() has already set them to white.
     */
    private HorizontalTabView.OnTabClickListener tabsClickListenerTop = new HorizontalTabView.OnTabClickListener() {
        @Override public void onTabClick(ViewGroup viewGroup, View v, int pos) {
            Log.d("TAB", "Clicked pos: " + pos);

            mSelectedTabPos = pos;

            ((SlidingTabStrip) viewGroup).setSelectedPos(pos);

            int hour;
            if (pos > 0)
                hour = currentTabs.get(pos).getReferenceHour();
            else
                hour = ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY);
            changeExperiences(hour);
            StatisticConstants.Experiences.filterTime(currentTabs.get(pos));
        }
    };

    {
        // Instance initializer, so the callbacks exist before onCreate registers them with the
        // grid.
        mCallbacks = new ObservableScrollViewCallbacks() {
            private float damping = 1.0f;
            private boolean animatedTitle = false;

            @Override
            public void onScrollChanged(int scrollY,
                                        boolean firstScroll,
                                        boolean dragging) {
                // The header follows the scroll 1:1 and the hero image at half speed, both limited
                // to [-flexibleRange, 0]. With flexibleRange 144 and scrollY 72, the header moves
                // -72, the hero -36 and the tab row -72, and the ratio is 0.5.
                ViewHelper.setTranslationY(mHeaderView, ScrollUtils.getFloat(-scrollY * damping,
                        -flexibleRange, 0));
                ViewHelper.setTranslationY(mHeroImage, ScrollUtils.getFloat(
                        -scrollY * damping / 2, -flexibleRange, 0));

                ViewHelper.setTranslationY(tabRow, ScrollUtils.getFloat(-scrollY,
                        -flexibleRange, 0));

                // The ratio goes from 0 at rest to 1 once the header has fully collapsed. At ratio
                // 0.5, the navbar shows the main colour at half alpha, and the name and info text
                // are at half opacity.
                float ratio = ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1);

                int color = ScrollUtils.getColorWithAlpha(ratio, Configuration.getMainColor());
                if (navbarMain != null) {
                    navbarMain.setBackgroundColor(color);
                    navbarMain.getTitleView().setAlpha(ratio);
                }
                // Runs after the navbar colour is set, so a pinned tab row can override it with
                // the opaque main colour.
                animate(ratio);
                ViewHelper.setAlpha(info, (1 - ScrollUtils.getFloat(((float) scrollY / flexibleRange), 0, 1)));
                ViewHelper.setAlpha(mEntityName, (1 - ScrollUtils.getFloat(((float) scrollY / flexibleRange), 0, 1)));

            }

            @Override public void onDownMotionEvent() { }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) { }

            // Ratio from the previous scroll event. Comparing against it makes the cross-fades
            // fire only when the ratio reaches 1 or drops below it, not on every event.
            public float lastRatio;

            private void animate(float ratio) {
                if (navbarMain != null && tabRow != null) {
                    if (ratio == 1 && lastRatio != 1f) {
                        AnimationUtils.setBackgroundDrawableWithXFade(tabs, new ColorDrawable(Configuration.getMainColor()), 300);
                        AnimationUtils.setBackgroundDrawableWithXFade(changeLocationButton, new ColorDrawable(Configuration.getMainColor()), 300);
                    } else if (ratio < 1 && lastRatio == 1f) {
                        AnimationUtils.setBackgroundDrawableWithXFade(tabs, new ColorDrawable(Color.WHITE), 300);
                        AnimationUtils.setBackgroundDrawableWithXFade(changeLocationButton, new ColorDrawable(Color.WHITE), 300);
                    }

                    lastRatio = ratio;
                    // Switches the tab row's colours and listener by its position relative to the
                    // navbar. A Y of exactly 0 matches neither branch and leaves the current style
                    // in place.
                    if (tabRow.getY() != 0 && tabRow.getY() <= mNavbarHeight) {
                        tabs.setSelectedIndicatorColors(Configuration.getSubtitleColor());
                        tabs.setTextColor(getResources().getColor(android.R.color.white));
                        tabs.setTabClickListener(tabsClickListenerTop);
                        navbarMain.setBackgroundColor(Configuration.getMainColor());
                        changeLocationButton.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                    } else if (tabRow.getY() > mNavbarHeight) {
                        tabs.setSelectedIndicatorColors(Configuration.getMainColor());
                        tabs.setTextColor(Configuration.getInactiveColor());
                        // Reselects the last clicked tab when the row returns below the navbar.
                        tabs.setTabSelected(mSelectedTabPos);
                        tabs.setTabClickListener(tabsClickListenerBottom);
                        changeLocationButton.setColorFilter(new PorterDuffColorFilter(Configuration.getMainColor(), PorterDuff.Mode.SRC_ATOP));
                    }

                }
            }
        };
    }

    /**
     * Inner Class
     */

    public static class Interval implements HorizontalTabView.TabItem {
        /**
         * The lower bound used for matching in makeIntervalTabs. refHour is the hour queried when
         * the tab is clicked, and it comes from the constructor's hour argument.
         */
        private int startHour;
        private int refHour;
        private String name;

        public Interval(int startHour, int hour, String name) {
            this.startHour = startHour;
            this.refHour = hour;
            this.name = name;
        }

        public int getReferenceHour() {
            return refHour;
        }

        public int getStartHour() {
            return startHour;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // Used in the TIME_INTERVAL log lines written by makeIntervalTabs.
            return "Interval{" +
                    "name='" + name + '\'' +
                    ", refHour=" + refHour +
                    ", startHour=" + startHour +
                    '}';
        }
    }
}
