/*
 * Shows the details of one agenda event. The event id comes from the fragment arguments, the event
 * is read from the database on a background task, and then the image, description, title, dates,
 * booking button and link are filled in on the UI thread. As the scroll view moves, the header
 * controls fade out and the host's navbar gains colour. A map button shows or hides a child map
 * fragment, which is built once for the loaded event and then reused. The click handlers and map
 * options read mCurrentEvent, which stays null until the load has finished.
 */
package pt.beware.wdaa.agenda.Views;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UrlUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.customViews.DateView;

public class ClariceAgendaDetailFragment extends Fragment implements ObservableScrollViewCallbacks {

	@SuppressWarnings("unused")
	private static final String TAG = "AgendaDetailFragment";

	private static final String TYPE_URL = "EXTERNAL_URL";
	private static final String TYPE_FORM = "FORM";

	private static Calendar cal = Calendar.getInstance();
	private final int color = BaseApp.theme().colorOverImage();
    /**
     * Built on the first map opening and kept after closing, so later openings add the same
     * instance back.
     */
    MySightMapFragment mapFragment;
	private NavBar mNavBar;
    private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;
	private View topHeader;
	private ImageView eventImage;
	private ImageButton mapBtn, rightButton;
	private TextView eventDesc;
    private Button bookingBtn;

	private View dateContainer;
	private DateView dateView;
	private TextView urlView;
	private View mapContainer;
	private View shadowView;

	private Drawable mapOpen;
	private Drawable mapClose;

	/**
	 * Read from the "event_id" argument, which getBundle writes and getPointId reads.
	 */
	private int eventId;
	private ObservableScrollView mScrollView;
    /**
     * Scroll distance in pixels over which the header fades: image height minus navbar height,
     * e.g. 250 - 56 = 194.
     */
    private int mFlexibleSpaceImageHeight;
    /**
     * Changed only by the map button listener, and toggleButton picks the button icon from it.
     */
    private boolean isMapOpen;

    /**
     * Set by the load continuation, and read later by the link, map and directions handlers for
     * statistics and map options.
     */
    private Event mCurrentEvent;
	
