/*
 * Builds the home screen: a header photo with a shade over it, a nav bar that shows the entity
 * logo where the title was, and a list whose header rows sit over that photo. The header rows are
 * a transparent spacer, a utilities bar with the clock, the weather and a location switch, and an
 * optional horizontal shortcut bar. The menu rows below them are built on a background task from
 * the configured screens and bound on the UI thread. onCreate must size the header before it
 * builds the list, and the list must exist before the menu adapter is attached. A language change
 * event rebuilds both the shortcuts and the menu.
 */
package pt.beware.wdaa.b2b.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.CFApp;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.utils.ViewUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.agenda.Views.ClariceAgendaActivity;
import pt.beware.wdaa.collections.CollectionListActivity;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.Requests.RequestFormActivity;
import pt.beware.wdaa.common.SimpleAnimatorListener;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Events.LanguageUpdatedEvent;
import pt.beware.wdaa.entity.EntityActivity;
import pt.beware.wdaa.localExpert.LocalExpertActivity;
import pt.beware.wdaa.places.PlacesActivity;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.screens.ViewType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EventFacade;
import pt.beware.wdaa.weather.Meteo;
import pt.beware.wdaa.weather.WeatherActivity;
import pt.beware.wdaa.weather.WeatherFragment;

/**
 * Home activity that owns the header, the list and the shortcut cache, and listens on the default
 * EventBus between onCreate and onDestroy.
 */
public class B2BHomeActivity extends CFActivity {

    // Header image height as a fraction of the screen width
    public static final double IMAGE_RATIO = 0.5111111111111111;
    /**
     * Read once, when the activity is constructed; it colours the clock, the weather text and the
     * weather icon that are drawn over the header photo.
     */
    private final int colorOverImage = BaseApp.theme().colorOverImage();

    private TextView timeView;
    private RecyclerView shortcutsView;
    /**
     * Lazy cache of shortcut items; null means getShortcuts must rebuild it from the configuration
     * and the entity requests.
     */
    private List<ShortcutAdapter.ShortcutItem> shortcuts;
    private ObservableListView list;
    private HomeAdapter adapter;
    /**
     * Shared click handler for the photo, the shade and the list's spacer header, so tapping
     * anywhere on the header opens EntityActivity; it is created in initHeader, which must run
     * before initList.
     */
    private OpenNewActivity openEntityActivity;

    /**
     * Header height in pixels, computed in initHeader and reused by initList to size the spacer
     * row.
     */
    private int imageHeight;

    private View utilitiesBar;

