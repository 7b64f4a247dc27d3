/*
 * Shows a Google Map inside a fragment and hands what it displays to a bridge object built in
 * configure(). The content comes from the hosting activity when it is a MapContentHandler, or else
 * from RCMapOptions set on the fragment or supplied by the activity. The layout is inflated once
 * and the same view is returned on later view recreations. Configuration runs at view creation if
 * the map view is already shown, and otherwise waits behind the configureWhenIsShow flag for
 * onResume() or setUserVisibleHint(). When Registry.isB2B() holds, a mode button cycles the camera
 * between manual, user-following, single-point and all-points views, and touching the map returns
 * it to manual. A static weak reference records the instance most recently created, given a view
 * or started.
 */
package pt.beware.wdaa.common;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.widgets.CFMapView;
import com.renleren.common.widgets.CFMapView.MapTouchListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge.MapContentHandler;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge.MapItem;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge.RCMapOptions;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge.RCMapOptionsProvider;
import pt.beware.RouteCore.UI.BaseRouteFragment.RouteDisplayInterface;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.RouteCoreGoogleMapBridge;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.old_stuff.Fragment;

public class MySightMapFragment extends Fragment implements RoutePositioningListener {

    private static final String TAG = CodeUtils.getTag(MySightMapFragment.class);
    /**
     * Default screen name; onCreateView overwrites it from the "title" argument, which leaves it
     * null when the arguments lack that key.
     */
    private String mTitle = "[MapFragment]";
    private CFMapView mapView;
    private GoogleMap map;
    public RCMapOptions mapOptions;

    /**
     * Created only in configure(), so it stays null until configuration runs and every use checks
     * it first.
     */
    @Nullable private BaseRouteCoreGoogleMapBridge mapBridge;
    /**
     * Set when configure() must wait, either because the map view was not shown or because options
     * arrived before the bridge existed; cleared once onResume() or setUserVisibleHint() runs
     * configure().
     */
    private boolean configureWhenIsShow;

    /**
     * Read from the activity only when it is a RouteDisplayInterface, so the cast in
     * registerAsListener holds whenever this is true.
     */
    private boolean shouldTrackUser;
    /** The route positioning this fragment listens to, released at onDestroy. */
    @Nullable private RoutePositioning positioning;
    /**
     * Inflated root, kept across onCreateView calls so the map view and its setup are built only
     * once.
     */
    private ViewGroup viewGroup;

    /**
     * The map view exists only when this is true, so lifecycle forwarding to mapView checks it
     * first.
     */
    private boolean servicesAvailable;

    private ImageButton modeButton;

    /**
     * Changed only by setMode, which also keeps the mode button's icon in step with it.
     */
    protected MapMode currentMode = MapMode.MANUAL;

    /**
     * Weak, so this static field does not keep a destroyed fragment in memory.
     */
    private static WeakReference<MySightMapFragment> latestInstance;

    public MySightMapFragment() {
        super();
        latestInstance = new WeakReference<MySightMapFragment>(this);
    }

    protected void configure() {
        mapBridge = new RouteCoreGoogleMapBridge(mapView, map);
        if (!shouldTrackUser) mapBridge.waitingToFocusOnAll = false;

        // Source order for content: an activity that is a MapContentHandler wins, then options set
        // on this fragment, then options from an activity that is an RCMapOptionsProvider; with
        // none of these the bridge gets no content.
        if (getActivity() instanceof MapContentHandler) {
            mapBridge.setContentHandler((MapContentHandler) getActivity());
        } else {
            if (mapOptions != null) {
                mapBridge.setOptions(mapOptions);
            } else {
                //noinspection InstanceofIncompatibleInterface
                if (getActivity() instanceof RCMapOptionsProvider) {
                    RCMapOptions options = ((RCMapOptionsProvider) getActivity()).getMapOptions();
                    mapBridge.setOptions(options);
                }
            }
        }

        if (map != null && map.getUiSettings() != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);

            // The mode button is set up only here, after the UI settings check, because
            // setupModeButton itself changes map.getUiSettings().
            if (Registry.isB2B()) setupModeButton();
        }

