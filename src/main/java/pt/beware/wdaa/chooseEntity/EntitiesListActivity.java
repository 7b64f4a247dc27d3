/*
 * Shows the accommodation entities for the current location as a list split into tabs by
 * hospitality type, and lets the user pick one, search by text, see entries on a map, or skip the
 * choice. onCreate first sets up the footer, nav bar and tab row, then loads entities with chained
 * Bolts tasks. The chain stores them and builds one tab per distinct type id, then on the UI
 * thread slides the tab row in; only when that slide ends are the list and the skip footer set up.
 * allEntities, filteredEntities, searchResult and selectedTabPos are shared state, and the
 * isSearchOpen, isMapOpen and isShowingSearchResults flags decide which list tab clicks, the map
 * and closing search use. Scrolling the list moves the header views up to a 50dp threshold and
 * hides or shows the footer by scroll direction.
 */
package pt.beware.wdaa.chooseEntity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TaskUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.maps.model.Marker;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.SearchInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.contentLevel.ContentLevelActivity;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.tripType.ChooseTripTypeActivity;

/**
 * Implements the observable scroll callbacks so that list scrolling drives header translation and
 * footer visibility.
 */
public class EntitiesListActivity extends CFActivity implements ObservableScrollViewCallbacks {

    private static final String TAG = "EntitiesListActivity";
    /**
     * Default EventBus, registered in onCreate and released in onDestroy through
     * Utils.unregisterBus.
     */
    private EventBus mBus;

    private EntitiesListAdapter adapter;
    /**
     * Wraps adapter and is the adapter actually set on listView; filterEntities resets its
     * animation start so rows swing in again after every refilter.
     */
    private SwingBottomInAnimationAdapter swingAdapter;
    private ProgressBar progressBar;

    /**
     * Entities of the selected tab from the last filterEntities call, taken from either
     * allEntities or searchResult; the map shows this list when search is closed.
     */
    private List<EntityLocation> filteredEntities;

    /**
     * Full list returned by getEntities and stored by populateTabs; it is the source list whenever
     * no search result applies.
     */
    private List<EntityLocation> allEntities;

    /**
     * One HotelTab per distinct hospitality type id found in allEntities that also has a
     * configured type, in ascending id order; a tab's index is the position passed to
     * filterEntities.
     */
    private List<HorizontalTabView.TabItem> tabs;

    BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;

    /**
     * 50dp in pixels, the same distance the tab row slides in and the height of the list's blank
     * header.
     */
    private int hideThreshold;

    private ObservableListView listView;

    /**
     * Result of the last search completed while search was open; closeSearch sets it back to null,
     * after which tab clicks filter allEntities again.
     */
    private List<EntityLocation> searchResult;

    /**
     * Loaded by initSkip; a non-null location with a non-zero entity id is what makes the skip
     * footer visible and usable.
     */
    private LocationsB2C location;

    /**
     * Makes the search statistic fire only once per activity instance, however many searches run.
     */
    private boolean hasSentSearchEvent;

    private Button skipButton;

    /**
     * Nav bar map-button icons, picked by toggleButton from isMapOpen.
     */
    private Drawable closeMap;

    private Drawable openMap;

    protected NavBar navBarLocations;

    private ImageButton searchBtn;

    private EditText searchInput;

    private ProgressBar searchProgress;
    private TextView searchCounter;

    private HorizontalTabView tabView;

    private View tabRow;
    private View emptyContainer;

    /**
     * True once a non-empty search result has replaced the list, so closeSearch knows it must
     * restore the selected tab from allEntities.
     */
    private boolean isShowingSearchResults;

    /**
     * Flipped by the search button after it opens or closes search, and cleared by the back
     * button.
     */
    private boolean isSearchOpen = false;

    /**
     * Last tapped tab, reapplied when search results arrive and when search closes.
     */
    private int selectedTabPos = 0;

    private View mapContainer;

    /**
     * Set at the end of each touch gesture; ScrollState.UP means the content moved up, so the user
     * is scrolling down the list.
     */
    private boolean isScrollingDown;

    /**
     * Guards the relative yBy footer moves, so the footer is never pushed down or up by its height
     * twice in a row.
     */
    private boolean isFooterHidden;