    /**
     * The order of the calls matters: initHeader sets imageHeight and openEntityActivity, initList
     * reads both, and setupMenu's result is attached to the list that initList finds.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b2b_home);
        initNavbar();
        initHeader();
        initList();
        setupMenu();
        EventBus.getDefault().register(this);

        Utils.cloudMessagingRegistration(this);
    }

    /**
     * Loads the menu items off the UI thread and binds them on the UI thread; onSuccess skips
     * binding on failure, and the trailing continuation logs any error. Each call builds and
     * attaches a new adapter.
     */
    private void setupMenu() {
        getMenuItems().onSuccess(new Continuation<List<HomeMenuItem>, Void>() {
            @Override public Void then(Task<List<HomeMenuItem>> task) throws Exception {
                initMenuItems(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
    }

    private void initHeader() {
        // For example, a screen 1000 px wide gives 1000 * 0.5111… = 511.1, which the int cast
        // truncates to 511 px.
        imageHeight = (int) (getResources().getDisplayMetrics().widthPixels * IMAGE_RATIO);
        ImageView shadeView = (ImageView) findViewById(R.id.cover);
        ResourceUtils.setBackground(shadeView, Utils.shadeDrawable(0, 0, 0, 150));

        ImageView photoView = (ImageView) findViewById(R.id.logoImage);
        ViewUtils.setLayoutHeight(photoView, imageHeight);
        ViewUtils.setLayoutHeight(shadeView, imageHeight);

        openEntityActivity = new OpenNewActivity(this, EntityActivity.class);
        photoView.setOnClickListener(openEntityActivity);
        shadeView.setOnClickListener(openEntityActivity);

        // The photo URL is the ENTITY screen's image when that screen exists and its image is not
        // null, otherwise the entity's multimedia background; defaultString swaps in the fallback
        // only for null, not for an empty string.
        final AppScreen screen = Configuration.getConfiguration().getScreen(ScreenType.ENTITY);
        final String defaultImg = Entity.getEntity().getMultimediaBackground();
        UIL.displayPhoto(screen != null ? StringUtils.defaultString(screen.getImage(), defaultImg) : defaultImg,
                         photoView);
    }

    @Override protected void onDestroy() {
        // Unregisters before super so that no event is delivered to an activity that is being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Sets up the nav bar with only a settings button and the concierge view, then puts an image
     * view with the entity logo in the place of the title view.
     */
    @SuppressLint("RtlHardcoded") private void initNavbar() {
        NavBar navBar = (NavBar) findViewById(R.id.navbar);

        navBar.noButtons();
        navBar.setDefaultColors();
        navBar.showLeftDownNav();
        navBar.setLeftDownButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.SETTINGS));
        navBar.setLeftDownButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatisticConstants.B2BHome.clickSettings();
                startActivity(new Intent(CFApp.getContext(), B2BSettingsActivity.class));
            }
        });
        pt.beware.wdaa.concierge.Utils.Utils.initConciergeView(navBar.setConciergeView(), "HOME");

        // The index is taken before the insert: adding the image at that index moves the title one
        // place right, and removing the title then leaves the image exactly in the title's old
        // slot.
        final int i = navBar.indexOfChild(navBar.getTitleView());
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ResourceUtils.setBackground(imageView, null);

        navBar.addView(imageView, i);
        navBar.removeView(navBar.getTitleView());

        // The cast relies on addView having given the image LinearLayout params; a width of 0 with
        // a weight of 1 lets the weight decide how wide the logo is.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = 0;
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;

        UIL.displayIcon(Entity.getEntity().getLogoBC(), imageView);
    }

    /**
     * Runs HomeMenuItemBuilder on a background thread; building reads the configuration and
     * creates the intents, so no views are touched here.
     */
    private Task<List<HomeMenuItem>> getMenuItems() {
        return Task.callInBackground(new Callable<List<HomeMenuItem>>() {
            @Override public List<HomeMenuItem> call() throws Exception {
                return new HomeMenuItemBuilder().get();
            }
        });
    }