        if (shouldTrackUser) {
            registerAsListener();
        }

        if (Registry.isB2B())
            mapBridge.setInitialState(new Runnable() {
                @Override public void run() {
                    setMode(isSinglePoint() ? MapMode.POINT : MapMode.ALL);
                }
            });

    }

    @Override
    @Nullable
    protected String getScreenName() {
        return mTitle;
    }

    /**
     * Builds the arguments bundle that onCreateView reads under the key "title".
     */
    public static Bundle screenNameBundle(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        return bundle;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Get the Title from the arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            mTitle = arguments.getString("title");
        } else {
            Log.i("No title!");
        }

        // Set this fragment as the last fragment instance.
        if (getLatestInstance() != this) {
            latestInstance = new WeakReference<MySightMapFragment>(this);
        }

        if (viewGroup == null) {
            // First load: inflates the view and sets everything up.

            viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_map_fragment, container, false);

            // The directions button appears only when a single point resolves at inflation time.
            setupDirectionsButton(getPointIfSingle());
            final ViewGroup mapViewParent = viewGroup;

            // Without Play services no map view is created and an installer dialog is shown
            // instead; servicesAvailable stays false, so later lifecycle calls skip the missing
            // mapView.
            servicesAvailable = GooglePlay.isAvailable(getActivity());
            if (servicesAvailable) {
                createAndAttachMapView(mapViewParent);

                // MapView needs its lifecycle forwarded, starting with onCreate and the saved
                // state.
                mapView.onCreate(savedInstanceState);
                map = mapView.getMap();

                if (map != null) {
                    if (getActivity() instanceof RouteDisplayInterface) {
                        shouldTrackUser = ((RouteDisplayInterface) getActivity()).shouldTrackUser();
                    }

                    // The inflated root is not yet attached to the container here, so the new map
                    // view usually reports not shown and configuration is deferred.
                    if (mapView.isShown()) {
                        configure();
                    } else {
                        // Configuration is deferred to onResume() or setUserVisibleHint().
                        configureWhenIsShow = true;
                    }
                } else {
                    Log.e(TAG, "map is null");
                }

                if (!shouldTrackUser && mapBridge != null) {
                    mapBridge.waitingToFocusOnAll = false;
                }
            } else {
                GooglePlay.displayGooglePlayInstallerDialog(getActivity());
            }

        } else {
            // A view that still has its old parent cannot be added to a new container, so it is
            // detached before being returned again.
            if (viewGroup.getParent() != null) {
                ((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
            }
        }

        return viewGroup;
    }

    protected void registerAsListener() {
        // With no route, location updates are started through the location manager instead; with a
        // route this fragment listens to positioning and is removed as a listener in onDestroy.
        if (((RouteDisplayInterface) getActivity()).getRoute() == null) {
            LocationManager.getManager().start();
        } else {
            positioning = RoutePositioning.getOrFail();
            positioning.addListener(this);
        }
    }

    private void setupModeButton() {
        modeButton = (ImageButton) viewGroup.findViewById(R.id.mode_button);

        Utils.setElevation(true, modeButton);
        ImageUtils.tint(modeButton, 0xFF444444);

        modeButton.setVisibility(View.VISIBLE);
        // The built-in location button is hidden because the mode button takes over following the
        // user.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setMode(currentMode.next(isSinglePoint()));
            }
        });
    }

    /**
     * Bridge actions run only when the bridge exists, but the icon and currentMode are updated
     * either way. POINT with no single point leaves the follow state unchanged, and ALL focuses on
     * the point and the user when a single point exists or shows all points otherwise.
     */
    private void setMode(MapMode newMode) {
        Log.d("MAPS", "Set map mode");

        if (mapBridge!=null) {
            switch (newMode) {
                case USER:
                    mapBridge.setFollowingUser(true);
                    break;
                case MANUAL:
                    mapBridge.setFollowingUser(false);
                    break;
                case POINT:
                    MapItem pointIfSingle = getPointIfSingle();
                    if (pointIfSingle!=null) {
                        mapBridge.setFollowingUser(false);
                        mapBridge.focusOnPoint(pointIfSingle);
                    } break;
                case ALL:
                    mapBridge.setFollowingUser(false);
                    pointIfSingle = getPointIfSingle();
                    if (pointIfSingle!=null) {
                        mapBridge.focusOnPointAndUser(pointIfSingle);
                    } else {
                        mapBridge.showAllPoints();
                    } break;
            }
        }

        setModeOnButton(newMode);

        currentMode = newMode;
    }


    /**
     * Requires modeButton, which exists only after setupModeButton. In ALL mode the icon depends
     * on whether a single point exists.
     */
    private void setModeOnButton(MapMode mode) {
        int res;
        switch (mode) {
            case USER:
                res = R.drawable.map_user;
                break;
            case MANUAL:
                res = R.drawable.map_manual;
                break;
            case POINT:
                res = R.drawable.aug_reality;
                break;
            case ALL:
                if (getPointIfSingle() != null) {
                    res = R.drawable.map_next;
                } else {
                    res = R.drawable.map_all;
                } break;
            default: throw new NotImplementedException("Unknown MapMode");
                }
        modeButton.setImageResource(res);
    }

    enum MapMode {
        MANUAL, USER, POINT, ALL;

        /**
         * Traced cycles: with a single point, MANUAL or USER go to POINT, POINT to ALL and ALL
         * back to POINT; with several points, MANUAL goes to ALL, ALL to USER and USER to ALL.
         * MANUAL is reached only by touching the map.
         */
        public MapMode next(boolean isSinglePoint) {
            switch (this) {
                case MANUAL:
                case USER:
                    return isSinglePoint ? POINT : ALL;
                case POINT:
                    return ALL;
                case ALL:
                    return isSinglePoint ? POINT : USER;
                default:
                    throw new NotImplementedException("Not all cases implemented on the switch.");
            }
        }
    }

    /**
     * Does nothing for a null point. A click first runs the options' optional
     * onDirectionsListener, then opens directions to the point's name and coordinates.
     */
    protected void setupDirectionsButton(@Nullable final MapItem point) {
        if (point != null) {
            Button directionsButton = (Button) viewGroup.findViewById(R.id.directions);
            BaseApp.theme().setColorsOnButtonOverWhite(directionsButton);
            //noinspection deprecation
            directionsButton.setText(Localization.tf("Label_wdaa_get_directions"));
            directionsButton.setVisibility(View.VISIBLE);

            Utils.setElevation(true, directionsButton);

            directionsButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (mapOptions != null && mapOptions.onDirectionsListener != null) {
                        mapOptions.onDirectionsListener.run();
                    }
                    UrlUtils.Coordinates.OpenDirections.stuff(getActivity(), point.getName(), point.getItemLatitude(), point.getItemLongitude());
                }
            });
        }
    }

    boolean isSinglePoint() {
        return getPointIfSingle() != null;
    }

    @SuppressWarnings("ConstantConditions") @Nullable
    protected MapItem getPointIfSingle() {
        MapItem point = null;
        List<? extends MapItem> points = null;

        if (getActivity() instanceof MapContentHandler) {
            MapContentHandler mapContent = (MapContentHandler) getActivity();

            point = mapContent.getPoint();
            points = mapContent.getPoints();
        } else if (mapOptions != null) {
            point = mapOptions.point;
            points = mapOptions.points;
        } else {
            return null;
        }

        // A single point with no point list is returned as is.
        if (point == null || !CollectionUtils.isEmpty(points)) {
            if (points != null && points.size() == 1 && (point == null || point.equals(points.get(0)))) {
                point = points.get(0);
            } else {
                point = null;
            }
        }

        return point;
    }

    private void createAndAttachMapView(ViewGroup mapViewParent) {
        final CFMapView nMapView = new CFMapView(getActivity(), new GoogleMapOptions());

        // Any touch outside MANUAL mode drops back to MANUAL, so the camera stops following the
        // user or a point once the user moves the map.
        nMapView.setOnMapTouchListener(new MapTouchListener() {
            @Override public void onMapTouched(MotionEvent ev) {
                if (currentMode != MapMode.MANUAL) {
                    setMode(MapMode.MANUAL);
                }
            }
        });

        mapView = nMapView;

        // Inserted at index 0 so it is drawn beneath the parent's other children, such as the
        // directions and mode buttons.
        mapViewParent.addView(mapView, 0);
        MapsInitializer.initialize(getActivity());
    }

    @Override public void onStart() {
        // A fragment being restarted becomes the latest instance again, even if another one was
        // created after it.
        if (getLatestInstance() != this) {
            latestInstance = new WeakReference<MySightMapFragment>(this);
        }
        super.onStart();
        if (mapBridge != null) mapBridge.onStart();
    }

    @Override public void onStop() {
        super.onStop();
        if (mapBridge != null) mapBridge.onStop();
    }

    @Override public void onPause() {
        super.onPause();
        if (servicesAvailable) mapView.onPause();
    }

    /**
     * Releases the map view, the bridge and the positioning listener registered in
     * registerAsListener.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (servicesAvailable) mapView.onDestroy();
        if (mapBridge != null) mapBridge.onDestroy();
        if (positioning != null) positioning.removeListener(this);
    }

    @Override public void onResume() {
        super.onResume();
        if (mapBridge != null) mapBridge.onResume();
        if (servicesAvailable) mapView.onResume();
        // Runs configuration deferred from onCreateView or setRCMapOptions, after the map view has
        // resumed.
        if (configureWhenIsShow) {
            configure();
            configureWhenIsShow = false;
        }
    }

    /**
     * Null is ignored. Otherwise the options are stored and either pushed to an existing bridge or
     * applied by a deferred configure().
     */
    public void setRCMapOptions(RCMapOptions options) {
        if (options == null) {
            Log.w(TAG, "options == null");
            return;
        }
        mapOptions = options;
        if (mapBridge != null) {
            mapBridge.setOptions(options);
        } else {
            this.configureWhenIsShow = true;
        }
    }

    /**
     * The positioning callbacks are left empty; registration happens only in registerAsListener.
     */
    @Override public void onLocationChanged(Location location) {
    }

    @Override public void onEnteringStop(RoutePoint routePoint) {
    }

    @Override public void onExitingStop(RoutePoint routePoint) {
    }

    @Override public void onEnteringPoint(Point point) {
    }

    @Override public void onExitingPoint(RoutePoint routePoint) {
    }

    @Override public void onSection(RoutePoint routePoint, RoutePoint routePoint1, double v) {
    }

    @SuppressWarnings("unused")
    public interface MapFragmentContainer {
        @Nullable MySightMapFragment getMapFragment();
    }

    /**
     * Returns null when no instance has been created yet or the referenced fragment has been
     * garbage collected.
     */
    @Nullable
    public static MySightMapFragment getLatestInstance() {
        return latestInstance != null ? latestInstance.get() : null;
    }

    /**
     * A pending configure() runs on any visibility change, visible or not. Otherwise, when the
     * fragment becomes visible and its options are marked dirty, they are pushed again through
     * setRCMapOptions.
     */
    @Override public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (configureWhenIsShow) {
            configure();
            configureWhenIsShow = false;
        } else {
            if (isVisibleToUser && mapOptions != null && mapOptions.isDirty()) {
                setRCMapOptions(mapOptions);
            }
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Has no effect until configure() has created the bridge.
     */
    public void updateMap(final List<? extends MapItem> points) {
        if (mapBridge!=null) mapBridge.updateMap(points);
    }

    /**
     * Requires mapView, which exists only when Play services were available in onCreateView.
     */
    public ViewGroup getViewToDisallowInterceptTouchEvent() {
        return mapView.getViewToDisallowInterceptTouchEvent();
    }

    public void setViewToDisallowInterceptTouchEvent(ViewGroup viewToDisallowInterceptTouchEvent) {
        mapView.setViewToDisallowInterceptTouchEvent(viewToDisallowInterceptTouchEvent);
    }
}