    private View footer;

    private boolean isMapOpen;

    private View searchContainer;

    /**
     * Created anew every time the map opens and removed by closeMap.
     */
    private MySightMapFragment mapFragment;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooseentities);

        // Threshold for the scroll-driven header and footer behaviour in onScrollChanged.
        hideThreshold = ImageUtils.dp2px(50);

        mBus = EventBus.getDefault();
        mBus.register(this);

        closeMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);
        openMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);

        mapContainer = findViewById(R.id.mapContainer);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Stays visible until the entity load succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);

        emptyContainer = findViewById(R.id.emptyContainer);

        // These run before loading starts because the continuations below use the footer, nav bar
        // and tab row views they store.
        initFooter();

        initNavBar();

        initTabs();

        // The first step has no executor, so it runs on the thread that finished the load; it
        // returns null, and the next step only needs the tabs it built, not its result.
        getEntities().onSuccess(new Continuation<List<EntityLocation>, List<EntityLocation>>() {
            @Override
            public List<EntityLocation> then(Task<List<EntityLocation>> task) throws Exception {
                populateTabs(task.getResult());
                return null;
            }
        }).onSuccess(new Continuation<List<EntityLocation>, Object>() {
            @Override
            public Object then(Task<List<EntityLocation>> task) throws Exception {
                // From here on the code runs on the UI thread, after populateTabs has filled tabs.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                updateTabs();

                initSearch();

                // The tab row starts 50dp above its place (initTabs), so moving by 50dp brings it
                // to 0; the list and skip footer are created only once it has arrived.
                tabRow.animate().yBy(ImageUtils.dp2px(50)).setDuration(350).setListener(new AnimationUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        initList();
                        initSkip();
                    }
                });

                // The map button was left invisible in initNavBar; it pops in from zero scale only
                // once the data exists for the map.
                navBarLocations.getOuterRightButton().setScaleY(0f);
                navBarLocations.getOuterRightButton().setScaleX(0f);
                navBarLocations.getOuterRightButton().setVisibility(View.VISIBLE);
                navBarLocations.getOuterRightButton().animate().scaleY(1f).scaleX(1f).setDuration(250).start();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {
                // Reached whether or not the earlier steps succeeded; a failure in loading or in
                // either continuation arrives here as a fault, and the spinner is removed.
                if (task.isFaulted()) {
                    Log.d(TAG, "Loading entities failed: " + task.getError());
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        BaseApp.analyticsScreen("ACCOMMODATIONS_SCREEN");
    }

    private void initFooter() {
        skipButton = (Button) findViewById(R.id.skip);
        skipButton.setText("Skip");
        skipButton.setTextColor(Configuration.getSubtitleColor());

        footer = findViewById(R.id.footer);
        // Kept transparent until initSkip finds a location with an entity id.
        footer.setAlpha(0f);
        // The whole footer takes the tap, and skip itself returns early while no usable location
        // is loaded.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
                StatisticConstants.TripConfig.skip();
            }
        });

        // The button background is recoloured with the configured main colour when the drawable
        // loads.
        GradientDrawable sd = (GradientDrawable) getResources().getDrawable(R.drawable.booking_btn_back);
        if (sd != null) {
            sd.setColor(Configuration.getMainColor());
            ResourceUtils.setBackground(skipButton, sd);
        }
    }

    private void initSkip() {
        // The database query runs in the background, and the result is handled on the UI thread;
        // errors go to the shared logging continuation.
        getLocation().onSuccess(new Continuation<LocationsB2C, Void>() {
            @Override
            public Void then(Task<LocationsB2C> task) throws Exception {
                location = task.getResult();
                if (location != null && location.getEntityId() != 0) {
                    footer.animate().alpha(1f).setDuration(350).start();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
    }

    private void initList() {
        listView = (ObservableListView) findViewById(R.id.listEntities);

        // A blank header 50dp tall pads the top of the list by the same distance the tab row
        // occupies after its slide.
        View header = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(50));
        header.setLayoutParams(params);
        listView.addHeaderView(header);

        // Starts empty; filterEntities supplies the items.
        adapter = new EntitiesListAdapter(this, null, new ArrayList<EntitiesListAdapter.EntityItem>());
        adapter.setListener(new EntitiesListAdapter.OnEntityClick() {
            @Override
            public void onEntityClicked(EntitiesListAdapter.EntityItem entity) {
                chooseEntity(entity.getOriginalLocation());
            }
        });

        swingAdapter = new SwingBottomInAnimationAdapter(adapter);
        swingAdapter.setShouldAnimate(true);
        swingAdapter.setAbsListView(listView);
        listView.setAdapter(swingAdapter);

        // Shows the first tab, matching updateTabs selecting position 0.
        filterEntities(0);

        // Scroll callbacks are attached only after the list has content.
        listView.setScrollViewCallbacks(this);
    }

    private void initSearch() {
        searchContainer = findViewById(R.id.searchContainer);
        searchProgress = (ProgressBar) findViewById(R.id.searchProgress);

        searchCounter = (TextView) findViewById(R.id.counter);
        searchCounter.setTextColor(Color.WHITE);
        Drawable d = getResources().getDrawable(R.drawable.circle_back_normal);
        if (d != null) {
            d.setColorFilter(new PorterDuffColorFilter(Configuration.getMainColor(), PorterDuff.Mode.SRC_ATOP));
            searchCounter.setBackgroundDrawable(d);
        }
        // Hidden until the first search result sets a count.
        searchCounter.setVisibility(View.INVISIBLE);

        searchBtn = (ImageButton) findViewById(R.id.searchBtn);
        searchBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchBtn.setImageResource(R.drawable.search);
        searchBtn.setVisibility(View.VISIBLE);

        searchInput = (EditText) findViewById(R.id.searchInput);
        searchInput.setTextSize(14f);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("NewApi")
            @Override
            public void onClick(View view) {
                // closeSearch runs while isSearchOpen is still true; the flag flips only after the
                // branch.
                if (isSearchOpen) {
                    closeSearch();
                } else {
                    // The skip footer fades while search is open; closeSearch brings it back only
                    // if skip was available.
                    footer.animate().alpha(0f).setDuration(250);

                    // Circular reveal is used from Lollipop on; older versions get a plain fade.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        showSearchInputReveal();
                    } else {
                        showSearchFadeIn();
                    }

                    animateSearchButton(R.drawable.close);
                }

                isSearchOpen = !isSearchOpen;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.d(TAG, "OnTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Searches only from three characters on: "ab" does nothing, "abc" searches, and
                // each further keystroke starts a new search. Deleting back to two characters
                // leaves the last results in place.
                if (editable.length() > 2) {
                    Log.d(TAG, "Search");
                    search(editable.toString());
                }
            }
        });
    }

    private void closeSearch() {
        if (searchInput.hasFocus()) {
            searchInput.clearFocus();
        }

        // The footer returns only when skipping is possible, matching initSkip.
        if (location != null && location.getEntityId() != 0) {
            footer.animate().alpha(1f).setStartDelay(120).setDuration(250);
        }
        CodeUtils.hideKeyboard(searchInput);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hideSearchInputReveal();
        } else {
            hideSearchFadeOut();
        }

        animateSearchButton(R.drawable.search);

        // Any "no results" message is faded out and removed.
        emptyContainer.animate().alpha(0f).setListener(new AnimationUtils.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                emptyContainer.setVisibility(View.GONE);
            }
        }).setDuration(250);

        // Puts back the selected tab's full list only if search results had replaced it.
        if (isShowingSearchResults) {
            filterEntities(selectedTabPos, allEntities);
            isShowingSearchResults = false;
        }

        // The flag is cleared before toggleButton so the icon switches back to the open-map one.
        if (isMapOpen) {
            isMapOpen = false;
            closeMap();
            toggleButton();
        }

        // With searchResult null, later tab clicks and map opens use the non-search lists.
        if (searchResult != null) {
            searchResult = null;
        }
    }

    /**
     * Shrinks the button to zero, swaps the image while it is invisible, then grows it back.
     */
    private void animateSearchButton(final int imageRes) {
        searchBtn.animate().scaleY(0f).scaleX(0f).setDuration(250).setListener(new AnimationUtils.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                searchBtn.setImageResource(imageRes);
                // A view's animator keeps its listener for later animations, so it is cleared
                // before the grow; otherwise the grow's end would run this callback again.
                searchBtn.animate().setListener(null);
                animation.removeListener(this);
                animation.removeAllListeners();
                searchBtn.animate().scaleY(1f).scaleX(1f).setDuration(250).start();
            }
        }).start();
    }

    /**
     * Alpha is reset to 0 first so the fade always starts from invisible.
     */
    private void showSearchFadeIn() {
        searchContainer.setAlpha(0f);
        searchContainer.setVisibility(View.VISIBLE);
        searchContainer.animate().alpha(1f).setDuration(300);
    }

    /**
     * At the end the counter, the input text and the container are reset, the same as in the
     * reveal version.
     */
    private void hideSearchFadeOut() {
        searchContainer.animate().alpha(0f).setListener(new AnimationUtils.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                searchCounter.setText("");
                searchCounter.setVisibility(View.INVISIBLE);
                searchInput.getText().clear();
                searchContainer.setVisibility(View.INVISIBLE);
                // Cleared so a later fade-in on this container does not hide it again when it
                // ends.
                searchContainer.animate().setListener(null);
                animation.removeListener(this);
                animation.removeAllListeners();
            }
        }).setDuration(300);
    }

    /**
     * Shrinks a clipping circle centred on the container's top-left corner from the container's
     * width down to zero.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideSearchInputReveal() {
        // get the center for the clipping circle
        int cx = 0;
        int cy = 0;

        // get the initial radius for the clipping circle
        int initialRadius = searchContainer.getWidth();

        // create the animation (the final radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(searchContainer, cx, cy, initialRadius, 0);

        anim.addListener(new AnimatorListenerAdapter() {
            @SuppressWarnings("NewApi")
            @Override
            public void onAnimationEnd(Animator animation) {
                searchCounter.setText("");
                searchCounter.setVisibility(View.INVISIBLE);
                // Clearing the text fires afterTextChanged with length 0, which starts no search.
                searchInput.getText().clear();
                searchContainer.setVisibility(View.INVISIBLE);
                animation.removeListener(this);
                animation.removeAllListeners();
            }
        });

        anim.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showSearchInputReveal() {
        int[] pos = new int[2];
        tabRow.getLocationInWindow(pos);
        // getLocationInWindow gives window coordinates; pos[1] is the top edge, so adding half the
        // height gives the row's middle.
        int y = pos[1] + tabRow.getHeight() / 2;
        searchContainer.setY(y);

        // get the center for the clipping circle
        int cx = 0;
        int cy = 0;

        // get the final radius for the clipping circle
        int finalRadius = searchContainer.getWidth();

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(searchContainer, cx, cy, 0, finalRadius);

        // Made visible just before the reveal starts so the growing circle has something to show.
        searchContainer.setVisibility(View.VISIBLE);

        anim.addListener(new AnimationUtils.SimpleAnimatorListener() {
            @SuppressWarnings("NewApi")
            @Override
            public void onAnimationEnd(Animator animation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Elevation is set only once the reveal ends, and then focus moves to the
                    // input.
                    searchContainer.setElevation(ImageUtils.dp2px(4));
                }
                searchInput.requestFocus();
                animation.removeListener(this);
                animation.removeAllListeners();
            }
        });

        anim.start();

        Log.d(TAG, "Reveal search");
    }

    /**
     * Runs the search interactor for the current location id and applies the result on the UI
     * thread.
     */
    private void search(String predicate) {
        searchProgress.setVisibility(View.VISIBLE);

        // Records the search statistic on the first search only.
        if (!hasSentSearchEvent) {
            StatisticConstants.TripConfig.search();
            hasSentSearchEvent = true;
        }

        SearchInteractor si = BaseApp.interactorsFactory.getSearchInteractor();
        si.search(predicate, Registry.getLocationId()).onSuccess(new Continuation<List<EntityLocation>, Object>() {
            @Override
            public Object then(Task<List<EntityLocation>> task) throws Exception {
                // Results that arrive after search was closed are dropped, and only the spinner is
                // hidden.
                if (!isSearchOpen) {
                    searchProgress.setVisibility(View.INVISIBLE);
                    return null;
                }
                Log.d(TAG, "Search result size: " + task.getResult().size());
                searchResult = task.getResult();

                final boolean isEmpty = searchResult.size() == 0;
                // An empty result shows the "no results" container only if it is not already
                // shown, and leaves the list as it was.
                if (isEmpty && emptyContainer.getVisibility() == View.GONE) {
                    emptyContainer.setAlpha(0f);
                    emptyContainer.setVisibility(View.VISIBLE);
                    emptyContainer.animate().alpha(1f).setListener(new AnimationUtils.SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }
                    }).setDuration(250);
                } else if (!isEmpty) {
                    // A non-empty result replaces the list with its entries of the selected tab.
                    filterEntities(selectedTabPos, searchResult);
                    isShowingSearchResults = true;
                    emptyContainer.animate().alpha(0f).setListener(new AnimationUtils.SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            emptyContainer.setVisibility(View.GONE);
                        }
                    }).setDuration(250);
                }

                if (isMapOpen) {
                    // The open map gets the whole search result, not the tab-filtered part.
                    mapFragment.updateMap(searchResult);
                }

                searchProgress.setVisibility(View.INVISIBLE);
                // The counter shows the total across all types: with 7 results of which 2 match
                // the current tab, it shows 7 while the list has 2 rows.
                searchCounter.setText(String.valueOf(task.getResult().size()));
                searchCounter.setVisibility(View.VISIBLE);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void initTabs() {
        tabRow = findViewById(R.id.tabRow);
        tabRow.setBackgroundColor(Configuration.getMainColor());
        tabRow.setVisibility(View.VISIBLE);
        // Starts 50dp above its place; the slide in onCreate brings it down.
        tabRow.setY(-ImageUtils.dp2px(50));

        tabView = (HorizontalTabView) findViewById(R.id.tabs);
        tabView.setBackgroundColor(Configuration.getMainColor());
        tabView.setDistributeEvenly(false);
        tabView.setSelectedIndicatorColors(Color.WHITE);
        tabView.setTabClickListener(new HorizontalTabView.OnTabClickListener() {
            @Override
            public void onTabClick(ViewGroup viewGroup, View v, int pos) {
                selectedTabPos = pos;
                ((SlidingTabStrip) viewGroup).setSelectedPos(pos);

                // A search result is only used while search is open and a result exists; otherwise
                // the tab filters allEntities.
                if (isSearchOpen && searchResult != null) {
                    filterEntities(pos, searchResult);
                } else {
                    filterEntities(pos);
                }

                if (isMapOpen) {
                    // An open map follows the newly filtered list.
                    mapFragment.updateMap(filteredEntities);
                }
            }
        });
        tabView.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * Needs tabs from populateTabs; selects the first tab, the one initList shows.
     */
    private void updateTabs() {
        Log.d(TAG, "Update tabs with: " + tabs.size());
        tabView.setTabs(tabs);
        tabView.setup();
        tabView.setTextColor(Color.WHITE);
        tabView.setSelectedPos(0);
    }

    /**
     * A tab holding a hospitality type id and name; filterEntities casts tabs back to this type to
     * read the id.
     */
    private static class HotelTab implements HorizontalTabView.TabItem {

        private int id;
        private String name;

        public HotelTab(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }
    }

    private void populateTabs(List<EntityLocation> locations) {
        Log.d(TAG, "Populate grid with: " + locations);

        allEntities = locations;

        // TreeSet removes duplicates and sorts: entity types 3, 1, 3 give {1, 3}, so tabs come out
        // in the order 1, then 3.
        Set<Integer> types = new TreeSet<>();
        for (EntityLocation el : allEntities) {
            types.add(el.getHospitalityTypeId());
        }

        Log.d(TAG, "Types we have: " + types);
        List<Configuration.HospitalityType> hospitalityTypes = new ArrayList<Configuration.HospitalityType>(Configuration.getConfiguration().getHospitalityTypes());

        tabs = new ArrayList<>();
        for (Integer integer : types) {
            int type = integer;
            // A tab is added only when a configured type has the same id, so entities whose type
            // has no configured entry get no tab.
            for (Configuration.HospitalityType ht : hospitalityTypes) {
                if (ht.getId() == type) {
                    tabs.add(new HotelTab(ht.getId(), ht.getName()));
                }
            }
        }
    }

    private void filterEntities(int pos, List<EntityLocation> entities) {
        // pos indexes tabs, so it must be within the tabs built by populateTabs.
        int hospitalityType = ((HotelTab) tabs.get(pos)).getId();
        // A new list each call, so lists handed out earlier, for example to map options, keep
        // their old contents.
        filteredEntities = new ArrayList<>();
        for (EntityLocation e : entities) {
            if (e.getHospitalityTypeId() == hospitalityType) {
                filteredEntities.add(e);
            }
        }

        Log.d(TAG, "All entities size: " + allEntities.size());
        Log.d(TAG, "Filtered entities size: " + filteredEntities.size());

        // Scrolls to the top so the refilled list starts at its first row.
        listView.smoothScrollToPosition(0);

        // HACK to animate items again
        swingAdapter.setShouldAnimate(true);
        swingAdapter.setShouldAnimateFromPosition(0);

        // Converted to adapter items and handed to the adapter, which replaces what it showed.
        ArrayList<EntitiesListAdapter.EntityItem> items = EntitiesListAdapter.EntityItem.convertLocations(filteredEntities);
        adapter.setEntities(items);
    }

    /**
     * Filters the full entity list, with no search applied.
     */
    private void filterEntities(int pos) {
        filterEntities(pos, allEntities);
    }

    private void initNavBar() {
        navBarLocations = (NavBar) findViewById(R.id.navbarEntities);
        navBarLocations.setBackgroundColor(Configuration.getMainColor());
        navBarLocations.noConciergeView();
        navBarLocations.noInnerRightButton();
        navBarLocations.noExitButton();
        navBarLocations.noMenuButton();
        navBarLocations.noCenterBtNav();
        navBarLocations.noSearchNav();
        navBarLocations.noFilterNav();
        navBarLocations.noLeftDownButton();

        // Starts with the open-map icon and hidden; onCreate reveals it once entities are loaded.
        navBarLocations.setOuterRightButtonDrawable(openMap);
        navBarLocations.setOuterRightButtonClickListener(mapButtonClickListener);
        navBarLocations.getOuterRightButton().setVisibility(View.INVISIBLE);

        navBarLocations.setBackButtonDrawable(ImageUtils.tint(getResources(), R.drawable.back2x, Configuration.getSubtitleColor()));
        navBarLocations.setTitle("WHERE ARE YOU STAYING?");
        navBarLocations.setTextColor(Configuration.getSubtitleColor());
        navBarLocations.getTitleView().setGravity(Gravity.CENTER);
    }

    private Task<LocationsB2C> getLocation() {
        // Reads the location row for the current location id off the UI thread.
        return Task.callInBackground(new Callable<LocationsB2C>() {
            @Override
            public LocationsB2C call() throws Exception {
                return AppDatabaseHelper.getLocationsB2CDao().queryForId(Registry.getLocationId());
            }
        });
    }

    private void skip() {
        // the footer is clickable before the location has been loaded
        if (location == null || location.getEntityId() == 0) {
            return;
        }
        // Records the skip with the location's own entity id as the app id.
        Registry.get().setSkip().setMobileAppId(location.getEntityId());
        // The next screen depends on whether a content level has already been chosen.
        OpenNewActivity.start(this, Registry.hasChooseContentLevel() ? ChooseTripTypeActivity.class : ContentLevelActivity.class);
    }

    private Task<List<EntityLocation>> getEntities() {
        return EntityLocation.getEntities();
    }

    /**
     * Stores the chosen entity's partner flag, type and ids in the Registry, resets the concierge
     * id to -1, records the statistic and opens trip-type selection.
     */
    private void chooseEntity(EntityLocation entity) {
        Log.d("HOTELS", "Choose entity: " + entity.getName());
        Registry.get()
                .setIsPartner(entity.isPartner())
                .setHospitalityTypeId(entity.getHospitalityTypeId())
                .setOriginalEntityId(entity.getEntityOriginalId())
                .setMobileAppId(entity.getMobileApplicationId())
                .setConciergeId(-1);

        StatisticConstants.TripConfig.selectAccommodation(entity);

        OpenNewActivity.start(this, ChooseTripTypeActivity.class);
    }

    /**
     * A field initializer runs when the object is built, before onCreate, so initNavBar can attach
     * this listener.
     */
    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {
                mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions();

                if (isSearchOpen) {
                    // With search open the map shows the raw search result; otherwise it shows the
                    // current tab's entities.
                    mapOptions.displayPoints(searchResult);
                } else {
                    mapOptions.displayPoints(filteredEntities);
                }
                mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.RCMapListener() {

                    @Override
                    public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem item) {
                        Log.d("HOTELS", "CLICKED: " + item.getName() + " id: " + item.getId());
                        // Map items are the EntityLocation objects given to displayPoints, so the
                        // cast gives back the tapped entity.
                        chooseEntity((EntityLocation) item);
                    }

                    @Override
                    public void markerClicked(Marker marker) {
                        Log.d("HOTELS", "MARKER CLICKED id: " + marker.getId());
                    }
                });

                setupMap();

                StatisticConstants.TripConfig.map();

                // Set after setupMap so toggleButton below shows the close icon.
                isMapOpen = true;
            }

            toggleButton();
        }
    };

    /**
     * Builds a new fragment with the current options and puts it in the map container, replacing
     * whatever was there.
     */
    private void setupMap() {
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);

        mapContainer.setVisibility(View.VISIBLE);

        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    private void closeMap() {
        Log.d(TAG, "Remove map");
        mapContainer.setVisibility(View.GONE);
        // Removes the fragment stored by the last setupMap.
        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    /**
     * Reads isMapOpen, so callers must update the flag before calling this.
     */
    private void toggleButton() {
        navBarLocations.setOuterRightButtonDrawable(isMapOpen ? closeMap : openMap);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the bus drops its reference to this activity.
        Utils.unregisterBus(mBus, this);
        super.onDestroy();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        Log.d(TAG, "Scroll changed scrollY: " + scrollY);
        Log.d(TAG, "Scroll hideThreshold: " + hideThreshold);

        // Below the threshold the headers follow the scroll exactly: scrollY 20 moves the nav bar,
        // tab row and search container up 20px.
        if (scrollY < hideThreshold) {
            ViewHelper.setTranslationY(navBarLocations, -scrollY);
            ViewHelper.setTranslationY(tabRow, -scrollY);

            if (searchContainer != null) {
                ViewHelper.setTranslationY(searchContainer, -scrollY);
            }
        } else if (navBarLocations.getY() < 0 && scrollY >= hideThreshold) {
            ViewHelper.setY(navBarLocations, -navBarLocations.getHeight());
            ViewHelper.setY(tabRow, 0);

            if (searchContainer != null) {
                ViewHelper.setY(searchContainer, tabRow.getHeight());
            }
        }

        // The footer hides when scrolling down past the threshold and shows again when scrolling
        // up anywhere below the top, each at most once per change thanks to isFooterHidden.
        if (isScrollingDown && scrollY >= hideThreshold && !isFooterHidden) {
            hideFooter();
        } else if (!isScrollingDown && isFooterHidden && scrollY > 0) {
            showFooter();
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // A null state leaves the previous direction in place.
        if (scrollState != null) {
            isScrollingDown = scrollState == ScrollState.UP;
        }
    }

    private void showFooter() {
        // Relative move back up by the footer's height, undoing hideFooter.
        footer.animate().yBy(-footer.getHeight()).setDuration(350);
        isFooterHidden = false;
    }

    private void hideFooter() {
        footer.animate().yBy(footer.getHeight()).setDuration(350);
        isFooterHidden = true;
    }

    /**
     * While search is open, back closes it instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (isSearchOpen) {
            closeSearch();
            isSearchOpen = false;
        } else {
            super.onBackPressed();
        }
    }
}
