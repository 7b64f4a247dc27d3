/*
 * A navigation drawer that builds a side menu of app sections, fills a header with the saved
 * location, a blurred background, current weather and a clock, and opens the chosen section's
 * activity. Construction runs viewSetup: in B2B mode the view hides itself and returns before
 * inflating; otherwise it inflates the layout, builds the list from Configuration flags, fills the
 * header and registers on the default EventBus. A row click travels from MenuHamAdapter through
 * itemSelected to clearSelection, the static selectedPos and goToScreen. goToScreen rebuilds the
 * position map from the same flags and opens the screen after a short delay. EventBus events close
 * the drawer or refresh the network label.
 */
package pt.beware.wdaa.menuHam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.agenda.Views.ClariceAgendaActivity;
import pt.beware.wdaa.b2b.Model.ChangeLocationInteractor;
import pt.beware.wdaa.b2b.View.B2BSettingsActivity;
import pt.beware.wdaa.collections.CollectionListActivity;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.InternetStateEvent;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.favorites.FavoritesActivity;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.localExpert.LocalExpertActivity;
import pt.beware.wdaa.old_utils.CloseMenuHam;
import pt.beware.wdaa.places.PlacesActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.weather.Meteo;
import pt.beware.wdaa.weather.WeatherActivity;
import pt.beware.wdaa.weather.WeatherFragment;

public class MenuHam extends DrawerLayout {

	private static final String TAG = "MenuHam";
	/**
	 * Drawer state for openLayout: 0 when closed, 1 once onDrawerOpened has fired; only the
	 * listener installed in openLayout changes it.
	 */
	private int stateHam = 0;
	/**
	 * Static, so a MenuHam built later reads it in addDrawerItems and highlights the row picked
	 * last in any instance.
	 */
	private static int selectedPos = 0;
	private TextView weatherTitle;
	private TextView timeTitle;
	private ImageView weatherView;
	private ImageView timeView;
	private EventBus bus = EventBus.getDefault();
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private Activity activity;
	/**
	 * Bound to the main looper so the delayed activity start in openDelayed runs on the UI thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Assigned only in the non-B2B branch outside edit mode; the click handlers in
	 * updateNetworkState call it.
	 */
	private ChangeLocationInteractor changeLocationInteractor;

	public MenuHam(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		viewSetup(context);
	}

	public MenuHam(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewSetup(context);
	}

	public MenuHam(Context context) {
		super(context);
		viewSetup(context);
	}

