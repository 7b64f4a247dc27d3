/*
 * Shows the user's favorite places as a grid, with an animated empty-state prompt when there are
 * none and a navbar button that opens or closes a map of the same points. onCreate finds the
 * views, sets up the navbar and the empty-state texts, and loads the map icons. Each onResume
 * reloads the favorites on a background thread, then on the UI thread either fills the grid and
 * reveals the map button, or fades in the empty view. favoritePoints is shared by the background
 * load, the grid and the map button handler. isMapOpen records whether the map fragment is
 * attached, and toggleButton picks the navbar icon from it.
 */
package pt.beware.wdaa.favorites;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.places.PlacesActivity;
import pt.beware.wdaa.services.Configuration;

public class FavoritesActivity extends FragmentActivity {

    private static final String TAG = CodeUtils.getTag(FavoritesActivity.class);
    private Button letsGoBtn;
    private TextView message1;
    private TextView message2;
    private View mapContainer;
    private GridView gridFavorites;
    private View emptyView;

    protected NavBar navBarLocations;

    /**
     * Icons for the outer right navbar button: toggleButton shows closeMap while the map is open
     * and openMap otherwise.
     */
    private Drawable openMap;
    private Drawable closeMap;

    /**
     * False until the map button opens the map; cleared again when the map is closed.
     */
    private boolean isMapOpen;
    /**
     * Null until the first background load in onResume completes; written on a worker thread and
     * read in the UI-thread continuation and the map button handler.
     */
    List<Point> favoritePoints;
    MySightMapFragment mapFragment;
    private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;

    /**
     * Resolves every img tag in the empty-state HTML to the same heart icon, whatever its source,
     * tinted grey and given a 30dp square size through setBounds.
     */
    private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;

            drawable = getResources().getDrawable(R.drawable.heart3x);

