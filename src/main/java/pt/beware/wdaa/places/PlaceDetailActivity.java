/*
 * Shows the detail screen for one place. The launching intent gives a point id and a nearby flag.
 * The point is loaded on a background thread, and then, on the UI thread, the gallery, ratings,
 * booking button, favorite icon, distance, description, link and additional-info rows are filled
 * from it. While the page scrolls, the gallery and bottom bar move with it, and the nav bar fades
 * from transparent to the theme colour. A bottom-bar button adds or removes a map fragment. The
 * fields point and originalId stay null until the load succeeds, and every view setup that reads
 * them runs after that.
 */
package pt.beware.wdaa.places;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UrlUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jwetherell.augmented_reality.activity.SensorsActivity;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TabActivity;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.ar.ArActivity;
import pt.beware.wdaa.collections.AdditionalInfoAdapter;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.customViews.gallery.ClariceDetailGallery;
import pt.beware.wdaa.customViews.gallery.ClariceGallery;
import pt.beware.wdaa.entity.CollapsibleIconTitleImageDescription;
import pt.beware.wdaa.favorites.FavoritesCustomAdapter;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Configuration.RatingTypes;
import pt.beware.wdaa.services.Configuration.Types;

import static com.renleren.common.utils.ImageUtils.dp2px;
import static com.github.ksoichiro.android.observablescrollview.ScrollUtils.getColorWithAlpha;
import static com.github.ksoichiro.android.observablescrollview.ScrollUtils.getFloat;

public class PlaceDetailActivity extends TabActivity implements ObservableScrollViewCallbacks {

    private static final String TAG = CodeUtils.getTag(PlaceDetailActivity.class);

    /** Map related fields */
    private View mapContainer;
    /**
     * Created anew each time the map is opened and removed by closeMap; it stays null until the
     * first open.
     */
    private MySightMapFragment mapFragment;

    /**
     * True while the map is hidden. The map button flips it on each click, so an add of the
     * fragment always comes before its remove.
     */
    private boolean flagMap = true;

    private LinearLayout bottomBar;
    private Drawable mapClosed;
    private Drawable mapOpen;
    /**
     * Assigned on the background thread in fetchPoint; null until then.
     */
    private Point point;
    /**
     * Copied from the loaded point. It is the key for the favorite state, and the favorite click
     * handler returns early while it is null.
     */
    private Integer originalId;
    /**
     * Picasso keeps only weak references to its targets, so these fields hold the rating icon
     * targets alive until the icons arrive.
     */
    private FavoritesCustomAdapter.CustomTarget fsTarget, yelpTarget, tripAdvisorTarget;

    /** Gallery */
    private ClariceGallery gallery;
    /**
     * Updated by onScrollChanged: gallery taps open the full-screen gallery only while the page is
     * scrolled exactly to the top.
     */
    private boolean clickActive = true;

    private View ratingsContainer;
    private TextView fsRating, yelpRating, tripAdvisorRating;
    private TextView description, urlView;
    private Button bookBtn;

    private ImageCache imageCache;

    private List<RatingTypes> ratingTypes;

    private ObservableScrollView mScrollView;
    /**
     * Scroll distance in pixels over which the nav bar fades in; zero turns off all scroll effects
     * in onScrollChanged.
     */
    private int mFlexibleSpace;
    private NavBar navBarb2cPoint;

    /**
     * Text and icon colour used on top of the gallery image, for the nav bar, the distance label
     * and the ratings.
     */
    private int colorOverImage = BaseApp.theme().colorOverImage();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageCache = ImageCache.getInstance();

        // The layout has to be set before any findViewById below, and configNavs and initBottomBar
        // depend on it.
        setContentView(R.layout.poi_newscreen2);
        getWindow().setBackgroundDrawable(null);

