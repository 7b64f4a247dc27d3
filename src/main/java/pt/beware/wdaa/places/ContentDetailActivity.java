/*
 * Shows the details of a place, event or nearby item carried in the launching intent, as one
 * scrolling list with a header, description, additional-info rows and a map footer over an image
 * gallery. onCreate starts two tasks at once: view binding and layout on the UI thread, and intent
 * parsing with statistics in the background. Only when both succeed does display fill the views,
 * because it needs both the bound views and the content field. After that, scroll callbacks fade
 * the navbar title, collapse the header and move the gallery at half the scroll speed.
 */
package pt.beware.wdaa.places;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.GalleryPlus;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;

import pt.beware.RouteCore.AdditionalInfo;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.PlaceHeaderView;
import pt.beware.wdaa.R;
import pt.beware.wdaa.collections.AdditionalInfoAdapter;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.entity.CollapsibleIconTitleImageDescription;
import pt.beware.wdaa.services.Configuration;

public class ContentDetailActivity extends CFActivity implements ObservableScrollViewCallbacks {
    /**
     * Both ratios scale the screen width into a height, e.g. 1080 px gives a 780 px gallery and a
     * 480 px map.
     */
    public static final double GALLERY_ASPECT_RATIO = 0.7222222222222222;
    public static final double MAP_ASPECT_RATIO = 0.4444444444444444;