    /**
     * Replaces whatever adapter the list had, so a language refresh rebuilds every row instead of
     * updating the old adapter.
     */
    private void initMenuItems(List<HomeMenuItem> items) {
        adapter = new HomeAdapter(this, items);
        adapter.setClickListener(new HomeAdapter.OnMenuItemClickListener() {
            @Override public void onMenuClicked(HomeMenuItem item) {
                goToScreen(item);
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * The statistic is recorded before the assertion, so a click on an item without an intent is
     * still counted, and then the JUnit assertion throws instead of starting anything.
     */
    private void goToScreen(HomeMenuItem item) {
        StatisticConstants.B2BHome.clickMenu(item.getScreenType(), item.screenId);
        Intent intent = item.intent;
        Assert.assertNotNull(intent);
        startActivity(intent);
    }

    /**
     * Inflates the bar that becomes the second list header; the clock and the weather text start
     * hidden and only appear once their async values arrive.
     */
    private void initUtilitiesBar() {
        utilitiesBar = LayoutInflater.from(this).inflate(R.layout.utilities_bar, list, false);
        timeView = (TextView) utilitiesBar.findViewById(R.id.time);

        setupClock();

        final TextView weatherTxt = (TextView) utilitiesBar.findViewById(R.id.weather);
        weatherTxt.setAllCaps(true);
        weatherTxt.setTextColor(colorOverImage);
        weatherTxt.setTextSize(16);
        weatherTxt.setCompoundDrawablePadding(ImageUtils.dp2px(8));
        weatherTxt.setVisibility(View.GONE);

        // The weather lookup only starts when the entity allows weather; otherwise the text stays
        // hidden for good.
        if (Entity.getEntity().canShowMeteo()) {
            getMeteo(weatherTxt);
        }

        View v = utilitiesBar.findViewById(R.id.timeContainer);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                StatisticConstants.B2BHome.clickWeather();
                startActivity(new Intent(CFApp.getContext(), WeatherActivity.class));
            }
        });

        ImageButton entitiesBtn = (ImageButton) utilitiesBar.findViewById(R.id.entities_btn);
        // The location switch is shown only when the configuration allows changing member;
        // clicking it clears the icon cache before handing off to the change location interactor.
        entitiesBtn.setVisibility(Configuration.getConfiguration().canChangeMember() ? View.VISIBLE : View.GONE);
        entitiesBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatisticConstants.B2BHome.clickChooseGroup();
                ImageCache.getInstance().clear();
                BaseApp.interactorsFactory.getChangeLocationInteractor().changeLocation(B2BHomeActivity.this);
            }
        });
    }

    /**
     * The clock stays hidden until the first formatted time arrives; each run of the runnable
     * fetches the local time as a Task and posts the text back to the UI thread.
     */
    private void setupClock() {
        timeView.setTextColor(colorOverImage);
        timeView.setTextSize(16);
        timeView.setAllCaps(true);
        timeView.setVisibility(View.GONE);
        timeView.setCompoundDrawables(ViewUtils.setBounds(ImageCache.getInstance().getIcon(ImageCache.Icon.TIME), ImageUtils.dp2px(15)), null, null, null);
        timeView.setCompoundDrawablePadding(ImageUtils.dp2px(8));

        Utils.updateEveryMinute(this, new Runnable() {
            @Override public void run() {
                Utils.getFormattedLocalTime(false).onSuccess(new Continuation<String, Void>() {
                    @Override public Void then(Task<String> task) throws Exception {
                        // Guards against the field being null when the continuation runs.
                        if (timeView != null) {
                            timeView.setVisibility(View.VISIBLE);
                            timeView.setText(task.getResult());
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
            }
        });
    }

    /**
     * Asks for the current weather when a weather builder is available; with no builder the
     * weather text simply stays hidden.
     */
    private void getMeteo(final TextView weatherTxt) {
        Meteo.Builder weatherBuilder = Utils.getWeatherBuilder();
        if (weatherBuilder != null) {
            weatherBuilder.currentWeather().onSuccess(new Continuation<Meteo.Weather, Object>() {
                @Override @SuppressLint("SetTextI18n") public Object then(Task<Meteo.Weather> task) throws Exception {
                    Meteo.Weather weather = task.getResult();
                    UnitUtils.System units = weather.system;

                    // With a current value the temperature is formatted in the weather's unit
                    // system; without one the text is cleared and hidden again.
                    if (weather.getCurrent() != null) {
                        weatherTxt.setVisibility(View.VISIBLE);
                        weatherTxt.setText(pt.beware.wdaa.concierge.Utils.Utils.formatTemperature(weather.getCurrent(), units));

                        @DrawableRes int weatherIcon = WeatherFragment.getIconForName(weather.getIcon());
                        //noinspection ResourceType
                        if (weatherIcon != 0) {
                            // The tinted icon gets explicit 19 dp bounds because
                            // setCompoundDrawables, unlike the intrinsic-bounds variant, draws
                            // nothing without bounds.
                            final int size = ImageUtils.dp2px(19);
                            Drawable d = ImageUtils.tint(getResources(), weatherIcon, colorOverImage);
                            d.setBounds(0, 0, size, size);
                            weatherTxt.setCompoundDrawables(d, null, null, null);
                        }

                    } else {
                        weatherTxt.setText("");
                        weatherTxt.setVisibility(View.GONE);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * EventBus finds this handler by its onEventMainThread name and calls it on the main thread,
     * so the UI can be rebuilt directly.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(LanguageUpdatedEvent e) {
        Log.d(TAG, "Received LanguageUpdatedEvent adapter " + e);
        // Shortcut and menu labels come from the configuration, so both are rebuilt to pick up the
        // new language.
        refreshShortcuts();
        setupMenu();
    }

    /**
     * Builds the list's header rows in order: spacer, utilities bar, then the shortcut bar if the
     * configuration shows it. Menu rows are only added later by setupMenu.
     */
    private void initList() {
        initUtilitiesBar();

        list = (ObservableListView) findViewById(R.id.menuList);

        // The spacer plus the utilities bar dimension add up to the photo height, so the bar lines
        // up with the bottom of the photo; for example 511 px minus a 48 px bar gives a 463 px
        // spacer.
        int h = imageHeight - getResources().getDimensionPixelSize(R.dimen.utilities_bar_height);
        View v = new View(this);
        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        list.addHeaderView(v);
        // The spacer is transparent over the photo, so it takes the same click handler to keep the
        // photo clickable through the list.
        v.setOnClickListener(openEntityActivity);

        list.addHeaderView(utilitiesBar);

        if (Configuration.getConfiguration().isShortcutBarVisible()) {
            View shortcutsView = getShortcutsView();
            shortcutsView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ImageUtils.dp2px(83)));
            shortcutsView.setBackgroundColor(Color.WHITE);
            ViewUtils.setPadding(ImageUtils.dp2px(10), shortcutsView);
            list.addHeaderView(shortcutsView);
        }
    }

    /**
     * Creates the horizontal shortcut RecyclerView once and returns the same instance on later
     * calls; it is only ever created when the shortcut bar is visible.
     */
    public View getShortcutsView() {
        if (shortcutsView == null) {
            List<ShortcutAdapter.ShortcutItem> shortcuts = getShortcuts();
            shortcutsView = (RecyclerView) LayoutInflater.from(CFApp.getContext()).inflate(R.layout.recycler_view, list, false);
            ShortcutAdapter adapter = new ShortcutAdapter(this, shortcuts);
            shortcutsView.setAdapter(adapter);
            shortcutsView.setOnClickListener(adapter);
            shortcutsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            shortcutsView.setClipToPadding(false);
            shortcutsView.setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_OVERLAY);
            // setScrollBarSize is only called on API 16 and up.
            if (Build.VERSION.SDK_INT >= 16) {
                shortcutsView.setScrollBarSize(ImageUtils.dp2px(2));
            }
        }
        return shortcutsView;
    }

    public void refreshShortcuts() {
        // Dropping the cache makes getShortcuts rebuild the list from the current configuration
        // instead of returning stale items.
        shortcuts = null;
        // This local hides the field of the same name; it holds the freshly built list.
        final List<ShortcutAdapter.ShortcutItem> shortcuts = getShortcuts();
        // The shortcut bar is only created when it is visible
        if (shortcutsView != null) {
            final ShortcutAdapter adapter = (ShortcutAdapter) shortcutsView.getAdapter();
            adapter.setItems(shortcuts);
        }
    }

    /**
     * Builds the shortcuts in a fixed order, the allowed entity tabs first and then the entity
     * requests, and caches the result until refreshShortcuts clears it; with no ENTITY screen only
     * the request shortcuts remain.
     */
    public List<ShortcutAdapter.ShortcutItem> getShortcuts() {
        if (shortcuts == null) {
            List<ShortcutAdapter.ShortcutItem> objects = new ArrayList<ShortcutAdapter.ShortcutItem>();

            final AppScreen screen = Configuration.getConfiguration().getScreen(ScreenType.ENTITY);
            if (screen != null) {
                ArrayList<AppView> views = screen.getViews();
                EnumSet<ViewType> allowedTypes = EnumSet.of(ViewType.ENTITY_INFO,
                                                            ViewType.CONTACTS,
                                                            ViewType.FACILITIES,
                                                            ViewType.NEARBY);

                for (AppView view : views) {
                    if (allowedTypes.contains(view.getType())) {
                        // The position is the view's index in the full views list, not in the
                        // filtered list, so EntityActivity opens the right tab; for example, with
                        // views [REQUESTS, CONTACTS] only CONTACTS is kept and it gets position 1.
                        // indexOf returns the first equal element.
                        objects.add(buildShortcutForEntityTab(view, views.indexOf(view)));
                    }
                }
            }

            for (Entity.EntityRequest entityRequest : Entity.getEntity().getEntityRequests()) {
                final Configuration.RequestType requestType = entityRequest.getRequestType();
                // Requests whose type is null are skipped, because the shortcut takes its name and
                // icon from that type.
                if (requestType != null) {
                    objects.add(buildShortcutForRequest(entityRequest, requestType));
                }
            }

            shortcuts = objects;
        }
        return shortcuts;
    }

    /**
     * Entity tab shortcuts use a local drawable icon, while request shortcuts use an icon URL
     * taken from the request type.
     */
    public ShortcutAdapter.ShortcutItem buildShortcutForEntityTab(AppView view, int position) {
        final Intent intent = EntityActivity.getIntent(CFApp.getContext(), position);
        return ShortcutAdapter.ShortcutItem.builder()
                                           .name(view.getName())
                                           .iconRes(getShortcutItemIcon(view))
                                           .intent(intent)
                                           .build();
    }

    public ShortcutAdapter.ShortcutItem buildShortcutForRequest(Entity.EntityRequest entityRequest, Configuration.RequestType requestType) {
        final Intent intent = RequestFormActivity.getIntent(CFApp.getContext(), entityRequest);
        return ShortcutAdapter.ShortcutItem.builder()
                                           .name(requestType.getName())
                                           .iconUrl(requestType.getIcon())
                                           .intent(intent)
                                           .build();
    }

    /**
     * Maps a view type to its icon: a null view gets the wifi icon, FACILITIES and REQUESTS share
     * the room service icon, and any type not listed returns 0, meaning no resource.
     */
    public int getShortcutItemIcon(AppView view) {
        if (view == null) {
            return R.drawable.facilities_wifi;
        }
        //noinspection ResourceType
        switch (view.getType()) {
            case ENTITY_INFO:
                return R.drawable.hotel_info;
            case CONTACTS:
                return R.drawable.hotel_tel;
            case FACILITIES:
            case REQUESTS:
                return R.drawable.room_service;
            case NEARBY:
                return R.drawable.ic_marker_outline;
            default:
                return 0;
        }
    }

    /**
     * Adapter for the menu rows; each row binds through a Holder kept as the row view's tag and
     * reports clicks through OnMenuItemClickListener.
     */
    public static class HomeAdapter extends ArrayAdapter<HomeMenuItem> {

        private OnMenuItemClickListener clickListener;
        private LayoutInflater inflater;

        private boolean isLast(int pos) {
            return pos == getCount() - 1;
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            final HomeMenuItem item = getItem(position);

            ViewGroup view;
            Holder holder;

            // A new row builds its Holder, which stores itself as the view's tag; a recycled row
            // gets its Holder back from that tag.
            if (convertView == null) {
                view = (ViewGroup) inflater.inflate(R.layout.b2b_menu_item, parent, false);
                holder = new Holder(view);
            } else {
                view = (ViewGroup) convertView;
                holder = (Holder) view.getTag();
            }

            holder.setup(item);
            final Holder finalHolder = holder;
            // The listener is set again on every bind so that it captures the item now in this row
            // and not the one the view showed before.
            holder.selectorView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The click is passed on only after the 250 ms pulse on the row finishes, so
                    // the activity starts after the feedback. setClickListener must have been
                    // called before any click.
                    YoYo.with(Techniques.Pulse)
                        .duration(250)
                        .withListener(new SimpleAnimatorListener() {
                            @Override public void onAnimationEnd(Animator animation) {
                                clickListener.onMenuClicked(item);
                            }
                        })
                        .playOn((View) finalHolder.selectorView.getParent());

                }
            });

            return view;
        }

        public HomeAdapter(Context context, int resource, List<HomeMenuItem> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        public HomeAdapter(Context context, List<HomeMenuItem> items) {
            this(context, 0, items);
        }

        @Override public int getCount() {
            return super.getCount();
        }

        /**
         * Replaces the whole contents and notifies the list.
         */
        public void updateAdapter(List<HomeMenuItem> items) {
            clear();
            addAll(items);
            notifyDataSetChanged();
        }

        /**
         * The last row reports type 0 and every other row type 1, so the list only recycles the
         * last row's view for another last row.
         */
        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override public int getItemViewType(int position) {
            return isLast(position) ? 0 : 1;
        }

        public void setClickListener(OnMenuItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Row view holder that is also the image loading listener for its own header icon.
         */
        public static class Holder extends SimpleImageLoadingListener {
            /**
             * Computed from dp once, when the class loads.
             */
            public static final int HEADER_ICON_SIZE = ImageUtils.dp2px(15);
            TextView name, header;
            ImageView background;
            View selectorView;

            public Holder(ViewGroup viewGroup) {
                name = (TextView) viewGroup.findViewById(R.id.itemName);
                background = (ImageView) viewGroup.findViewById(R.id.background);
                selectorView = viewGroup.findViewById(R.id.selectorView);
                header = (TextView) viewGroup.findViewById(R.id.header);
                header.setTextColor(BaseApp.theme().colorOverWhite());
                TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, header, name);
                name.setTextColor(BaseApp.theme().colorOverImage());
                name.setTextSize(20);
                // Storing the holder as the tag is what lets getView reuse it for recycled rows.
                viewGroup.setTag(this);
            }

            /**
             * URI of the most recent header icon request; results for any other URI are ignored.
             */
            private String headerIconUrl;

            /**
             * A blank header text hides the header and starts no icon load; otherwise the text is
             * shown and the icon is loaded at 15 dp with this holder as the listener.
             */
            void setHeader(@Nullable String headerText, @Nullable String iconUrl) {
                if (StringUtils.isBlank(headerText)) {
                    header.setVisibility(View.GONE);
                } else {
                    header.setVisibility(View.VISIBLE);
                    header.setText(headerText);

                    headerIconUrl = UIL.getUri(iconUrl);
                    UIL.load(headerIconUrl, HEADER_ICON_SIZE, HEADER_ICON_SIZE, 0, this);
                }
            }

            @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A recycled row may get the result of an earlier item's request late; matching
                // the URI keeps that icon off the current header.
                if (headerIconUrl.equals(imageUri)) {
                    BitmapDrawable left = new BitmapDrawable(header.getResources(), loadedImage);
                    // The icon is tinted with the secondary theme colour before it is placed left
                    // of the header text.
                    ImageUtils.tint(left, BaseApp.getColor(Colorizer.ColorTypes.SECONDARY));
                    left.setBounds(0, 0, HEADER_ICON_SIZE, HEADER_ICON_SIZE);
                    header.setCompoundDrawables(left, null, null, null);
                }
            }

            /**
             * The background uses imageUrl first, then the local imageRes, and clears the image
             * when neither is set, so a recycled row never keeps the previous item's photo.
             */
            public void setup(HomeMenuItem item) {
                name.setText(item.getName());

                if (item.imageUrl != null) {
                    UIL.displayPhoto(item.imageUrl, background);
                } else if (item.imageRes != 0) {
                    background.setImageResource(item.imageRes);
                } else {
                    background.setImageDrawable(null);
                }

                setHeader(item.headerText, item.headerIcon);
            }
        }

        public interface OnMenuItemClickListener {
            void onMenuClicked(HomeMenuItem item);
        }
    }

    /**
     * Inner class so the intents it builds can use the activity as their context; get() runs on
     * the background thread started by getMenuItems.
     */
    private class HomeMenuItemBuilder {


        private final Configuration config = Configuration.getConfiguration();
        /**
         * Only these screen types become menu rows; any other type is logged and skipped.
         */
        private EnumSet<ScreenType> supportedScreenTypes = EnumSet.of(
                ScreenType.PLACES,
                ScreenType.COLLECTIONS,
                ScreenType.EVENTS,
                ScreenType.LOCAL_EXPERT,
                ScreenType.Unknown
        );

        public List<HomeMenuItem> get() {
            return getHomeMenuItemsFromScreens(config.getScreens());
        }

        /**
         * Keeps the order of the configured screens and returns an empty list when none of them
         * are supported.
         */
        @NonNull public List<HomeMenuItem> getHomeMenuItemsFromScreens(ArrayList<AppScreen> screens) {
            List<HomeMenuItem> items = new ArrayList<HomeMenuItem>();

            for (AppScreen screen : screens) {
                if (supportedScreenTypes.contains(screen.getType())) {
                    items.add(getItem(screen));
                } else {
                    Log.d(TAG, "Menu: " + screen + " not supported.");
                }
            }

            return items;
        }

        /**
         * PLACES needs at least one route point, COLLECTIONS needs valid routes for the current
         * language, EVENTS needs a non-empty event set, and every other type counts as having
         * content.
         */
        private boolean hasContent(ScreenType type) {
            boolean hasContent = true;
            switch (type) {
                case PLACES:
                    hasContent = RouteCore.pointCount() > 0;
                    break;
                case COLLECTIONS:
                    hasContent = RouteCore.hasValidRoutesForLanguage();
                    break;
                case EVENTS:
                    hasContent = EventFacade.isNotEmpty();
                    break;
            }
            return hasContent;
        }

        /**
         * Builds a row from the screen's name, header, icon and image, with a default local image
         * and an intent that opens the screen.
         */
        @Nullable private HomeMenuItem getItem(AppScreen screen) {
            Log.d(TAG, "Menu: " + screen);
            return HomeMenuItem.builder()
                               .name(screen.getName())
                               .screenType(screen.getType())
                               .headerText(screen.getHeader())
                               .headerIcon(screen.getIcon())
                               .imageUrl(screen.getImage())
                               .imageRes(getDefaultImage(screen.getType()))
                               .intent(getIntent(screen))
                               .screenId(screen.getId())
                               .build();
        }

        /**
         * Picks the activity for the screen type; getIntent is only called for supported types,
         * and each of those has a case here, so the intent passed to setAppScreenExtra is not null
         * on that path.
         */
        private Intent getIntent(AppScreen screen) {
            Intent intent = null;
            ScreenType type = screen.getType();
            switch (type) {
                case PLACES:
                    intent = new Intent(B2BHomeActivity.this, PlacesActivity.class);
                    break;
                case COLLECTIONS:
                    intent = new Intent(B2BHomeActivity.this, CollectionListActivity.class);
                    break;
                case EVENTS:
                    intent = new Intent(B2BHomeActivity.this, ClariceAgendaActivity.class);
                    break;
                case LOCAL_EXPERT:
                    intent = new Intent(B2BHomeActivity.this, LocalExpertActivity.class);
                    break;
                case Unknown:
                    intent = new Intent(B2BHomeActivity.this, GenericActivity.class);
                    break;
                default:
                    Log.w(TAG, "getIntent for screen type " + type + " not implemented.");
            }

            return Utils.setAppScreenExtra(intent, screen);
        }

        /**
         * LOCAL_EXPERT and Unknown get 0, so their rows show the screen image when there is one
         * and a cleared background otherwise.
         */
        public int getDefaultImage(ScreenType type) {
            int imageRes = 0;
            switch (type) {
                case PLACES:
                    imageRes = R.drawable.pontos_de_interesse;
                    break;
                case COLLECTIONS:
                    imageRes = R.drawable.rotas;
                    break;
                case EVENTS:
                    imageRes = R.drawable.eventos;
                    break;
            }

            return imageRes;
        }

    }

    /**
     * Immutable menu row data; Lombok makes a getter for each field and the builder() used by
     * getItem, and the outer class also reads the fields directly.
     */
    @Getter @Builder
    public static class HomeMenuItem {
        private String name;
        private ScreenType screenType;
        private int imageRes;
        @Nullable private String imageUrl;
        @Nullable private Intent intent;
        @Nullable private String headerText, headerIcon;
        /**
         * Null when the screen has no id; passed as-is to the click statistic.
         */
        @Nullable private Integer screenId;

        // To use the @Builder
        HomeMenuItem(String name,
                     ScreenType screenType,
                     int imageRes,
                     @Nullable String imageUrl,
                     @Nullable Intent intent,
                     @Nullable String headerText,
                     @Nullable String headerIcon,
                     @Nullable Integer screenId) {
            this.name = name;
            this.screenType = screenType;
            this.imageRes = imageRes;
            this.imageUrl = imageUrl;
            this.intent = intent;
            this.headerText = headerText;
            this.headerIcon = headerIcon;
            this.screenId = screenId;
        }
    }
}