	static {
		cal.setTimeZone(TimeZone.getDefault());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_agenda_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The host must be a ClariceAgendaDetailActivity, or this cast throws. The view is created
		// after the host's onCreate has found its navbar, also when a recreated host restores this
		// fragment, so mNavBar is set before the first onScrollChanged.
		this.mNavBar = ((ClariceAgendaDetailActivity) getActivity()).getNavBar();

		// The arguments must come from getBundle or newInstance; a null Bundle makes getPointId
		// throw.
		eventId = getPointId(this.getArguments());

        topHeader = view.findViewById(R.id.topHeader);
        topHeader.setClickable(true);

        ImageCache imageCache = ImageCache.getInstance();
        mapClose = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);
        mapOpen = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);

        mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.event_detail_image_height)
                - getResources().getDimensionPixelSize(R.dimen.navbar_height);

        Log.d(TAG, "Received eventId: " + eventId);

        // Must run after mNavBar and mFlexibleSpaceImageHeight are set, because initViews calls
        // onScrollChanged(0, ...), which reads both.
        initViews(view);
        initMapContainer(view);

		// onSuccess skips showEvent if the query failed, and continueWith then logs that error or
		// any exception thrown by showEvent.
		getEvent().onSuccess(new Continuation<Event, Void>() {
			@Override
			public Void then(Task<Event> task) throws Exception {
                mCurrentEvent = task.getResult();
				showEvent(mCurrentEvent);
				return null;
            }
		}, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
	}

    private void initMapContainer(View view) {
        mapContainer = view.findViewById(R.id.mapContainer);
    }

	private Task<Event> getEvent() {
		// The DAO query runs on the Bolts background pool and reads eventId when the task runs.
		return Task.callInBackground(new Callable<Event>() {
			@Override
			public Event call() throws Exception {
				return DatabaseHelper.getEventsDao().queryForId(eventId);
            }
        });
	}

    private void showEvent(Event e) {
        // Records a selection statistic each time an event is displayed.
        StatisticConstants.Events.select(e);
        // With no image the event shows without one.
        final String image = ListUtils.first(e.getMultimedia().getAllImages());
        Log.d(TAG, "Image: " + image);
        Picasso.with(getActivity()).load(image).into(eventImage);
        eventDesc.setText(e.getDescription());
        // Applies the theme's body style to the description after its text is set.
        BaseApp.theme().setupBody(eventDesc);
        setNavbarTitle(e.getName());
        setDate(e);
        initBookingButton(e);
        initUrlView(e);
    }

	private void initBookingButton(Event e) {
        // A new helper is created for each call, and it configures bookingBtn for this event.
        new BookingUiHelper(getActivity()).initBookingButton(bookingBtn, e);
	}

	private void initViews(View v) {
        mScrollView = (ObservableScrollView) v.findViewById(R.id.scrollview);
        eventImage = (ImageView) v.findViewById(R.id.eventImage);
        mapBtn = (ImageButton) v.findViewById(R.id.mapBtn);
        rightButton = (ImageButton) v.findViewById(R.id.rightBtn);
        eventDesc = (TextView) v.findViewById(R.id.description);
        bookingBtn = (Button) v.findViewById(R.id.bookBtn);

		dateContainer = v.findViewById(R.id.dateContainer);
		dateView = (DateView) v.findViewById(R.id.dateView);
		urlView = (TextView) v.findViewById(R.id.url);

		shadowView = v.findViewById(R.id.shadow);

        // The scroll callbacks are registered, and then a scroll of 0 is applied straight away for
        // the starting state: alpha 0, so the date, map and right buttons are fully opaque and the
        // navbar colour has zero alpha.
        mScrollView.setScrollViewCallbacks(this);
        onScrollChanged(0, true, false);
		
		rightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		rightButton.setVisibility(View.GONE);
		mapBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		mapBtn.setOnClickListener(mapButtonClickListener);

		// isMapOpen is still false here, so the button starts with the open-map icon.
		toggleButton();

		ResourceUtils.setBackground(shadowView, Utils.shadeDrawable(150, 0, 0, 150));
	}

    private void initUrlView(Event event) {
        // If the field is not blank, show and fill, otherwise hide.

        final String link = StringUtils.stripToNull(event.getLink());

        final String text =  UrlUtils.simplifyUrlForDisplay(link);

        if (StringUtils.isNotBlank(text)) {
            urlView.setVisibility(View.VISIBLE);
            urlView.setText(text);

            urlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlUtils.tryAll(getActivity(), link);
                    StatisticConstants.Events.openLink(mCurrentEvent);
                }
            });

        } else {
            urlView.setVisibility(View.GONE);
        }
    }

	private void setNavbarTitle(String title) {
		getActivity().setTitle(title);
	}

	private void toggleButton() {
		// The icon shows the action a tap will take: close while the map is shown, open while it
		// is hidden.
		if (isMapOpen) {
			ResourceUtils.setBackground(mapBtn, mapClose);
		} else {
			ResourceUtils.setBackground(mapBtn, mapOpen);
		}
	}

    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Change fragment to map with event");

            // The flag is flipped after the map transaction, and toggleButton runs last so the
            // icon matches the new state.
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {
                // Opening first scrolls back to the top, and the map-detail statistic is recorded
                // only when the map opens.
                mScrollView.scrollVerticallyTo(0);
                setupMap();
                isMapOpen = true;

                StatisticConstants.Events.mapDetail(mCurrentEvent);
            }

            toggleButton();
        }
    };

	private void setupMap() {

        // Options are built only on the first opening, using the event loaded at that moment; each
        // later opening adds the existing fragment again.
        if (mapFragment == null) {

            mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                    .displayPoint(mCurrentEvent);

            mapOptions.onDirectionsListener(new Runnable() {
                @Override
                public void run() {
                    StatisticConstants.Events.directions(mCurrentEvent);
                }
            });

            mapFragment = new MySightMapFragment();
            mapFragment.setRCMapOptions(mapOptions);
        }

        mapContainer.setVisibility(View.VISIBLE);
        // FragmentTransaction.commit schedules the add rather than running it at once; the
        // container is made visible first.
        getChildFragmentManager().beginTransaction().add(R.id.mapContainer, mapFragment).commit();
	}

	private void closeMap() {
		mapContainer.setVisibility(View.GONE);
		// Only removes the fragment; mapFragment keeps the instance for the next opening.
		getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
	}

    @SuppressLint("SetTextI18n")
	private void setDate(Event e) {

        // Dates are set only when at least one of them exists; otherwise dateView keeps whatever
        // its layout shows.
        if (e.getStartDate() != null || e.getEndDate() != null) {
            dateView.setDates(e.getStartDate(), e.getEndDate());
        }

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        float flexibleRange = mFlexibleSpaceImageHeight;

        // Fade the header controls out while scrolling
        float alpha = ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1);

        ViewHelper.setAlpha(dateView, 1 - alpha);
        ViewHelper.setAlpha(mapBtn, 1-alpha);
        ViewHelper.setAlpha(rightButton, 1-alpha);

        // The controls fade even without a navbar, but the header movement and navbar tint are
        // skipped while mNavBar is null.
        if (mNavBar == null) return;

        // Moves the header up by the full scroll amount, so it travels with the content.
        ViewHelper.setTranslationY(topHeader, - scrollY);

        // Once the flexible range is scrolled past (e.g. 300 >= 194), the navbar gets its solid
        // colour and elevation; below that its colour alpha follows the fade value and it has no
        // elevation.
        if (scrollY >= mFlexibleSpaceImageHeight) {
            mNavBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
            Utils.setElevation(true, mNavBar);
        } else {
            int color = ScrollUtils.getColorWithAlpha(alpha, BaseApp.theme().getNavBarBackgroundColor());
            mNavBar.setBackgroundColor(color);
            Utils.setElevation(false, mNavBar);
        }

        // B2B builds also pass the fade value to the theme to recolour the navbar.
        if (Registry.isB2B()) {
            BaseApp.theme().changeNavBarColors(mNavBar, alpha);
        }
	}

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    public static Bundle getBundle(int id) {
		Bundle bundle = new Bundle();
		bundle.putInt("event_id", id);
		return bundle;
	}

	public static ClariceAgendaDetailFragment newInstance(Bundle args) {
		ClariceAgendaDetailFragment ptf = new ClariceAgendaDetailFragment();
		ptf.setArguments(args);
		return ptf;
	}

	public static int getPointId(Bundle b) {
		// Bundle.getInt returns 0 when "event_id" is absent.
		return b.getInt("event_id");
	}
}