	/**
	 * The isInEditMode checks skip Registry, BaseApp and the Activity casts in a layout preview,
	 * while inflation and bus registration still run there.
	 */
	private void viewSetup(Context context) {
		if (!isInEditMode()) {
			Log.d(TAG, "Setup menu isB2B: " + Registry.isB2B());
			if (Registry.isB2B()) {
				// Returning before inflate leaves the list, weather and time views null and skips
				// bus registration.
				setVisibility(View.GONE);
				Log.d(TAG, "Removing menu ham is b2b");
				return;
			} else {
				changeLocationInteractor =
						BaseApp.interactorsFactory.getChangeLocationInteractor();
			}
		}

		LayoutInflater.from(context).inflate(R.layout.hamburgermenu, this);

		// The drawer is this view itself; openLayout and close go through this field.
		mDrawerLayout = this;
		mDrawerList = (ListView) findViewById(R.id.navList);

		if (!isInEditMode()) {
			// The context must be an Activity here, or the cast throws ClassCastException.
			activity = (Activity) context;
			addDrawerItems(mDrawerList, (Activity) context);
			layoutLateral(context);
		}

		// Lets the onEventMainThread handlers receive CloseMenuHam and InternetStateEvent;
		// onDetachedFromWindow undoes it.
		bus.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (bus != null) bus.unregister(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Fills the header panel; it runs after addDrawerItems and needs the inflated layout.
	 */
	private void layoutLateral(final Context context) {
		final Entity entity = Entity.getEntity();

		final TextView cityTitle = (TextView) findViewById(R.id.locationtitle2);
		cityTitle.setTextColor(Configuration.getMainColor());

		LocationsB2C location = null;
		// A stored value of 0 (the default) means no saved location, so no background is loaded
		// and the title reads "NO DATA".
		int locationID = PreferencesManager.getParameter(null, "locationID", 0);
		if (locationID != 0) {
			List<LocationsB2C> allLocations = LocationsB2C.getByID(locationID);
			// If this yields null, the else branch below shows "NO DATA".
			location = ListUtils.first(allLocations);
		}

		//this will set background to of menu
		//meu é a imagem de fundo do menu
		if (location != null) {
			final ImageView backgroundImage = (ImageView) findViewById(R.id.imgBack);

			backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The blurred bitmap arrives asynchronously and is set on the UI thread; onSuccess
			// skips a faulted task, so on failure the image is left unchanged.
			ImageCache.getBlurredLocationImage(getContext()).onSuccess(new Continuation<Bitmap, Void>() {
				@Override
				public Void then(Task<Bitmap> task) throws Exception {
					backgroundImage.setImageBitmap(task.getResult());
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);

			// An empty name code falls back to "NO DATA"; otherwise it is upper-cased, e.g. "lis"
			// becomes "LIS".
			if (location.getNameCode().isEmpty()) {
				cityTitle.setText("NO DATA");
			} else {
				cityTitle.setText(location.getNameCode().toUpperCase());
			}
		} else {
			cityTitle.setText("NO DATA");
		}

		// Called here so the "change" label and both location click handlers exist before any
		// InternetStateEvent arrives.
		updateNetworkState();

		final TextView myplaces = (TextView) findViewById(R.id.titleFav);
		TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_LIGHT, myplaces);
		myplaces.setTextColor(Configuration.getInactiveColor());
		myplaces.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (context != null) context.startActivity(new Intent(context, FavoritesActivity.class));
			}
		});

		ImageView iconFav = (ImageView) findViewById(R.id.iconFav);
		ImageUtils.tint(iconFav, Configuration.getInactiveColor());

		ImageView pinMap = (ImageView) findViewById(R.id.locationview);
		ImageUtils.tint(pinMap, Configuration.getMainColor());


		weatherView = (ImageView) findViewById(R.id.weatherview2);
		// The weather icon stays hidden until a weather fetch succeeds; the clock icon stays
		// hidden until setupTime shows it.
		weatherView.setVisibility(View.GONE);
		weatherTitle = (TextView) findViewById(R.id.weathertitle2);

		timeTitle = (TextView) findViewById(R.id.timetitle2);
		timeView = (ImageView) findViewById(R.id.timeview2);
		timeView.setVisibility(View.GONE);

		TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, cityTitle, weatherTitle, timeTitle, myplaces);

