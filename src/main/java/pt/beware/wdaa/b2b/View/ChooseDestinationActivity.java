/*
 * Lets the user drill down from an entity's locations to one of its members. On create it shows
 * either a location list, when the entity has locations and shows them, or the full member list.
 * Clicking a location pushes a nested location list or a member list onto the back stack, counted
 * in locationsLevel, which drives the back button. Each member list rebuilds the shared map
 * options with one marker per located member, and the nav bar's map button swaps the list for a
 * lazily added map. Picking a member from a row or a marker stores it and restarts at the splash
 * screen.
 */
package pt.beware.wdaa.b2b.View;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.renleren.common.CFActivity;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.MapHelper;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SetupHelpers;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.screens.ActivityWithHeader;
import pt.beware.wdaa.services.Entity;

public class ChooseDestinationActivity extends CFActivity
		implements ChooseDestinationFragment.OnLocationClickListener, ChooseMembersAdapter.OnClickListener,
		           LocationSource.OnLocationChangedListener, ActivityWithHeader {

	private static final String TAG = "ChooseDestinationActivity";
	/**
	 * Number of fragments pushed by pushFragment; onBackPressed lowers it and hides the back
	 * button once it reaches zero, so the root fragment set by setFragment is level 0.
	 */
	private int locationsLevel = 0;
	private Entity entity = Entity.getEntity();

	/**
	 * Fragment currently in the container; the logo-height runnable reads it, so onCreate sets it
	 * through setFragment before listenToLogoHeight.
	 */
	private BaseFragment fragment;

	/**
	 * A height of 0 means the logo has not been laid out yet, so the runnable re-registers for the
	 * next global layout instead of passing 0 as the header height.
	 */
	private CodeUtils.RunnableWithView<ImageView> runnable = new CodeUtils.RunnableWithView<ImageView>() {
		@Override
		public void run(ImageView view) {
			if (view.getHeight() == 0) {
				listenToLogoHeight();
			} else {
				fragment.updateHeaderHeight(view.getHeight());
			}
		}
	};

	private ImageView logoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_destination);

		ImageCache.getInstance().clear();
		initNavBar();
		logoView = (ImageView) findViewById(R.id.main_logo);
		SetupHelpers.setupLogoView(logoView);

		// This local shadows the field; setFragment below stores it in the field.
		BaseFragment fragment;
		// Both checks must pass for the location list; otherwise the root is the member list of
		// every entity member, which gets the map and settings buttons and no back button.
		if (entity.hasLocations() && entity.showLocations()) {
			ArrayList<Entity.Location> locations = Entity.getLocations(entity);
			fragment = getLocationFragment(locations);
			setTitle(Localization.tf("Label_wdaa_select_location"));
		} else {
			fragment = getMemberFragment(null);
			setTitle(Localization.tf("Label_wdaa_settings_chooseamember"));
			showMapButton();
			navBar.noBackButton();
			showSettingsButton();
		}
		setFragment(fragment);

		// Registered here and removed in onStop; onLocationChanged does nothing with the updates.
		LocationManager.getManager().addListenerAndLocate(this);

		listenToLogoHeight();
	}

	private NavBar navBar;

	private void showSettingsButton() {
		navBar.showLeftDownNav();
		navBar.setLeftDownButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.SETTINGS));
		navBar.setLeftDownButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CFApp.getContext(), B2BSettingsActivity.class));
			}
		});
	}

	/**
	 * Relies on navBar being set, which is why onCreate calls initNavBar before any setTitle.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		navBar.setTitle(title);
	}

	private void listenToLogoHeight() {
		CodeUtils.runOnGlobalLayout(logoView, runnable);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocationManager.getManager().removeListener(this);
	}

	private BitmapDrawable open_map_icon;
	private BitmapDrawable close_map_icon;

	private void initNavBar() {
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.noButtons();
		navBar.setDefaultColors();
		navBar.setDefaultBackButton();

		// Both icons are kept so toggleMap can swap the button drawable without fetching them
		// again.
		open_map_icon = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);
		close_map_icon = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);

		navBar.setInnerRightButtonDrawable(open_map_icon);
		ImageUtils.tint(navBar.getInnerRightButton(), BaseApp.theme().getNavBarTextColor());
		// The map button stays VISIBLE at alpha 0, so showing or hiding it animates the alpha
		// and enables or disables it.
		navBar.getInnerRightButton().setAlpha(0);
		navBar.getInnerRightButton().setEnabled(false);
		navBar.getInnerRightButton().setVisibility(View.VISIBLE);
		navBar.setInnerRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMap();
			}
		});

		// The NO_BACK extra only fades the back button to alpha 0; its click listener is still set
		// below.
		boolean noBack = getIntent().getBooleanExtra("NO_BACK", false);
		if (noBack) navBar.getBackButton().setAlpha(0f);

		navBar.getTitleView().setGravity(Gravity.CENTER);
		navBar.setBackButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	private boolean isMapVisible;
	private View mapView;
	private View fragView;
	private MySightMapFragment mapFragment;

	@SuppressLint("CommitTransaction")
	private void toggleMap() {
		if (isMapVisible) {
			isMapVisible = false;
			mapView.setVisibility(View.GONE);
			fragView.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.VISIBLE);
			navBar.setInnerRightButtonDrawable(open_map_icon);
		} else {
			isMapVisible = true;
			navBar.setInnerRightButtonDrawable(close_map_icon);

			if (mapFragment == null) {
				mapFragment = new MySightMapFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
				mapView = findViewById(R.id.map);
				fragView = findViewById(R.id.container);
			}

			mapFragment.setRCMapOptions(mapOptions);

			mapView.setVisibility(View.VISIBLE);
			fragView.setVisibility(View.GONE);
			logoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses replace without addToBackStack, so a back press on the root fragment leaves the
	 * activity instead of popping it.
	 */
	private void setFragment(BaseFragment fragment) {
		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.container, fragment, fragment.getClass().getName()).commit();
		this.fragment = fragment;
	}

	@Override
	public void onLocationClicked(Entity.Location location) {
		Entity.Location.ChildrenOfLocation children = location.getChildren();
		if (children.containsLocations()) {
			pushFragment(getLocationFragment(children.getLocations()));
		} else {
			pushFragment(getMemberFragment(children.getMembers()));
		}
	}

	private ChooseMembersFragment getMemberFragment(List<EntityMember> members) {
		// A null list stands for the root case and means all members of the entity.
		if (members == null) members = entity.getEntityMembers();

		updateMapOptions(members);

		// The flag makes the group-screen analytics event fire once per activity instance, however
		// many member lists are opened.
		if (!sentScreenAnalytics) {
			sentScreenAnalytics = true;
			BaseApp.analyticsScreen("GROUP_SCREEN");
		}

		return ChooseMembersFragment.newInstance(entity.getDescription(), members, this);
	}

	private boolean sentScreenAnalytics;

	private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;

	/**
	 * The options and their click listener are created once; the marker list is replaced on every
	 * call, so the map shows only the most recent member list.
	 */
	private void updateMapOptions(List<EntityMember> members) {
		if (mapOptions == null) {
			mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions();
			mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.RCMapListener() {
				@Override
				public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem routePoint) {}

				@Override
				public void markerClicked(Marker marker) {
					String title = marker.getTitle();
					// Markers carry only the member's name, so the click is resolved by matching
					// the title against all entity members; the first match wins, so members
					// sharing a name always resolve to the first one.
					for (EntityMember entityMember : entity.getEntityMembers()) {
						if (entityMember.getEntityName().equals(title)) {
							onMemberClicked(entityMember);
							break;
						}
					}
				}
			});
		}

		ArrayList<MarkerOptions> markerOptionsList = new ArrayList<>();
		for (EntityMember entityMember : members) {
			CFLocation location = entityMember.getLocation();
			// Members without a location get no marker but still appear in the list.
			if (location != null) {
				LatLng position = MapHelper.LL(location);
				MarkerOptions markerOptions = new MarkerOptions().title(entityMember.getEntityName()).position(position);
				markerOptionsList.add(getIcon().set(markerOptions));
			}
		}
		mapOptions.displayMarkers(markerOptionsList);
	}

	private MapHelper.AnchoredBitmap anchoredBitmap;

	@NonNull
	private MapHelper.AnchoredBitmap getIcon() {
		if (anchoredBitmap == null) {
			MapsInitializer.initialize(getApplicationContext());

			Bitmap bitmap = ImageUtils.tintBitmap(getResources(), R.drawable.local, BaseApp.theme().colorOverWhite());
			anchoredBitmap = new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER_BOTTOM);
		}
		return anchoredBitmap;
	}

	@Override
	public void onMemberClicked(EntityMember member) {
		BaseApp.setNewMember(member);
		startActivity(new Intent(this, SplashScreen.class));
		// Finishing means back from the splash screen does not return to this chooser.
		finish();
	}

	private ChooseDestinationFragment getLocationFragment(List<Entity.Location> locations) {
		// Whether rows show entity counts is taken from the first location's children alone, so
		// the list is expected to hold locations of one kind.
		Entity.Location first = ListUtils.first(locations);
		Entity.Location.ChildrenOfLocation children = first.getChildren();
		boolean showEntityCount = children.containsMembers();
		return ChooseDestinationFragment.newInstance(locations, this, showEntityCount);
	}

	private void pushFragment(BaseFragment f) {
		// Pushed entries go on the back stack with slide animations, and the map button is shown
		// only when the pushed fragment is a member list.
		getSupportFragmentManager().beginTransaction()
		                           .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
				                           R.anim.enter_from_left, R.anim.exit_to_right)
		                           .replace(R.id.container, f, f.getClass().getName()).addToBackStack("").commit();
		showBackButton();
		if (f instanceof ChooseMembersFragment) showMapButton();
		locationsLevel++;
		fragment = f;
	}

	@Override
	public void onBackPressed() {
		// An open map is closed first; only with the map hidden does back pop the stack, lower the
		// level and hide the map button.
		if (isMapVisible) toggleMap();
		else {
			super.onBackPressed();
			if (locationsLevel > 0) locationsLevel--;
			if (locationsLevel == 0) hideBackButton();
			hideMapButton();
		}
	}

	private void hideMapButton() {
		setMapButtonVisible(false);
	}

	private void showMapButton() {
		setMapButtonVisible(true);
	}

	/**
	 * Enabling changes at once while the alpha fades over 250 ms, so a hidden button stops taking
	 * clicks immediately.
	 */
	private void setMapButtonVisible(boolean visible) {
		navBar.getInnerRightButton().setEnabled(visible);
		navBar.getInnerRightButton().animate().alpha(visible ? 1 : 0).setDuration(250).start();
	}

	public void hideBackButton() {
		setBackButtonAlpha(0);
	}

	public void showBackButton() {
		setBackButtonAlpha(1);
	}

	public void setBackButtonAlpha(float alpha) {
		navBar.getBackButton().animate().alpha(alpha).setDuration(250).start();
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public int headerHeight() {
		return SetupHelpers.getLastLogoHeight();
	}

	@Override
	public void onScrollChanged(int scrollY) {
		// Moves the logo up by exactly the list's scroll offset, e.g. a scroll of 120 shifts it to
		// -120.
		logoView.setTranslationY(-scrollY);
	}
}
