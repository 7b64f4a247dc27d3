/*
 * Draws a route, its stops, POIs and caller-supplied markers onto a GoogleMap held by the
 * MapHelper base class. Content comes either from a MapContentHandler or from an RCMapOptions
 * builder: each copies route, point, items and mode into fields and then calls setup, which clears
 * markers, cancels running POI tasks and places everything again. POIs are placed through an
 * AsyncTask that builds marker options in the background and adds markers on the UI thread. Every
 * placed item is registered in two maps keyed by marker and by id string, and the info-window
 * listener and adapter use these to find the item. Subclasses supply the bitmaps for the user
 * location, route points, POIs and other items.
 */
package pt.beware.RouteCore.UI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.DualHashBidiMap;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.MapHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.R;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;

@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
public abstract class BaseRouteCoreGoogleMapBridge extends MapHelper implements Route.PointUpdateListener {
	private static final String TAG = CodeUtils.getTag(BaseRouteCoreGoogleMapBridge.class);

	// Starting value for showPointRadius; setup can switch radius circles on through
	// DISPLAY_RADIUS.
	public static final boolean SHOW_POINT_RADIUS = false;
	// Mutable and shared by every instance; read each time an info window is built.
	public static Typeface MARKER_INFO_TYPEFACE = Typeface.DEFAULT_BOLD;
	// Applied to the map only in setContentHandler, not in setOptions.
	public static LocationSource customLocationSource = null;

	private boolean myLocation = true;
	// Most recently started POI placement task; each placePOISOnMapAsync call replaces it.
	private AsyncTask<Void, Pair<MarkerOptions, MapItem>, Void> mAsyncTask;
	// Keeps the route or point POI task after the later placePOISOnMapAsync in setup overwrites
	// mAsyncTask, so the next setup can cancel both.
	private AsyncTask<Void, Pair<MarkerOptions, MapItem>, Void> mRoutePoiTask;
	private LocationSource.OnLocationChangedListener onLocationChangedListener;
	// Once set to true by a route with DISPLAY_RADIUS, it stays true across later setups because
	// setup only ORs into it.
	boolean showPointRadius = SHOW_POINT_RADIUS;
	private boolean replaceStopsWithActivities = false;
	protected EnumSet<Route.MapOptions> mapOptions;
	@Nullable protected Route route;
	@Nullable private RoutePoint point;
	protected int defaultColor = Color.BLACK;
	private MapContentType mapMode;
	// Two-way lookup from marker to item and back; focusOnPoint uses the reverse direction to find
	// an item's marker.
	protected DualHashBidiMap<Marker, MapItem> markers = new DualHashBidiMap<Marker, MapItem>();
	// Keyed by the item's id as a string, which is also the marker title, so info-window callbacks
	// can get from a Marker back to its item.
	protected HashMap<String, MapItem> markers2 = new HashMap<String, MapItem>();
	public String iconOverride = null;
	private MapContentHandler contentProvider;
	@NonNull private EnumSet<Point.PointType> poiTypesToDisplay = EnumSet.of(Point.PointType.POI);
	@Nullable private Collection<? extends MapItem> points;
	@Nullable private Collection<MarkerOptions> markers2Draw;
	// Used only by createDescriptionLayout and createTitleLayout to narrow the text width.
	protected int margin;
	private RCMapOptions options;

	public BaseRouteCoreGoogleMapBridge(View parentView, GoogleMap gMap) {
		super(parentView, gMap);
	}

	public BaseRouteCoreGoogleMapBridge(View parentView, GoogleMap gMap, MapContentHandler provider) {
		super(parentView, gMap);
		setContentHandler(provider);
	}

	public BaseRouteCoreGoogleMapBridge(View parentView, GoogleMap gMap, RCMapOptions options) {
		super(parentView, gMap);
		setOptions(options);
	}

	// Detaches from the route so it stops calling poiAdded on this bridge.
	public void onDestroy() {
		if (route != null) route.removeListener(this);
	}

