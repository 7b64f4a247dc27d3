/*
 * Shows a list of places for one experience type and lets the nav bar's outer right button show or
 * hide a map of the same places. The list is a PlacesListFragment that also serves as the
 * PointsProvider, so the map always draws whatever points that fragment currently holds.
 * `isMapOpen` is the shared state between the click listener, the map setup and teardown methods,
 * and the button icon. Tapping a place on the map opens PlaceDetailActivity with that place's id.
 */
package pt.beware.wdaa.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.old_stuff.PlacesListFragment;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.services.Configuration;

public class MoreExperiencesActivity extends FragmentActivity {

    public static final String TAG = "MoreExperiencesActivity";
    /**
     * The list fragment, cast to this interface; it is set in onCreate before the map button can
     * be tapped.
     */
    private PointsProvider provider;

    public interface PointsProvider {
        public List<Point> getPoints();
    }

    private View mapContainer;
    MySightMapFragment mapFragment;
    private NavBar navBar;
    private Drawable openMap;
    private Drawable closeMap;
    private boolean isMapOpen;
    private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;

    /**
     * Flips the map state and then refreshes the icon from the new `isMapOpen`. With no points the
     * map stays closed, so the icon stays on the "open" drawable.
     */
    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else if (!provider.getPoints().isEmpty()) {
                // Options are rebuilt on each open, so the map shows the provider's current points
                // rather than those from an earlier open.
                mapOptions =
                        new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                                .displayPoints(provider.getPoints());
                mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.RCMapListener() {
                    @Override
                    public void markerClicked(Marker marker) {
                    }

                    @Override
                    public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem point) {
                        Intent i = new Intent(MoreExperiencesActivity.this, PlaceDetailActivity.class);
                        // The detail screen receives only the tapped item's id, under the "point"
                        // extra.
                        i.putExtra("point", point.getId());
                        startActivity(i);
                    }
                });
                setupMap();
                isMapOpen = true;
            }
            toggleButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_experiences);

        mapContainer = findViewById(R.id.mapContainer);

        // Both icons are loaded before initNavbar, because initNavbar sets `openMap` as the
        // button's starting drawable.
        closeMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);
        openMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);

        initNavbar();

        // On a fresh start the list fragment is added. After recreation the fragment manager has
        // already restored it, so it is looked up by the same class-name tag that setupFragment
        // uses.
        if (savedInstanceState == null) {
            setupFragment();
        } else {
            provider = (PointsProvider) getSupportFragmentManager()
                    .findFragmentByTag(PlacesListFragment.class.getName());
        }
    }

    private void initNavbar() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noInnerRightButton();
        navBar.setBackButtonDrawable(ImageUtils.tint(getResources(), R.drawable.back2x, Configuration.getSubtitleColor()));
        navBar.setOuterRightButtonClickListener(mapButtonClickListener);
        navBar.setOuterRightButtonDrawable(openMap);
        navBar.noExitButton();
        navBar.noMenuButton();
        navBar.noCenterBtNav();
        navBar.noSearchNav();
        navBar.noFilterNav();
        navBar.noLeftDownButton();
        navBar.setBackgroundColor(Configuration.getMainColor());
        navBar.setTitle(getIntent().getStringExtra("experience_name"));
        navBar.setTextColor(Configuration.getSubtitleColor());
        navBar.getTitleView().setGravity(Gravity.CENTER);
    }

    private void setupFragment () {
        // Falls back to 0 when the launching intent has no "experience_type".
        int type = getIntent().getIntExtra("experience_type", 0);
        Bundle b = new Bundle();
        b.putInt("experience_type", type);
        Fragment f = new PlacesListFragment();
        f.setArguments(b);
        // The cast throws ClassCastException if the fragment does not implement PointsProvider.
        provider = (PointsProvider)f;
        getSupportFragmentManager().beginTransaction()
                .add(
                        R.id.container,
                        f,
                        PlacesListFragment.class.getName()).commit();
    }

    /**
     * Needs `mapOptions` to be set first. `replace` swaps out any fragment already in the map
     * container.
     */
    private void setupMap() {
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);
        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    /**
     * Removes the fragment created by the last setupMap call, so it only works after the map has
     * been opened.
     */
    private void closeMap() {
        Log.d(TAG, "Remove map");
        mapContainer.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    /**
     * Example: once the map opens, `isMapOpen` is true and the button shows the "close" icon.
     */
    private void toggleButton() {
        navBar.setOuterRightButtonDrawable(isMapOpen ? closeMap : openMap);
    }
}