        // The mapClosed drawable is shown on the map button while the map is hidden, and mapOpen
        // while it is shown. These fields must be set before initBottomBar, which puts mapClosed
        // on the button.
        mapClosed = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);
        mapOpen = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);


        configNavs();

        initBottomBar();

        mScrollView = (ObservableScrollView) findViewById(R.id.scrollview);
        mScrollView.setScrollViewCallbacks(this);

        int navbarHeight = dp2px(50);

        // The gallery height minus the nav bar, so the fade ends when the nav bar covers the
        // gallery's last visible strip. For example, a 400 px gallery and a 100 px nav bar give
        // 300 px.
        mFlexibleSpace = getResources().getDimensionPixelSize(R.dimen.gallery_height) - navbarHeight;

        // A copy of the configured rating types, which setRatings searches through getRatingType
        // to match each point rating to its provider.
        ratingTypes = new ArrayList<RatingTypes>(Configuration.getConfiguration().getRatings());
        ratingsContainer = findViewById(R.id.ratingsContainer);

        bookBtn = (Button) findViewById(R.id.bookBtn);

        description = (TextView) findViewById(R.id.description);
        urlView = (TextView) findViewById(R.id.url);

        ImageButton arBtn = (ImageButton) findViewById(R.id.ar_btn);
        // The AR button is kept only on devices whose sensors pass the check; elsewhere it is
        // removed from the layout with GONE.
        if (SensorsActivity.isDeviceCompatible(this)) {

            arBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The point is passed to the AR screen through the intent builder.
                    Intent intent = new PlaceIntentBuilder(PlaceDetailActivity.this, ArActivity.class).point(point).build();
                    startActivity(intent);
                }
            });

        } else {
            arBtn.setVisibility(View.GONE);
        }

        initMapContainer();


        // The view is filled only when the lookup succeeds, and always on the UI thread. If it
        // fails, the screen stays unpopulated, nothing is logged as selected and the error is logged.
        fetchPoint().onSuccess(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                StatisticConstants.Places.select(point);
                initView();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {
                if (task.isFaulted()) {
                    Log.e(TAG, "Could not load point", task.getError());
                }
                return null;
            }
        });

        BaseApp.analyticsScreen("PLACE_DETAIL_SCREEN");
    }

    /**
     * Runs once on the UI thread after the point loads. B2B builds skip ratings entirely, and
     * their nav bar has no favorite button.
     */
    private void initView() {
        setupGallery();

        if (!Registry.isB2B()) {
            initRatings();
        }

        initBookingButton();
        setIsFavorite();
        initDistance();

        BaseApp.theme().setupBody(description);

        description.setText(point.getDescription());
        navBarb2cPoint.setTitle(point.getName());

        setUrlView();
        addAdditionalInfoRows();
    }

    /**
     * stripToNull turns a blank link into null. The label shows the simplified form of the link,
     * but a click passes the full stripped link to UrlUtils.tryAll. When the simplified text is
     * blank, the label is hidden.
     */
    private void setUrlView() {
        final String link = StringUtils.stripToNull(point.getLink());
        String text = UrlUtils.simplifyUrlForDisplay(link);
        if (StringUtils.isNotBlank(text)) {
            urlView.setVisibility(View.VISIBLE);
            urlView.setText(text);
            urlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticConstants.Places.openLink(point);
                    UrlUtils.tryAll(PlaceDetailActivity.this, link);
                }
            });
        } else {
            urlView.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is added when the point has no additional info. Otherwise each row is built up front
     * and added under the description's parent.
     */
    private void addAdditionalInfoRows() {
        if (!point.getAdditionalInfo().isEmpty()) {
            AdditionalInfoAdapter baseAdapter = new AdditionalInfoAdapter(this, point.getAdditionalInfo());
            baseAdapter.addCircleToAdditionalIconIcons = true;
            SlideExpandableListAdapter adapter = new SlideExpandableListAdapter(baseAdapter, R.id.touchable, R.id.expandable);
            // The listener assumes each row's parent view is a
            // CollapsibleIconTitleImageDescription and forwards expand and collapse to it.
            adapter.setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
                @Override
                public void onExpand(View itemView, int position) {
                    ((CollapsibleIconTitleImageDescription) itemView.getParent()).open();
                }

                @Override
                public void onCollapse(View itemView, int position) {
                    ((CollapsibleIconTitleImageDescription) itemView.getParent()).close();
                }
            });

            // Rows are built through the adapter's getView with no view to recycle and are added
            // directly to the description's container, not to a ListView, so every row exists at
            // once.
            ViewGroup rootView = (ViewGroup) description.getParent();
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, rootView);
                if (view != null) rootView.addView(view);
            }
        }
    }

    /**
     * Stores the loaded point and its original id. The continuation has no executor, so it runs
     * right after the lookup and before the UI-thread continuation in onCreate reads point. If the
     * lookup returns null, getOriginalId throws, the task faults, and onCreate logs the error.
     */
    private Task<Void> fetchPoint() {
        return fetchPointFromIntent(getIntent())
                .onSuccess(new Continuation<Point, Void>() {
                    @Override
                    public Void then(Task<Point> task) throws Exception {
                        point = task.getResult();
                        originalId = point.getOriginalId();
                        Log.d("POINT_DETAIL", "Point fetched: " + point);
                        return null;
                    }
                });
    }

    /**
     * A missing "point" extra gives id -1, and a missing "is_nearby" extra means a regular route
     * point. The lookup goes to NearByPoint or RouteCore and runs in a background task, so callers
     * must continue on the UI thread before they touch views.
     */
    public static Task<Point> fetchPointFromIntent(Intent intent) {
        final int intExtra = intent.getIntExtra("point", -1);
        final boolean isNearby = intent.getBooleanExtra("is_nearby", false);
        Log.d("POINT_DETAIL", "Point id: " + intExtra);

        return Task.callInBackground(new Callable<Point>() {
            @Override
            public Point call() throws Exception {
                return isNearby ? NearByPoint.getById(intExtra) : RouteCore.getPointById(intExtra);
            }
        });
    }

    private void initBookingButton() {
        new BookingUiHelper(this).initBookingButton(bookBtn, point);
    }

    private void initMapContainer() {
        mapContainer = findViewById(R.id.mapContainer);
    }

    /**
     * Tapping an image opens the detail gallery with the whole image list, not just the tapped
     * position. A tap does nothing while clickActive is false.
     */
    private void setupGallery() {
        final java.util.ArrayList<String> images = point.getMultimedia().getAllImages();
        Log.d(TAG, "We have " + images.size() + " images");

        gallery.setOnItemClickedListener(new ClariceGallery.OnItemClickedListener() {
            @Override
            public void onItemClicked(int pos) {
                if (clickActive) {
                    Log.d(TAG, "Clicked item: " + pos);
                    Intent mIntent = new Intent(PlaceDetailActivity.this, ClariceDetailGallery.class);
                    mIntent.putStringArrayListExtra(Constants.FILENAMES_LIST, images);
                    PlaceDetailActivity.this.startActivity(mIntent);
                    // Zero animations replace the default activity transition.
                    overridePendingTransition(0, 0);
                }
            }
        });

        gallery.setArrowsAlpha(0.65f);
        gallery.setFiles(images);
    }

    /**
     * The button toggles the map. Opening scrolls the page to the top, swaps the icon, adds a new
     * map fragment and records a statistic. Closing swaps the icon back and removes the fragment.
     */
    private void initBottomBar() {
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);

        final ImageButton mapBtn = (ImageButton) bottomBar.findViewById(R.id.mapBtn);

        mapBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mapBtn.setImageDrawable(mapClosed);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flagMap) {
                    mScrollView.scrollVerticallyTo(0);
                    mapBtn.setImageDrawable(mapOpen);
                    flagMap = false;
                    setupMap();
                    StatisticConstants.Places.mapDetail(point);
                } else {
                    mapBtn.setImageDrawable(mapClosed);
                    closeMap();
                    flagMap = true;
                }
            }
        });
    }

    /**
     * Runs after the point loads. Without a selected location the distance label is hidden.
     * Otherwise setDistanceTo updates the point, and its last distance is formatted as text.
     */
    private void initDistance() {
        Location currentLoc = LocationManager.getManager().getCurrentSelectedLocation();
        TextView tv = (TextView) bottomBar.findViewById(R.id.distance);
        tv.setTextColor(colorOverImage);
        tv.setTextSize(14);

        if (currentLoc == null) {
            tv.setVisibility(View.GONE);
        } else {
            point.setDistanceTo(currentLoc);
            tv.setText(Utils.distanceToText(point.getLastDistance()));

            BitmapDrawable icon = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin);
            if (icon != null) {
                // setCompoundDrawables needs explicit bounds, so the pin is sized to 10 by 13 dp
                // before it is attached.
                icon.setBounds(0, 0, dp2px(10), dp2px(13));

                tv.setCompoundDrawables(icon, null, null, null);
                tv.setCompoundDrawablePadding(dp2px(6));
            }
        }
    }

    /**
     * Runs in onCreate before the point exists. Only the back button and, outside B2B, the
     * favorite button stay on the nav bar. In B2B the favorite button is made INVISIBLE, not GONE,
     * so it still takes up its space.
     */
    private void configNavs() {
        gallery = (ClariceGallery) findViewById(R.id.gallery);
        gallery.setShadowDrawable(Utils.shadeDrawable(0x96, 0, 0, 0x96));

        navBarb2cPoint = (NavBar) findViewById(R.id.navbarPoi);
        navBarb2cPoint.setBackgroundResource(R.drawable.gradientimgtop);

        navBarb2cPoint.setDefaultBackButton();
        ImageUtils.tint(navBarb2cPoint.getBackButton(), colorOverImage);

        if (!Registry.isB2B()) {
            navBarb2cPoint.setOuterRightButtonDrawable(imageCache.getIcon(ImageCache.Icon.FAVORITE));
        } else {
            navBarb2cPoint.getOuterRightButton().setVisibility(View.INVISIBLE);
        }

        navBarb2cPoint.setTextColor(colorOverImage);
        navBarb2cPoint.noExitButton();
        navBarb2cPoint.noMenuButton();
        navBarb2cPoint.noCenterBtNav();
        navBarb2cPoint.noSearchNav();
        navBarb2cPoint.noFilterNav();
        navBarb2cPoint.noLeftDownButton();
        navBarb2cPoint.noInnerRightButton();

        navBarb2cPoint.getTitleView().setGravity(Gravity.CENTER);

        navBarb2cPoint.setOuterRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // originalId is assigned only once fetchPoint succeeds; until then, or when the
                // point carries no original id, this click does nothing.
                if (originalId == null) {
                    return;
                }

                // The target state is the opposite of the stored one. After the write, the state
                // is read back and the icon is chosen from that value rather than from the
                // intended one.
                boolean favorite = !FavoritesManager.isFavorite(originalId);

                Log.v("favorite - "+favorite);

                if (favorite) {
                    FavoritesManager.setFavorite(originalId);
                    StatisticConstants.Places.addFavorite(point);
                } else {
                    FavoritesManager.setNotFavorite(originalId);
                    StatisticConstants.Places.removeFavorite(point);
                }

                favorite = FavoritesManager.isFavorite(originalId);

                if (favorite) {
                    navBarb2cPoint.setOuterRightButtonDrawable(imageCache.getIcon(ImageCache.Icon.FAVORITE_FILL));
                } else {
                    navBarb2cPoint.setOuterRightButtonDrawable(imageCache.getIcon(ImageCache.Icon.FAVORITE));
                }
            }

        });

        navBarb2cPoint.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Only switches to the filled icon. The outline icon set in configNavs already covers the
     * not-favorite case.
     */
    private void setIsFavorite() {
        boolean favorite = FavoritesManager.isFavorite(originalId);

        if (favorite) {
            navBarb2cPoint.setOuterRightButtonDrawable(imageCache.getIcon(ImageCache.Icon.FAVORITE_FILL));
        }
    }

    /**
     * Each open builds fresh map options showing this point, with a statistic recorded when
     * directions are used. The map container must be made visible for the added fragment to show.
     */
    private void setupMap() {
        Log.d(TAG, "Open map");

        BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                .displayPoint(point)
                .onDirectionsListener(new Runnable() {
                    @Override
                    public void run() {
                        StatisticConstants.Places.directions(point);
                    }
                });


        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);

        mapContainer.setVisibility(View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction().add(R.id.mapContainer, mapFragment).commit();
    }

    /**
     * Removes the fragment stored by the last setupMap. flagMap alternation ensures one has been
     * added.
     */
    private void closeMap() {
        Log.d(TAG, "Close map");
        FragmentManager fm = getSupportFragmentManager();

        mapContainer.setVisibility(View.GONE);
        fm.beginTransaction().remove(mapFragment).commit();
    }

    @Override
    public NavBar getNavBar() {
        return navBar;
    }

    /**
     * The gallery and bottom bar move up by scrollY. alphaVal is scrollY over mFlexibleSpace,
     * clamped to 0 through 1. With a 300 px flexible space and scrollY 150, the nav bar gets the
     * theme colour at alpha 0.5, no elevation, and the bottom bar is half faded. At 300 px or
     * more, the nav bar becomes solid and raised, and the bottom bar is fully faded.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (mFlexibleSpace != 0) {
            // Translate overlay and image
            clickActive = scrollY == 0;

            if (gallery != null) {
                ViewHelper.setTranslationY(gallery, -scrollY);
            }
            // Titlebar's color

            float flexibleRange = mFlexibleSpace;
            float alphaVal = getFloat((float) scrollY / flexibleRange, 0, 1);
            if (scrollY >= flexibleRange) {
                navBarb2cPoint.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
                Utils.setElevation(true, navBarb2cPoint);
            } else {
                int color = getColorWithAlpha(alphaVal, BaseApp.theme().getNavBarBackgroundColor());
                navBarb2cPoint.setBackgroundColor(color);
                Utils.setElevation(false, navBarb2cPoint);
            }

            ViewHelper.setTranslationY(bottomBar, -scrollY);
            ViewHelper.setAlpha(bottomBar, 1 - alphaVal);

            // B2B themes also adjust the nav bar's own colours with the same fade fraction.
            if (Registry.isB2B()) {
                BaseApp.theme().changeNavBarColors(navBarb2cPoint, alphaVal);
            }
        }

    }

    /**
     * Required by ObservableScrollViewCallbacks; touch events need no handling here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * With no ratings, the whole container is hidden and the rating views are never looked up.
     * Otherwise each provider label gets an icon target sized for that provider's logo, then
     * setRatings fills them.
     */
    private void initRatings() {

        if (point.getRatings() == null || point.getRatings().isEmpty()) {
            ratingsContainer.setVisibility(View.GONE);
            return;
        }


        List<Point.RatingPoints> ratings = point.getRatings();

        fsRating = (TextView) findViewById(R.id.fsRating);
        yelpRating = (TextView) findViewById(R.id.yelpRating);
        tripAdvisorRating = (TextView) findViewById(R.id.tripAdvisorRating);

        fsTarget = new FavoritesCustomAdapter.CustomTarget(fsRating, dp2px(11), dp2px(14), this);
        tripAdvisorTarget = new FavoritesCustomAdapter.CustomTarget(tripAdvisorRating, dp2px(20), dp2px(12), this);
        yelpTarget = new FavoritesCustomAdapter.CustomTarget(yelpRating, this);

        fsRating.setTextColor(colorOverImage);
        yelpRating.setTextColor(colorOverImage);
        tripAdvisorRating.setTextColor(colorOverImage);

        setRatings(ratings);
    }

    /**
     * All three labels start hidden, so a provider shows only if the point has a rating for it and
     * its type is in the configured list. Ratings of unknown types are skipped. A second rating
     * for the same provider overwrites the first one's text. Icons load asynchronously into the
     * matching target.
     */
    private void setRatings(List<Point.RatingPoints> ratings) {
        fsRating.setVisibility(View.GONE);
        yelpRating.setVisibility(View.GONE);
        tripAdvisorRating.setVisibility(View.GONE);

        for (Point.RatingPoints rating : ratings) {
            RatingTypes type = getRatingType(rating.getRatingTypeId());
            if (type != null) {
                String ratingStr = String.valueOf(rating.getRating());
                if (type.getRatingID() == Types.FOURSQUARE.getType()) {
                    fsRating.setVisibility(View.VISIBLE);
                    fsRating.setText(ratingStr);
                    Picasso.with(this).load(type.getIconImagePath()).into(fsTarget);
                } else if (type.getRatingID() == Types.YELP.getType()) {
                    yelpRating.setVisibility(View.VISIBLE);
                    yelpRating.setText(ratingStr);
                    Picasso.with(this).load(type.getIconImagePath()).into(yelpTarget);
                } else if (type.getRatingID() == Types.TRIPADVISOR.getType()) {
                    tripAdvisorRating.setVisibility(View.VISIBLE);
                    tripAdvisorRating.setText(ratingStr);
                    Picasso.with(this).load(type.getIconImagePath()).into(tripAdvisorTarget);
                }
            }
        }

    }

    /**
     * Linear search of the configured types. It returns the first type with a matching id, or null
     * when none matches.
     */
    private RatingTypes getRatingType(int typeId) {
        for (RatingTypes r : ratingTypes) {
            if (r.getRatingID() == typeId) {
                return r;
            }
        }
        return null;
    }
}