	// Route listener callback: the new POI is placed synchronously on the UI path, not through the
	// async task.
	@Override
	public void poiAdded(Point p) {
		placePoiOnMap(p);
	}

	public void setContentHandler(MapContentHandler handler) {
		this.contentProvider = handler;

		// Copies everything from the handler up front; setup works only from these fields. A null
		// getPoiTypes keeps the previous type set.
		myLocation = handler.enableMyLocation();
		mapMode = handler.getMapMode();
		// Unregisters from the old route before replacing it; setup registers again only in
		// DISPLAY_ROUTE mode with a non-null route.
		if (route != null) route.removeListener(this);
		route = handler.getRoute();
		point = handler.getRoutePoint();
		points = handler.getPoints();
		poiTypesToDisplay = handler.getPoiTypes() != null ? handler.getPoiTypes() : poiTypesToDisplay;

		if (gMap != null) {
			gMap.setLocationSource(customLocationSource);
		}
		setup();
	}

	public void setOptions(RCMapOptions options) {
		this.options = options;

		// Unlike setContentHandler, this also takes the extra marker list and the user zoom, and
		// it marks the options as consumed by clearing their dirty flag.
		myLocation = options.isEnableMyLocation();
		mapMode = options.mode;
		if (route != null) route.removeListener(this);
		route = options.route;
		point = options.point;
		points = options.points;
		markers2Draw = options.markers;
		userZoom = options.userZoom;

		options.setDirty(false);

		setup();
	}

	protected void setup() {
		// With nothing to show it returns before clearMarkers, so markers from an earlier setup
		// stay on the map.
		if (route == null && point == null && points == null && markers2Draw == null) {
			Log.i(TAG, "Nothing to display on Map.");
			return; // Não há nada para desenhar
		}

		clearMarkers();

		// Cancels both tasks so markers from a previous configuration cannot arrive after the new
		// ones.
		if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAsyncTask.cancel(true);
		}
		if (mRoutePoiTask != null && mRoutePoiTask.getStatus() != AsyncTask.Status.FINISHED) {
			mRoutePoiTask.cancel(true);
		}

		// Without a route only DISPLAY_MAP is set, so route lines, radius circles from options and
		// stop filtering do not apply.
		if (route != null) {
			mapOptions = route.mapOptions();
		} else {
			mapOptions = EnumSet.of(Route.MapOptions.DISPLAY_MAP);
		}

		showPointRadius |= mapOptions.contains(Route.MapOptions.DISPLAY_RADIUS);

		if (!mapOptions.contains(Route.MapOptions.DISPLAY_MAP)) {
			Log.w(TAG, "mapOptions doesn't contain DISPLAY_MAP. Bailing out...");
			return;
		}

		// Fresh bounds for this setup; every placed marker, line vertex and extra marker extends
		// it.
		latLngBoundsBuilder = new LatLngBounds.Builder();

		if (mapMode == MapContentType.DISPLAY_ROUTE && route != null) {
			route.addListener(this);

			placeRoutePointsOnMap(route.getRoutePoints());

			// Only POI and user type POIs of the route are placed, not publicity ones.
			placePOISOnMapAsync(route.getPoisOfType(EnumSet.of(Point.PointType.POI, Point.PointType.user)));
			mRoutePoiTask = mAsyncTask;
			placeRouteLineOnMap(route);
		} else if (mapMode == MapContentType.DISPLAY_POINT_AND_POIS && point != null) {
			placeRoutePointOnMap(point);
			placePOISOnMapAsync(point.getClosestPoisOfType(poiTypesToDisplay));
			mRoutePoiTask = mAsyncTask;
		}