    private static final String TAG = CodeUtils.getTag(ContentDetailActivity.class);
    @BindView(R.id.navbar) NavBar navbar;
    // A gallery for the images at the top
    @BindView(R.id.gallery) GalleryPlus galleryView;
    // The scrollview
    @BindView(R.id.scrollview) ObservableListView scrollView;
    // The header that will contain the title and the subtitle
    @BindView(R.id.header) PlaceHeaderView placeHeaderView;
    // The description of the place
    @BindView(R.id.description) TextView descriptionView;
    // The mapview at the bottom
    @BindView(R.id.mapview) FrameLayout mapView;
    private MySightMapFragment mapFragment;
    private int scrollViewPadding;
    /**
     * Starts at -1, which a ratio clamped to 0..1 never equals, so the first scroll callback
     * always applies its changes.
     */
    float lastRatio = -1;
    private PlaceIntentBuilder.Content<? extends Point> content;
    /**
     * Set in layoutUI and used in onScrollChanged as the scroll distance that maps to ratio 1.
     */
    int maxScroll;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.place_detail_v2);

        // onSuccessTask skips display if either task faulted, and continueWith logs any error from
        // the whole chain.
        Task.whenAll(ListUtils.list(initUiTask(), loadData()))
            .onSuccessTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    return display(content);
                }
            }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * Runs on the UI thread because initUI creates and moves views.
     */
    private Task<Void> initUiTask() {return Task.call(new Callable<Void>() {
        @Override public Void call() throws Exception {
            initUI();
            return null;
        }
    }, Task.UI_THREAD_EXECUTOR);}

    private void initUI() {
        // Binding must come first: every call below reads the bound fields.
        ButterKnife.bind(this);
        setupNavBar();
        layoutUI();
        setupMap();
        galleryView.getGalleryView().scaleUp();
        scrollView.setScrollViewCallbacks(this);
    }

    /**
     * Setups the NavBar
     */
    private void setupNavBar() {
        navbar.noButtons();
        navbar.setDefaultColors();
        navbar.setDefaultBackButton();
        navbar.setSpaceOnRight();
    }

    /**
     * Setups the layout of the UI.
     */
    void layoutUI() {
        // Example: width 1080 gives a 780 px gallery, and a header with a 100 px transparent part
        // leaves 680 px of top padding, so the list starts where the header overlaps the gallery's
        // bottom.
        final int widthPixels = getResources().getDisplayMetrics().widthPixels;

        // Set the gallery height
        int galleryHeight = (int) (widthPixels * GALLERY_ASPECT_RATIO);
        galleryView.setHeight(galleryHeight);

        // The ScrollView needs a padding to leave the space for the gallery to be visible
        scrollViewPadding = galleryHeight - placeHeaderView.getTransparentHeight();
        ViewUtils.setPaddingTop(scrollView, scrollViewPadding);

        // Scroll distance over which the header collapses below the navbar
        maxScroll = scrollViewPadding + placeHeaderView.getMeasuredHeight() - navbar.getMeasuredHeight();

        // Remove views before adding them to the list
        ViewUtils.remove(placeHeaderView);
        ViewUtils.remove(descriptionView);
        ViewUtils.remove(mapView);

        // Set the params to the list width
        placeHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        descriptionView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // The map row has a fixed height, 1080 × 0.444 = 480 px on a 1080 px screen, while the
        // other rows wrap their content.
        mapView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (widthPixels * MAP_ASPECT_RATIO)));

        // The order of these calls sets the row order; the divider from displayAdditionalInfos is
        // added later, so it comes after the description.
        scrollView.addHeaderView(placeHeaderView);
        scrollView.addHeaderView(descriptionView);
        scrollView.addFooterView(mapView);

        // Transparent so the gallery behind the list stays visible through the header's top area.
        placeHeaderView.setBackgroundColor(Color.TRANSPARENT);

        BaseApp.theme().setupBody(descriptionView);
    }

    private void setupMap() {
        // The fragment is found under the id of the map frame, and it is given the list view, so
        // this has to run after layoutUI.
        mapFragment = (MySightMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.setViewToDisallowInterceptTouchEvent(scrollView);
    }

    /**
     * Parses the intent and loads the data into our Content object
     */
    private Task<Void> loadData() {
        // Parsing the intent and recording statistics run off the UI thread.
        return Task.callInBackground(new Callable<PlaceIntentBuilder.Content<? extends Point>>() {
            @Override public PlaceIntentBuilder.Content<? extends Point> call() throws Exception {
                PlaceIntentBuilder.Content<? extends Point> content = (PlaceIntentBuilder.Content<? extends Point>) PlaceIntentBuilder.getContentFromIntent(getIntent());
                statisticSelect(content);
                return content;
            }
        }).continueWith(new Continuation<PlaceIntentBuilder.Content<? extends Point>, Void>() {
            @Override public Void then(Task<PlaceIntentBuilder.Content<? extends Point>> task) throws Exception {
                // On failure the activity closes and the error is rethrown, so whenAll faults and
                // display never runs.
                if (task.isFaulted()) {
                    finish();
                    throw task.getError();
                }

                // Assigned on the UI thread, before the onCreate continuation reads it for
                // display.
                content = task.getResult();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private Task<Void> display(PlaceIntentBuilder.Content<? extends Point> content) {
        final Point original = content.original;

        // Set up the gallery with zoom on images
        galleryView.setupWithZoomForUrls(content.getImageUrls(), this);

        // Title
        setTitle(content.getName());
        descriptionView.setText(content.getDescription());
        displayAdditionalInfos(content.getAdditionalInfos());

        // The returned task faults if either subtitle task fails, and the chain in onCreate then
        // logs the error.
        return Task.whenAll(ListUtils.list(displayPointSubtitle(content), displayRatingSubtitle(content)));
    }

    private Task<Void> displayRatingSubtitle(final PlaceIntentBuilder.Content<? extends Point> content) {
        // Ratings are fetched on the background executor, then added as subtitles on the UI
        // thread; a rating whose type id the configuration does not know adds nothing.
        return content.original.getRatingsTask(Task.BACKGROUND_EXECUTOR)
            .onSuccess(new Continuation<ArrayList<Point.RatingPoints>, Void>() {
                @Override public Void then(Task<ArrayList<Point.RatingPoints>> task) throws Exception {
                    final ArrayList<Point.RatingPoints> ratings = task.getResult();

                    Configuration cfg = Configuration.getConfiguration();

                    for (Point.RatingPoints rating : ratings) {
                        Configuration.RatingTypes ratingType = cfg.getRatingType(rating.getRatingTypeId());
                        if (ratingType != null) {
                            placeHeaderView.addSubtitle(ratingType.getIconImagePath(), String.valueOf(rating.getRating()));
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
    }

    private Task<Void> displayPointSubtitle(final PlaceIntentBuilder.Content<? extends Point> content) {
        // The distance in metres from the last known location to the place is formatted by
        // UnitUtils for the header.
        return LocationManager.getManager().getLastLocationTask().onSuccess(new Continuation<Location, Void>() {
            @Override public Void then(Task<Location> task) throws Exception {
                Location currentLocation = task.getResult();

                Location placeLocation = content.getLocation();

                float distance = currentLocation.distanceTo(placeLocation);
                placeHeaderView.setPointSubtitle(UnitUtils.stringForDistance(distance));
                return null;
            }
        });
    }

    /**
     * Sets the additionalInfo objects
     */
    private void displayAdditionalInfos(@Nullable List<AdditionalInfo> additionalInfos) {
        // isNotEmpty is false for null as well as for an empty list, so the gray divider row
        // appears only when there are infos to show.
        if (CollectionUtils.isNotEmpty(additionalInfos)) {

            View v = new View(this);
            v.setBackgroundColor(Color.GRAY);

            scrollView.addHeaderView(v);
        }
        // The list shows its header and footer rows only once it has an adapter.
        scrollView.setAdapter(new AdditionalInfoAdapter(this, additionalInfos));
    }

    private View getViewForInfo(AdditionalInfo info) {
        CollapsibleIconTitleImageDescription view = new CollapsibleIconTitleImageDescription(this);

        view.title(info.getName())
            .titleUsesBodyFont()
            .description(info.getDescription())
            .multimedia(info.getMultimedia())
            .icon(info.getIcon(), true);

        return view;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the window, navbar and header titles the same.
        super.setTitle(title);
        navbar.setTitle(title);
        placeHeaderView.setTitle(title);
    }

    /**
     * If <code>content</code> is a point or an event, registers the selection for statistics
     */
    private void statisticSelect(PlaceIntentBuilder.Content<? extends Point> content) {

        // NEARBY only reports a screen; both POINT and EVENT also record a selection. Any other
        // type does nothing, since there is no default branch.
        switch (content.type) {
            case POINT:
                StatisticConstants.Places.select(content.original);
                BaseApp.analyticsScreen("PLACE_DETAIL_SCREEN");
                break;
            case EVENT:
                StatisticConstants.Events.select((Event) content.original);
                BaseApp.analyticsScreen("EVENT_DETAIL_SCREEN");
                break;
            case NEARBY:
                BaseApp.analyticsScreen("NEARBY_SCREEN");
                break;
        }
    }

    /**
     * Example: maxScroll 800 and scrollY 760 give ratio 0.95. The title alpha is 10 × 0.95 − 9 =
     * 0.5, so the title shows only in the last tenth. The header ratio is 3.333 × 0.95 − 2.333 ≈
     * 0.83, so the header moves only after about 0.7. The gallery shifts up by 380 px, half the
     * scroll.
     */
    @Override public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Except on the first callback, the top padding is added so the ratio counts from the
        // list's top edge.
        if (!firstScroll) scrollY += scrollViewPadding;

        float ratio = ScrollUtils.getFloat((float) scrollY / maxScroll, 0, 1);

        // A repeated ratio would reapply the same colours, alphas and offsets, so it is skipped.
        if (lastRatio == ratio) return;
        float ratioFastOnEnding = ScrollUtils.getFloat((10 * ratio) - 9, 0, 1);
        // The navbar colours change only at a full scroll; any partial scroll keeps the first
        // colour set.
        BaseApp.theme().changeNavBarColors(navbar, ratio == 1 ? 1 : 0);
        navbar.getTitleView().setAlpha(ratioFastOnEnding);

        float ratioFaster = ScrollUtils.getFloat(3.3333333f * ratio - 2.333f, 0, 1);
        placeHeaderView.setScrollStateRatio(ratioFaster);

        ViewHelper.setTranslationY(galleryView, (-scrollY/2));

        this.lastRatio = ratio;
    }

    /**
     * Left empty: the interface requires it, and touch down and up need no handling here.
     */
    @Override public void onDownMotionEvent() {

    }

    @Override public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