		// If the entity allows weather but no builder is returned, neither branch touches
		// weatherTitle, so it keeps the layout's text.
		if (entity.canShowMeteo()) {
			final Meteo.Builder weatherBuilder = Utils.getWeatherBuilder();
			if (weatherBuilder != null) {
				// The onSuccess step fills the views on the UI thread; a fault in the fetch or in
				// that step passes through onSuccess to continueWith, which switches to the
				// unavailable texts.
				weatherBuilder.currentWeather()
						.onSuccess(new Continuation<Meteo.Weather, Void>() {
							@Override
							public Void then(Task<Meteo.Weather> task) {
								weatherView.setVisibility(View.VISIBLE);
								Meteo.Weather weather = task.getResult();
								Log.d(TAG, "Weather: " + weather.toString());
								UnitUtils.System units = weather.system;

								// A 0 result means no drawable for this name; the icon is still
								// shown, with no new bitmap set.
								int iconForPeriodOfTheDay = WeatherFragment.getIconForName(weather.getIcon());
								if (iconForPeriodOfTheDay != 0) {
									weatherView.setImageBitmap(ImageUtils.tintBitmap(getResources(), iconForPeriodOfTheDay, Configuration
											.getInactiveColor()));
								}

								// With main "Clear", current 21.6 and a unit suffix "C", this
								// yields "Clear, 22ºC", shown as "CLEAR, 22ºC".
								String weatherStr = (weather.getMain() + ", " + formatTemperature(weather.getCurrent(), units));
								weatherTitle.setText(weatherStr.toUpperCase());
								weatherTitle.setTextColor(Configuration.getInactiveColor());

								// The weather click targets are wired only after a successful
								// fetch.
								setClickMeteoBtn(weatherView, (Activity) context);
								setClickMeteoBtn(weatherTitle, (Activity) context);
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR).continueWith(
						new Continuation<Void, Object>() {
							@Override
							public Object then(Task<Void> task) throws Exception {
								if (task.isFaulted()) {
									Log.d(TAG, "There was an error getting weather");
									setWeatherUnavailable();
								}
								return null;
							}
						});
			}

		} else {
			setWeatherUnavailable();
		}

		setupTime();
	}

	/**
	 * A null view is ignored. The click marks the view selected, records the statistic and starts
	 * WeatherActivity with request code 0.
	 */
	public static void setClickMeteoBtn(@Nullable View meteoBtn, final Activity activity) {
		if (meteoBtn != null) {
			meteoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(true);
					StatisticConstants.Hamburguer.weather();
					Intent intent = new Intent(activity, WeatherActivity.class);
					activity.startActivityForResult(intent, 0);
				}
			});
		}
	}

	/**
	 * getContext() must be a CFActivity. The runnable is handed to Utils.updateEveryMinute; each
	 * run fetches the formatted local time and writes it on the UI thread. Failures are passed to
	 * TaskUtils.LogErrorContinuation.
	 */
	private void setupTime() {
		timeTitle.setTextColor(Configuration.getInactiveColor());
		timeView.setImageDrawable(ImageUtils.tint(getResources(), R.drawable.ic_clock, Configuration.getInactiveColor()));
		timeView.setVisibility(View.VISIBLE);

		Utils.updateEveryMinute(((CFActivity) getContext()), new Runnable() {
			@Override
			public void run() {
				Utils.getFormattedLocalTime(true)
						.onSuccess(new Continuation<String, Void>() {
							@Override
							public Void then(Task<String> task) throws Exception {
								if (timeTitle != null) timeTitle.setText(task.getResult());
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR)
						.continueWith(TaskUtils.LogErrorContinuation);
			}
		});
	}

	/**
	 * Also sets the time title to "Time unavailable"; a later clock update from setupTime replaces
	 * that text. Italic is added on top of the current typeface.
	 */
	private void setWeatherUnavailable() {
		weatherTitle.setText("Weather unavailable");
		weatherTitle.setTypeface(weatherTitle.getTypeface(), Typeface.ITALIC);
		weatherTitle.setTextColor(Configuration.getInactiveColor());

		timeTitle.setText("Time unavailable");
		timeTitle.setTypeface(timeTitle.getTypeface(), Typeface.ITALIC);
		timeTitle.setTextColor(Configuration.getInactiveColor());
	}


	/**
	 * "%.0f" rounds to whole degrees, so 21.4 gives "21º" followed by the unit suffix.
	 */
	private static String formatTemperature(Double value, UnitUtils.System system) {
		return String.format("%.0fº%s", value, system.temperature());
	}

	/**
	 * A Picasso Target that stores the loaded bitmap in ImageCache under its url and shows it in
	 * the given ImageView; failure and prepare callbacks do nothing.
	 */
	public class BackgroundTarget implements Target {
		private String url;
		private ImageView iv;

		/**
		 * @param iv  imageview where the background should be set when loaded.
		 * @param url url of the image
		 */
		public BackgroundTarget(ImageView iv, String url) {
			this.iv = iv;
			this.url = url;

		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			Log.d("MENU", "Bitmap loaded");
			ImageCache.getInstance().put(url, bitmap);
			iv.setImageBitmap(bitmap);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}

	/**
	 * Opens the drawer if stateHam is 0, otherwise closes it, then installs a listener that
	 * replaces any previous one. While sliding, body moves by slideOffset times the framemenu
	 * width, e.g. 0.5 × 600 px = 300 px. Opening brings layoutmenu to the front and sets stateHam
	 * to 1; closing sets it back to 0.
	 */
	public void openLayout(final View body) {
		if (stateHam == 0) {
			mDrawerLayout.openDrawer(Gravity.START);
		} else {
			mDrawerLayout.closeDrawer(Gravity.START);
		}

		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (mDrawerLayout != null) {
					FrameLayout bodymeuwidth = (FrameLayout) findViewById(R.id.framemenu);

					// And now setting the translation
					body.setTranslationX(slideOffset * bodymeuwidth.getWidth());
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				LinearLayout focusMenu = (LinearLayout) findViewById(R.id.layoutmenu);
				focusMenu.bringToFront();
				stateHam = 1;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				stateHam = 0;
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
	}

	/**
	 * Labels are added in a fixed order: HOME, points of interest, events, routes, Insider Tips,
	 * settings; the middle four appear only when their flags allow. goToScreen depends on this
	 * exact order. With only points of interest and routes enabled, the rows are HOME, POI,
	 * ROUTES, SETTINGS at positions 0 to 3.
	 */
	private void addDrawerItems(final ListView listMenu, final Activity diffactivity) {

		final List<String> mStrings = new ArrayList<>();

		mStrings.add("HOME");
		if (Configuration.getConfiguration().canShowPointsOfInterest()) mStrings.add(Configuration.getConfiguration().getPoiLabel("Label_wdaa_poi").toUpperCase());
		if (Configuration.getConfiguration().canShowEvents()) mStrings.add(Configuration.getConfiguration().getEventLabel("Label_wdaa_agenda").toUpperCase());
		if (Configuration.getConfiguration().canShowRoutes()) mStrings.add(Configuration.getConfiguration().getRoutesLabel("Label_wdaa_routes").toUpperCase());
		if (Configuration.getConfiguration().canShowLocalExpert()) mStrings.add("Insider Tips");
		mStrings.add(Configuration.getConfiguration().getSettingsLabel("Label_wdaa_settings").toUpperCase());

		final String[] itemName = new String[mStrings.size()];
		// The target array has exactly the list's size, so toArray fills it and returns it.
		final String[] itemNames = mStrings.toArray(itemName);

		final MenuHamAdapter adapter = new MenuHamAdapter(diffactivity, itemNames);
		adapter.setSelectedPos(selectedPos);
		// On each change of row, the old row loses its highlight, the new position is stored
		// statically and its screen is opened.
		adapter.setOnItemSelectedListener(new MenuHamAdapter.OnItemSelected() {
			@Override
			public void itemSelected(final int pos, final int lastPos) {
				clearSelection(listMenu, lastPos);
				setSelectedPos(pos);
				goToScreen(pos);
			}
		});
		listMenu.setAdapter(adapter);
		listMenu.setItemsCanFocus(true);
	}

	/**
	 * getChildAt counts visible rows, so the method acts only when pos is below the number of rows
	 * currently laid out.
	 */
	private void setSelected(int pos, ListView listMenu) {
		if (listMenu != null && listMenu.getChildCount() > pos) {
			View v = listMenu.getChildAt(pos);
			if (v != null) {
				Log.d("MenuHam", "Is active: " + v.isActivated());
				listMenu.setItemChecked(pos, true);
				View indicator = v.findViewById(R.id.indicator);
				if (indicator != null) indicator.setVisibility(View.VISIBLE);
				TextView title = (TextView) v.findViewById(R.id.item);
				if (title != null) title.setTextColor(Configuration.getMainColor());
			}
		}
	}

	/**
	 * lastPos is used as a child index; if no child is there, nothing is changed.
	 */
	private void clearSelection(ListView list, int lastPos) {
		View v = list.getChildAt(lastPos);
		if (v != null) {
			list.setItemChecked(lastPos, false);
			View indicator = v.findViewById(R.id.indicator);
			if (indicator != null) indicator.setVisibility(View.INVISIBLE);
			TextView title = (TextView) v.findViewById(R.id.item);
			if (title != null) title.setTextColor(Configuration.getSubtitleColor());
		}
	}

	// The screen for each position depends on which items the menu shows
	private void goToScreen(int pos) {
		// The count is only logged; navigation uses the positions computed below.
		final int total = mDrawerList.getAdapter().getCount();
		Log.d(TAG, "Get child count: " + total);

		// Positions follow the same order and conditions as addDrawerItems.
		final Configuration config = Configuration.getConfiguration();
		// HOME is always 0, so numbering starts at 1; each enabled item takes the next index, and
		// a hidden one gets -1, which no position matches. With points of interest and routes off
		// but events and Insider Tips on, events is 1, Insider Tips 2 and settings 3.
		int index = 1;
		final int poiPos = config.canShowPointsOfInterest() ? index++ : -1;
		final int eventsPos = config.canShowEvents() ? index++ : -1;
		final int routesPos = config.canShowRoutes() ? index++ : -1;
		final int expertPos = config.canShowLocalExpert() ? index++ : -1;
		final int settingsPos = index;

		if (pos == 0) {
			openDelayed(HomeActivity.class);
			StatisticConstants.Hamburguer.suggestions();
		} else if (pos == poiPos) {
			openDelayed(PlacesActivity.class);
			StatisticConstants.Hamburguer.places();
		} else if (pos == eventsPos) {
			openDelayed(ClariceAgendaActivity.class);
			StatisticConstants.Hamburguer.events();
		} else if (pos == routesPos) {
			openDelayed(CollectionListActivity.class);
			StatisticConstants.Hamburguer.collections();
		} else if (pos == expertPos) {
			openDelayed(LocalExpertActivity.class);
			StatisticConstants.Hamburguer.localExpert();
		} else if (pos == settingsPos) {
			openDelayed(B2BSettingsActivity.class);
			StatisticConstants.Hamburguer.settings();
		}
	}

	/**
	 * The activity is opened 275 ms later through OpenNewActivity.finishAndStart; nothing happens
	 * if activity was never assigned, as in edit mode.
	 */
	private void openDelayed(final Class<?> aClass) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MenuHam.this.activity != null) OpenNewActivity.finishAndStart(MenuHam.this.activity, aClass);
			}
		}, 275);

	}

	private void close() {
		if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
	}

	/**
	 * Static setter, also used from the row-selection listener; it affects only adapters created
	 * afterwards.
	 */
	public static void setSelectedPos(int pos) {
		selectedPos = pos;
	}

	/**
	 * EventBus calls this on the main thread; MenuHamAdapter posts a CloseMenuHam on every row
	 * click.
	 */
	public void onEventMainThread(CloseMenuHam e) {
		close();
	}

	public void onEventMainThread(InternetStateEvent e) {
		updateNetworkState();
	}

	/**
	 * Only the label text depends on connectivity ("change" or "no internet"). Both the label and
	 * the city title get fresh click handlers on each call, and they call changeLocationInteractor
	 * either way.
	 */
	private void updateNetworkState() {
		boolean hasInternet = NetworkingUtils.hasInternet();

		final TextView change = (TextView) findViewById(R.id.change);
		change.setTextColor(Configuration.getInactiveColor());
		change.setTextSize(12.0f);
		change.setText(hasInternet ? "change" : "no internet");
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeLocationInteractor.changeLocation(getContext());
			}
		});

		final TextView cityTitle = (TextView) findViewById(R.id.locationtitle2);
		cityTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLocationInteractor.changeLocation(getContext());
			}
		});
	}
}