		if (gMap != null) {
			// The content handler takes precedence over an RCMapOptions listener. A marker whose
			// title is not a registered item id, such as one from markers2Draw, goes to
			// markerClicked.
			if (this.contentProvider != null) {
				gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override public void onInfoWindowClick(Marker arg0) {
						MapItem visitedTarget = markers2.get(arg0.getTitle());
						if (visitedTarget != null) {
							contentProvider.routePointClicked(visitedTarget);
						} else {
							contentProvider.markerClicked(arg0);
						}
					}
				});
			} else if (options.listener != null) {
				gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override public void onInfoWindowClick(Marker arg0) {
						MapItem visitedTarget = markers2.get(arg0.getTitle());
						if (visitedTarget != null) {
							options.listener.routePointClicked(visitedTarget);
						} else {
							options.listener.markerClicked(arg0);
						}
					}
				});
			}

			// getInfoWindow returns null so the default frame is used, and getInfoContents
			// supplies only the inner view.
			gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Nullable @Override public View getInfoWindow(Marker marker) {
					return null; // Will use default.
				}

				@Nullable @Override public View getInfoContents(Marker marker) {
					// Unregistered markers return null and so get the default contents.
					MapItem mapItem = markers2.get(marker.getTitle());
					if (mapItem != null) {
						final TextView r = new TextView(getContext());
						r.setTypeface(MARKER_INFO_TYPEFACE);
						r.setText(mapItem.getName());

						// The check icon on the right of the name is sized 17 by 16 dp with 4 dp
						// padding.
						int height = ImageUtils.dp2px(16);
						int width = ImageUtils.dp2px(17);
						int padding = ImageUtils.dp2px(4);

						Drawable checkGreen = getResources().getDrawable(R.drawable.map_check);
						if (checkGreen != null) {
							checkGreen.setBounds(0, 0, width, height);
						}
						r.setCompoundDrawables(null, null, checkGreen, null);
						r.setCompoundDrawablePadding(padding);
						return r;
					} else {
						return null;
					}
				}
			});

			// Extra markers are added directly; they are not registered in markers or markers2.
			if (markers2Draw != null) {
				for (MarkerOptions markerOptions : markers2Draw) {
					latLngBoundsBuilder.include(markerOptions.getPosition());

					gMap.addMarker(markerOptions);
				}
			}
		}
		LatLng myLocation = new LatLng(0, 0);

		Log.d(TAG, "My location: " + this.myLocation);
		if (gMap != null && this.myLocation) {
			gMap.setMyLocationEnabled(true);
		}

		// Registers for location updates whether or not the built-in location layer was enabled
		// above.
		activateLocationTracking();

		// Places the plain item list as well, after any route or point content, which overwrites
		// mAsyncTask.
		placePOISOnMapAsync(this.points);

		Log.d(TAG, "Setup completed!");
	}

	public void useCustomUserLocationMarker() {
		// Turns off the built-in location layer and adds a marker with the subclass bitmap,
		// anchored at its centre and starting at (0, 0).
		if (gMap != null) {
			gMap.setMyLocationEnabled(false);
			Bitmap bitmapDescriptor = getLocationBitmap();
			myLocationMarker = gMap.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromBitmap(bitmapDescriptor))
					.position(new LatLng(0, 0))
					.anchor(0.5f, 0.5f));
		}
	}

	protected abstract Bitmap getLocationBitmap();

	public void activateLocationTracking() {
		// Created once and reused, so onStop can pass the same instance to deactivate.
		if (onLocationChangedListener == null) {
			onLocationChangedListener = new LocationSource.OnLocationChangedListener() {
				@Override public void onLocationChanged(Location loc) {
					if (loc != null) {
						updateMyLocation(loc);
					}
				}
			};
		}
		MySightLocationManager.getManager().activate(onLocationChangedListener);
	}

	private void placePOISOnMapAsync(final Collection<? extends MapItem> points) {
		// With no items or no map it goes straight to initialState instead of starting a task.
		if (points == null || gMap == null) {
			initialState();
			return;
		}
		if (markers == null) Log.e(TAG + ".placePOISOnMapAsync", "markers == null");
		if (gMap == null) Log.e(TAG + ".placePOISOnMapAsync", "gMap == null");

		mAsyncTask = new AsyncTask<Void, Pair<MarkerOptions, MapItem>, Void>() {
			@Override protected Void doInBackground(Void... params) {
				// Runs off the UI thread, so it only builds MarkerOptions; items whose hasLocation
				// is false are skipped, which also keeps makeMarkerOptions from unboxing a null
				// coordinate.
				for (MapItem routePoint : points) {
					if (isCancelled()) break;

					Log.d("MAP_BRIDGE", "Has location: " + routePoint.hasLocation());
					if (routePoint.hasLocation()) {
						publishProgress(new Pair<MarkerOptions, MapItem>(makeMarkerOptions(routePoint), routePoint));
					}
				}
				return null;
			}

			@SafeVarargs @Override protected final void onProgressUpdate(Pair<MarkerOptions, MapItem>... values) {
				// Progress published before a cancel is still delivered.
				if (isCancelled()) return;
				// Runs on the UI thread. Any exception is logged and swallowed, which ends the
				// current batch of values but not later batches.
				try {
					if (gMap != null) {
						for (Pair<MarkerOptions, MapItem> value : values) {
							if (value.first == null) Log.w(TAG + ".placePOISOnMapAsync", "value.first == null");
							if (value.second == null) Log.w(TAG + ".placePOISOnMapAsync", "value.second == null");

							// Extends the bounds and clears latLngBounds and
							// cameraUpdateWithAllPoints, the same steps placeMarker takes for a
							// synchronous marker.
							latLngBoundsBuilder.include(value.first.getPosition());
							latLngBounds = null;
							cameraUpdateWithAllPoints = null;
							Marker m = gMap.addMarker(value.first);
							markers.put(m, value.second);
							// Registered under the id string, which matches the title set in
							// makeMarkerOptions.
							markers2.put(String.valueOf(value.second.getId()), value.second);
							m.getId();
						}
					} else {
						Log.e(TAG + ".placePOISOnMapAsync", "gMap == null!!!");
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e.getMessage(), e);
				}
			}

			// AsyncTask does not call this for a cancelled task, so initialState runs only when
			// the full list has been processed.
			@Override protected void onPostExecute(Void aVoid) {
				Log.d(TAG, "placePOISOnMapAsync completed!");
				initialState();
			}
		}.execute();
	}

	@Override public void onStart() {
		super.onStart();
		activateLocationTracking();
	}

	@Override public void onStop() {
		super.onStop();
		MySightLocationManager.getManager().deactivate(onLocationChangedListener);
	}

	// Each publicity point gets a plain marker and a red circle of its radius; they are neither
	// registered nor added to the bounds.
	private void placePubOnMap(Route r) {
		if (gMap != null)
			for (Point publicity : r.getPoisOfType(Point.PointType.publicity)) {
				LatLng latLng = new LatLng(publicity.getLat(), publicity.getLng());

				MarkerOptions m = new MarkerOptions().position(latLng);
				gMap.addMarker(m);

				CircleOptions c = new CircleOptions()
						.center(latLng)
						.radius(publicity.getRadius())
						.strokeColor(Color.RED)
						.strokeWidth(2);
				gMap.addCircle(c);
			}
	}

	protected void placeRouteLineOnMap(Route r) {
		// Needs mapOptions to have been set by setup before it is called.
		if (gMap == null) return;
		if (mapOptions.contains(Route.MapOptions.DISPLAY_ROUTE)) {
			List<RCLocation> line = r.getLine();
			PolylineOptions polyline = new PolylineOptions();

			// Each vertex also extends the bounds, so the camera can fit the whole line.
			for (RCLocation l : line) {
				LatLng c = new LatLng(l.getLatitude(), l.getLongitude());
				polyline.add(c);
				latLngBoundsBuilder.include(c);
			}

			// Line is 4 dp wide in the route's own colour.
			gMap.addPolyline(polyline.width(ImageUtils.dp2px(4)).color(r.getColor()));
		}
	}

	protected void placeRoutePointsOnMap(List<RoutePoint> routePoints) {
		for (RoutePoint p : routePoints) {
			placeRoutePointOnMap(p);
		}
	}

	void placeRoutePointOnMap(RoutePoint p) {
		if (p == null) return;
		parentView.getContext();
		// Only Stop points get a marker; a POI stored as a route point throws, and every other
		// type is skipped.
		switch (p.getType()) {
			case Stop:
				placeMarker(p);
				break;
			case POI:
				throw new RuntimeException("POIs em Route Points????");
			default:
				break;
		}
	}

	private void placePoiOnMap(Point p) {
		assert parentView != null;
		assert parentView.getContext() != null;

		placeMarker(p);
	}

	// Uses the route's own map options: stops are copied from getAllStops, then any point with
	// activities is appended under its position i in the ordered list, replacing an entry already
	// stored at that key.
	void placeRoutePointsOnMap() {
		if (route == null) return;

		EnumSet<Route.MapOptions> mapOptions = route.mapOptions();
		SparseArray<RoutePoint> toDraw = new SparseArray<RoutePoint>();

		if (mapOptions.contains(Route.MapOptions.DISPLAY_STOPS) || mapOptions.contains(Route.MapOptions.DISPLAY_POINTS_AND_ACTIVITIES)) {
			toDraw = ListUtils.copySparseArray(route.getAllStops());
		}

		if (mapOptions.contains(Route.MapOptions.DISPLAY_ACTIVITIES) || mapOptions.contains(Route.MapOptions.DISPLAY_POINTS_AND_ACTIVITIES)) {
			SparseArray<RoutePoint> allPoints = route.getAllPointsOrdered();
			for (int i = 0; i < allPoints.size(); i++) {
				RoutePoint p = allPoints.valueAt(i);
				if (!p.getActivities().isEmpty()) toDraw.append(i, p);
			}
		}

		if (mapOptions.contains(Route.MapOptions.DISPLAY_ACTIVITIES)) {
		}

		// Hidden points are skipped even when selected above.
		for (int i = 0; i < toDraw.size(); i++) {
			RoutePoint p = toDraw.valueAt(i);
			if (!p.isHidden()) {
				placeMarker(p);
			}
		}
	}

	public void placeMarker(Point routePoint) {
		placeMarker(routePoint, showPointRadius);
	}

	// Synchronous counterpart of the async placement, for use on the UI thread. The id string is
	// used as the title so the info-window lookup in markers2 finds the point.
	public void placeMarker(Point routePoint, boolean showRadius) {
		if (gMap == null) return;

		final LatLng latLng = new LatLng(routePoint.getLat(), routePoint.getLng());
		latLngBoundsBuilder.include(latLng);
		latLngBounds = null;
		cameraUpdateWithAllPoints = null;

		Log.d(TAG, "Place marker");
		final AnchoredBitmap anchorBitmap = getPointImage(routePoint);

		MarkerOptions markerOptions = new MarkerOptions().position(latLng);
		final String markerId = String.valueOf(routePoint.getId());
		markerOptions.title(markerId);

		Marker m = gMap.addMarker(anchorBitmap.set(markerOptions));
		markers.put(m, routePoint);
		markers2.put(markerId, routePoint);

		// Circle uses the point's own radius, with the default colour and a 2 px stroke.
		if (showRadius) {
			CircleOptions c = new CircleOptions()
					.center(latLng)
					.radius(routePoint.getRadius())
					.strokeColor(defaultColor)
					.strokeWidth(2);
			gMap.addCircle(c);
		}
	}

	// Same as placeMarker but only builds the options, without touching the bounds, so it can run
	// off the UI thread. The caller adds the marker, registers it and extends the bounds.
	public MarkerOptions makeMarkerOptions(MapItem routePoint) {
		// The coordinates are unboxed from Double, so an item with a null latitude or longitude
		// throws a NullPointerException here.
		final LatLng latLng = new LatLng(routePoint.getItemLatitude(), routePoint.getItemLongitude());

		MarkerOptions markerOptions;
		final AnchoredBitmap anchorBitmap = getPointImage(routePoint);

		markerOptions = new MarkerOptions().position(latLng);
		final String markerId = String.valueOf(routePoint.getId());
		markerOptions.title(markerId);

		return anchorBitmap.set(markerOptions);
	}

	private AnchoredBitmap getPointImage(MapItem routePoint) {
		AnchoredBitmap anchorBitmap;
		// A RoutePoint gets the route point image unless the mode is DISPLAY_POIS; other items
		// that are Points get the POI image, and everything else gets the hotel image.
		if (mapMode != MapContentType.DISPLAY_POIS && routePoint instanceof RoutePoint) {
			anchorBitmap = getRoutePointImage((RoutePoint) routePoint);
		} else if (routePoint instanceof Point) {
			anchorBitmap = getPoiImage(routePoint);
		} else {
			anchorBitmap = getHotelImage(routePoint);
		}
		return anchorBitmap;
	}

	protected abstract AnchoredBitmap getRoutePointImage(RoutePoint routePoint);

	protected abstract AnchoredBitmap getPoiImage(MapItem routePoint);

	protected abstract AnchoredBitmap getHotelImage(MapItem routePoint);

	// Text width is the canvas width less 4.5 margins, truncated to int: a 400 px canvas with
	// margin 3 gives 400 - 13.5 = 386.5, so 386.
	protected StaticLayout createDescriptionLayout(String description, Canvas canvas, TextPaint mTextPaint) {
		return new StaticLayout(description, mTextPaint, (int) (canvas.getWidth() - margin * 4.5), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
	}

	// Title width is the canvas width less 7 margins: 400 - 7 * 20 = 260 for a 400 px canvas and
	// margin 20.
	protected StaticLayout createTitleLayout(String title, Canvas canvas, TextPaint mTextPaint) {
		return new StaticLayout(title, mTextPaint, canvas.getWidth() - margin * 7, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
	}

	// Zooms to the item, opens its info window if the item has a registered marker, and stops
	// following any point.
	public void focusOnPoint(MapItem p) {
		LatLng latLng = new LatLng(p.getItemLatitude(), p.getItemLongitude());

		zoomOnLocation(latLng);

		Marker marker = markers.getKey(p);
		if (marker != null) marker.showInfoWindow();

		setFollowingUserAndPoint(null);
	}

	public void focusOnPointAndUser(@NonNull MapItem p) {
		// A null item fails the JUnit assertion before a LatLng is built.
		Assert.assertNotNull(p);
		setFollowingUserAndPoint(new LatLng(p.getItemLatitude(), p.getItemLongitude()));
	}

	// Replaces the item list and cancels only the latest POI task, not mRoutePoiTask, then clears
	// and places the new items.
	public void updateMap(List<? extends MapItem> items) {
		points = items;
		if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAsyncTask.cancel(true);
		}
		clearMarkers();
		placePOISOnMapAsync(items);
	}

	// An item with id 0 and no location; hasLocation is false, so async placement never draws it.
	public static class SimpleMapItem implements MapItem {
		@Override public int getId() {
			return 0;
		}

		@Override public Double getItemLatitude() {
			return null;
		}

		@Override public Double getItemLongitude() {
			return null;
		}

		@Override public String getTitle() {
			return null;
		}

		@Override public String getName() {
			return null;
		}

		@Override public boolean hasLocation() {
			return false;
		}
	}

	// Listener whose callbacks do nothing, so a subclass can override just one of them.
	public static class OnPointClick implements RCMapListener {

		@Override public void routePointClicked(MapItem routePoint) {

		}

		@Override public void markerClicked(Marker marker) {

		}
	}

	// Builder for setOptions. Setters that change content mark the options dirty;
	// setEnableMyLocation and onDirectionsListener do not.
	public static class RCMapOptions {
		public RoutePoint point;
		private Route route;
		public List<? extends MapItem> points;
		private Collection<MarkerOptions> markers;
		private RCMapListener listener;
		private MapContentType mode;
		private boolean mDirty;
		/**
		 * Default zoom copied into the map helper by setOptions.
		 */
		private int userZoom = 18;
		private boolean enableMyLocation = true;
		@Nullable public Runnable onDirectionsListener;

		/**
		 * Clears the point, since route mode ignores it.
		 */
		public RCMapOptions displayRoute(Route r) {
			route = r;
			point = null;
			mode = MapContentType.DISPLAY_ROUTE;
			mDirty = true;
			return this;
		}

		/**
		 * Clears the route, so setup will neither draw it nor register as its listener.
		 */
		public RCMapOptions displayPointAndPois(RoutePoint p) {
			route = null;
			point = p;
			mode = MapContentType.DISPLAY_POINT_AND_POIS;
			mDirty = true;
			return this;
		}

		public RCMapOptions clickListener(RCMapListener l) {
			listener = l;
			mDirty = true;
			return this;
		}

		/**
		 * Leaves route and point set, but in DISPLAY_POIS mode setup draws neither, only this
		 * list.
		 */
		public <T extends MapItem> RCMapOptions displayPoints(List<T> points) {
			this.points = points;
			mode = MapContentType.DISPLAY_POIS;
			mDirty = true;
			return this;
		}

		/**
		 * Wraps the single item in a new one-element list.
		 */
		public <T extends MapItem> RCMapOptions displayPoint(T points) {
			List<T> implicitList = new ArrayList<T>();
			implicitList.add(points);
			this.points = implicitList;
			mode = MapContentType.DISPLAY_POIS;
			mDirty = true;
			return this;
		}

		public RCMapOptions displayMarkers(Collection<MarkerOptions> markers) {
			this.markers = markers;
			mDirty = true;
			return this;
		}

		public int getUserZoom() {
			return userZoom;
		}

		public RCMapOptions userZoom(int userZoom) {
			this.userZoom = userZoom;
			mDirty = true;
			return this;
		}

		public RCMapOptions setEnableMyLocation(boolean enableMyLocation) {
			this.enableMyLocation = enableMyLocation;
			return this;
		}

		public boolean isEnableMyLocation() {
			return enableMyLocation;
		}

		public boolean isDirty() {
			return mDirty;
		}

		public void setDirty(boolean dirty) {
			mDirty = dirty;
		}

		public RCMapOptions onDirectionsListener(Runnable onDirectionsListener) {
			this.onDirectionsListener = onDirectionsListener;
			return this;
		}
	}

	public enum MapContentType {
		DISPLAY_ROUTE, DISPLAY_POIS, DISPLAY_POINT_AND_POIS
	}

	// getId becomes the marker title and the markers2 key, so two displayed items with the same id
	// share one entry and info-window lookups return the later one.
	public interface MapItem {
		int getId();

		Double getItemLatitude();

		Double getItemLongitude();

		String getTitle();

		String getName();

		boolean hasLocation();
	}

	public interface RCMapListener {
		void routePointClicked(MapItem routePoint);

		void markerClicked(Marker marker);
	}

	public interface RCMapOptionsProvider {
		RCMapOptions getMapOptions();
	}

	// Source of content for setContentHandler; its click callbacks take precedence over any
	// RCMapOptions listener.
	public interface MapContentHandler {

		Route getRoute();

		@Nullable RoutePoint getRoutePoint();

		boolean enableMyLocation();

		MapContentType getMapMode();

		void routePointClicked(MapItem routePoint);

		void markerClicked(Marker marker);

		@Nullable List<Point> getPoints();

		@Nullable Point getPoint();

		/**
		 * Returning null keeps the previously set POI types, POI only by default.
		 */
		EnumSet<Point.PointType> getPoiTypes();
	}
}