            if (drawable == null) {
                return null;
            } else {
                // SRC_ATOP keeps the icon's shape from its own alpha and paints it in the grey.
                drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#A59E9A"), PorterDuff.Mode.SRC_ATOP));
                int w = ImageUtils.dp2px(30);
                drawable.setBounds(0, 0, w, w);
            }
            return drawable;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);

        navBarLocations = (NavBar) findViewById(R.id.navbarFAV);

        navBarLocations.setBackgroundColor(Configuration.getMainColor());

        // emptyView must be found before initEmptyView runs, because that method looks up its
        // children.
        emptyView = findViewById(R.id.emptyContainer);
        mapContainer = findViewById(R.id.mapContainer);

        // The icons are fetched before initNavBar, which installs openMap as the button's first
        // drawable.
        closeMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);
        openMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);

        initNavBar();
        initEmptyView();

        gridFavorites = (GridView) findViewById(R.id.gridFavorites);

        StatisticConstants.Favorites.list();

        BaseApp.analyticsScreen("FAVORITES_SCREEN");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume rebuilds the grid from the current favorites each time the
        // screen returns to the foreground.
        getFavorites();
    }

    private void getFavorites() {

        // The favorites are loaded off the UI thread. The continuation runs only if that call did
        // not throw, and it runs on the UI thread because it touches views; on failure the screen
        // keeps its previous state.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                favoritePoints = Utils.getFavoritePoints();
                return null;
            }
        }).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if(!favoritePoints.isEmpty()){
                    emptyView.setVisibility(View.GONE);
                    // The map button was hidden in initNavBar and only appears once a load finds
                    // at least one favorite.
                    navBarLocations.getOuterRightButton().setVisibility(View.VISIBLE);
                    populateGrid(favoritePoints);
                }else{
                    emptyView.setVisibility(View.INVISIBLE);
                    showEmptyView();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);



    }

    /**
     * Sets up the empty-state texts; the second message is built from HTML whose img tag imgGetter
     * turns into the heart icon, and the button opens PlacesActivity.
     */
    @SuppressLint("SetTextI18n")
    private void initEmptyView() {

        message1 = (TextView) emptyView.findViewById(R.id.message);
        message2 = (TextView) emptyView.findViewById(R.id.message2);
        letsGoBtn = (Button) emptyView.findViewById(R.id.letsGoBtn);

        message1.setTextColor(Configuration.getMainColor());
        message1.setText("Its time to select your\n remarkable places!");

        // The src value is ignored by imgGetter; any img tag here becomes the heart.
        String html = "<html><body>Press <img src=\"heart_fav.png\"/> to save<br/>your favorite places</body></html>";

        message2.setText(Html.fromHtml(html, imgGetter, null));

        letsGoBtn.setTextColor(Configuration.getMainColor());
        letsGoBtn.setText("Let's go!");

        letsGoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FavoritesActivity.this, PlacesActivity.class));
            }
        });
    }

    /**
     * Hides every navbar control except the back button and the outer right button, which becomes
     * the map toggle and starts invisible until favorites are found.
     */
    private void initNavBar() {
        navBarLocations.noInnerRightButton();
        navBarLocations.setBackButtonDrawable(ImageUtils.tint(getResources(), R.drawable.back2x, Configuration.getSubtitleColor()));
        navBarLocations.noExitButton();
        navBarLocations.noMenuButton();
        navBarLocations.noCenterBtNav();
        navBarLocations.noSearchNav();
        navBarLocations.noFilterNav();
        navBarLocations.noLeftDownButton();

        navBarLocations.setBackgroundColor(Configuration.getMainColor());
        navBarLocations.setTitle("MY PLACES");
        navBarLocations.setTextColor(Configuration.getSubtitleColor());
        navBarLocations.getTitleView().setGravity(Gravity.CENTER);
        navBarLocations.setOuterRightButtonClickListener(mapButtonClickListener);
        navBarLocations.setOuterRightButtonDrawable(openMap);

        navBarLocations.getOuterRightButton().setVisibility(View.INVISIBLE);

    }


    /**
     * The grid is hidden, and the three views are set to alpha 0 before the container is shown, so
     * they fade in rather than flash. With the 220 ms stagger they start at 0, 220 and 440 ms, and
     * the button is fully visible at 1440 ms.
     */
    private void showEmptyView() {
        Log.d(TAG, "Show empty view");
        gridFavorites.setVisibility(View.GONE);
        message1.setAlpha(0);
        message2.setAlpha(0);
        letsGoBtn.setAlpha(0);
        emptyView.setVisibility(View.VISIBLE);

        View[] views = {message1, message2, letsGoBtn};

        for (int i = 0; i < views.length; i++) {
            views[i].animate().alpha(1).setDuration(1000) // fade in over 1s
                    .setStartDelay(i * 220);  // staggered 220 ms apart
        }
    }


    /**
     * A new adapter is built on each call. With an empty list nothing changes and the grid keeps
     * its previous state. Clicking a cell records a statistic and opens the place detail through
     * Router.
     */
    private void populateGrid(List<Point> favoritePoints) {
        if (favoritePoints.size() > 0) {
            final FavoritesCustomAdapter<Point> adapter = new FavoritesCustomAdapter<>(this, favoritePoints);
            gridFavorites.setAdapter(adapter);
            gridFavorites.setVisibility(View.VISIBLE);
            adapter.setClickListener(new FavoritesCustomAdapter.OnPlaceClickListener<Point>() {
                @Override
                public void onPlaceClick(Point p) {
                    StatisticConstants.Favorites.open(p);

                    Router.getPlaceDetailIntent(FavoritesActivity.this).point(p).start();
                }
            });
        }
    }


    /**
     * Toggles the map and records a statistic on every press. Opening does nothing when there are
     * no favorites: isMapOpen stays false, and toggleButton still resets the icon to openMap.
     */
    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "Change fragment to map with events: " + favoritePoints);
            StatisticConstants.Favorites.mapList();
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {
                if (!favoritePoints.isEmpty()){
                    // The map shows all favorites. Marker clicks are ignored, and a route point
                    // click opens PlaceDetailActivity with the point's id under the "point" extra.
                    mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoints(favoritePoints);

                    mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.RCMapListener() {
                        @Override
                        public void markerClicked(Marker marker) {
                        }

                        @Override
                        public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem p) {
                            Intent i = new Intent(FavoritesActivity.this, PlaceDetailActivity.class);
                            i.putExtra("point", p.getId());
                            startActivity(i);

                        }
                    });

                    // setupMap reads mapOptions, so the options must be built before this call.
                    setupMap();
                    isMapOpen = true;
                }
            }

            toggleButton();
        }
    };


    /**
     * A fresh fragment is created on each open and replaces whatever is in the container.
     */
    private void setupMap() {
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);

        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    /**
     * Removes the fragment created by the last setupMap; it is only reached while isMapOpen is
     * true, so mapFragment is set.
     */
    private void closeMap() {
        Log.d(TAG, "Remove map");
        mapContainer.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }


    /**
     * Reads isMapOpen, so it is called after the click handler has updated the flag.
     */
    private void toggleButton(){

        navBarLocations.setOuterRightButtonDrawable(isMapOpen ? closeMap : openMap);
    }

}
