/*
 * Adds a map toggle button to the host activity's nav bar on behalf of a fragment showing nearby
 * points, and lazily creates a map inside a container view of that fragment. The owning fragment
 * constructs it and forwards visibility changes through onUserVisible. setupMapStuff builds and
 * installs the open/close button once, then shows it on every call. Button taps flip the button's
 * selected state and call showMap, which toggles the container and creates the map fragment on
 * first use. Tapping a route point on the map opens that point's place detail screen.
 */
package pt.beware.wdaa.b2b.View;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MSDrawable;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.screens.GenericActivity;

class MapInjector {

    private StateListDrawable outerRightButtonDrawable;
    private Fragment fragment;
    private ViewGroup mapWrapper;
    private GenericActivity genericActivity;
    private List<NearByPoint> points;
    private MySightMapFragment mapFragment;
    private int mapContainerId;

    /**
     * The fragment must already be attached to a GenericActivity here. Setup runs immediately only
     * when the fragment is currently visible to the user; otherwise it waits for
     * onUserVisible(true).
     */
    public MapInjector(Fragment f, List<NearByPoint> points, int mapContainerRid) {
        fragment = f;
        this.points = points;
        mapContainerId = mapContainerRid;
        genericActivity = (GenericActivity) fragment.getActivity();
        if (f.getUserVisibleHint()) setupMapStuff();
    }

    public void onUserVisible(boolean isVisibleToUser) {
        // On later visible calls setup only re-shows the existing button, because the drawable is
        // already built.
        if (isVisibleToUser) {
            setupMapStuff();
        } else {
            genericActivity.getNavBar().setSpaceOnRight();
        }
    }

    public void setupMapStuff() {
        // Without a view or points nothing is done, and the next onUserVisible(true) retries.
        if (fragment.getView() == null || points == null) return;

        // A null drawable marks the first run, so the button's icons, drawable and click listener
        // are created only once.
        if (outerRightButtonDrawable == null) {
            // First time
            final BitmapDrawable open = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);
            final BitmapDrawable close = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);

            ImageUtils.tint(open, BaseApp.theme().getNavBarTextColor());
            ImageUtils.tint(close, BaseApp.theme().getNavBarTextColor());
            // Unselected shows the open icon and selected shows the close icon, so the button's
            // selected state doubles as the map-open flag.
            outerRightButtonDrawable = new MSDrawable().normal(open).selected(close).build();
            genericActivity.getNavBar().setOuterRightButtonDrawable(outerRightButtonDrawable);

            final View.OnClickListener outerRightButtonClickListener = new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    if (v.isSelected()) {
                        v.setSelected(false);
                        showMap(false);
                    } else {
                        v.setSelected(true);
                        showMap(true);
                    }
                }
            };

            final NavBar navBar = genericActivity.getNavBar();
            navBar.setOuterRightButtonDrawable(outerRightButtonDrawable);
            navBar.setOuterRightButtonClickListener(outerRightButtonClickListener);
            View rightButton = navBar.showOuterRightButton();
            // The button starts unselected, so the first tap shows the map.
            rightButton.setSelected(false);
        }

        showMapButton();
    }

    public void showMapButton() {
        genericActivity.getNavBar().showOuterRightButton();
    }

    /**
     * getMapFragment is called on every toggle, but it only builds the map the first time.
     */
    public void showMap(boolean visible) {
        getMapWrapper().setVisibility(visible ? View.VISIBLE : View.GONE);
        getMapFragment();
    }

    public View getMapWrapper() {
        // The container is looked up once and cached; the fragment's view must exist at that
        // point.
        if (mapWrapper == null) mapWrapper = (ViewGroup) fragment.getView().findViewById(mapContainerId);
        return mapWrapper;
    }

    private MySightMapFragment getMapFragment() {
        // The cached instance makes sure the add transaction is committed only once.
        if (mapFragment != null) return mapFragment;

        final BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoints(points);
        mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.RCMapListener() {
            @Override public void markerClicked(Marker marker) {}

            @Override public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem p) {
                Router.getPlaceDetailIntent(genericActivity).point((Point) p).start();
            }
        });
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);
        getMapWrapper();
        // The transaction is asynchronous. The map is added to the map container under the tag
        // "MAP".
        genericActivity.getSupportFragmentManager().beginTransaction()
                .add(mapContainerId, mapFragment, "MAP")
                .commit();
        // The fragment is returned before the asynchronous transaction has attached it.
        return mapFragment;
    }

}
