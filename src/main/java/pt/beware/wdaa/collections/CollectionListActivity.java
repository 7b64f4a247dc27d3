/*
 * Shows the stored collection routes in a list and refreshes them after a server sync. onCreate
 * builds the nav bar and the loading view, then creates the adapter around an empty list. It then
 * runs getRoutes on a background thread. On the UI thread it either fills the adapter or, when
 * nothing is stored, shows the loading view. Only if that step succeeds does syncRoutes start: it
 * asks the route interactor to sync two app sections, reloads from storage with getRoutes, and
 * pushes the result through updateUI. Row taps come back from the adapter through onRouteClicked,
 * which opens the detail screen.
 */
package pt.beware.wdaa.collections;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Route;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.RouteInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;

/**
 * Registers itself as the adapter's RouteListHandler, so taps on a row's selector view arrive at
 * onRouteClicked.
 */
public class CollectionListActivity extends CFActivity implements BaseRouteListAdapter.RouteListHandler {
    public static final String TAG = "ROUTE_ACTIVITY";

    /**
     * Created in initList before any data arrives; updateUI does nothing while it is still null.
     */
    CollectionListAdapter adapter;
    public ListView list;
    public NavBar getNavBar() {
        return navBar;
    }

    private NavBar navBar;
    private Location currentLocation;
    private MenuHam menu;
    private View loadingContainer;

    // Data
    private List<pt.beware.RouteCore.Route> routes;
    private static String lat;
    private static String lon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b2c_route_list);


        // initView must run first because it assigns navBar, which the concierge setup below and
        // setTitle both use.
        initView();

        if (!pt.beware.wdaa.common.Registry.isB2B()) {
            Utils.initConciergeView(navBar.setConciergeView(), "COLLECTIONS");
        }

        // The list and adapter exist before the background load returns, so the continuations
        // below can update them.
        initList();

        // The first continuation runs on the UI thread because it touches views. The second is
        // chained with onSuccess, so a failed local load never starts a sync.
        getRoutes().onSuccess(new Continuation<List<Route>, Object>() {
            @Override
            public Object then(Task<List<Route>> task) throws Exception {
                routes = task.getResult();

                Log.d(TAG, "Got routes with size: " + routes.size());

                // With nothing stored, the loading view stays up until syncRoutes calls updateUI,
                // which happens on both sync success and sync failure.
                if (!routes.isEmpty()) {
                    updateUI();
                } else {
                    showLoading(true);
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                syncRoutes();
                return null;
            }
        });
    }

    /**
     * Keeps the nav bar title in step with the activity title; navBar must already be assigned,
     * which initView does before calling this.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }

    private void initView() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setDefaultColors();
        pt.beware.wdaa.Utils.setElevation(true, navBar);


        // A screen name from the launch extras is used when present; a null result falls back to
        // the configured routes label.
        String title = pt.beware.wdaa.Utils.getAppScreenName(getIntent().getExtras());
        if (title == null) {
            title = Configuration.getConfiguration().getRoutesLabel("Label_wdaa_routes");
        }
        setTitle(title);

        // B2B builds get a back button and a right spacer. Other builds get a menu button that
        // opens the drawer over the route list body.
        if (pt.beware.wdaa.common.Registry.isB2B()) {
            navBar.setDefaultBackButton();
            navBar.setSpaceOnRight();
        } else {
            navBar.setDefaultMenuButton();
            menu = (MenuHam) findViewById(R.id.menuham);
            navBar.setMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout view = (FrameLayout) findViewById(R.id.body_drawerRouteList);
                    menu.openLayout(view);
                }
            });
        }

        loadingContainer = findViewById(R.id.loadingContainer);
        TextView loadingText = (TextView) findViewById(R.id.message);
        loadingText.setText("Getting the best collection for you...");
        loadingText.setTextColor(Configuration.getMainColor());
    }

    private void showLoading(boolean show) {
        // Guarded so a layout without the loading container does not cause a null dereference.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void initList() {
        // Later loads reassign this field and hand the new list to the adapter through
        // setRoutesAndUpdate.
        routes = new ArrayList<>();

        adapter = new CollectionListAdapter(this, routes, this);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }


    /**
     * Runs off the UI thread. The task completes with the sorted regular routes minus those with
     * zero stops, so a route with 3 stops stays and one with 0 is dropped.
     */
    private Task<List<Route>> getRoutes() {
        Log.d(TAG, "Get routes from DB");
        return Task.callInBackground(new Callable<List<pt.beware.RouteCore.Route>>() {
            @Override
            public List<pt.beware.RouteCore.Route> call() throws Exception {
                List<pt.beware.RouteCore.Route> routes = pt.beware.RouteCore.RouteCoreHelper.getRegularRoutesSorted();

                // removing routes without steps
                Iterator<Route> iterator = routes.iterator();
                // Removing through the iterator lets the list change while it is being walked,
                // which avoids a ConcurrentModificationException.
                while (iterator.hasNext()) {
                    Route r = iterator.next();
                    if (r.getStopCount() == 0) {
                        iterator.remove();
                    }
                }
                return routes;
            }
        });
    }

    /**
     * Hides the loading view and pushes the current routes field to the adapter, whatever list
     * that field holds at the time.
     */
    private void updateUI() {
        if (adapter != null) {
            showLoading(false);
            Log.d(TAG, "Update the UI routes size: " + routes.size());
            adapter.setRoutesAndUpdate(routes);
        }
    }

    private void syncRoutes() {
        Log.d(TAG, "Sync routes");

        RouteInteractor routeInteractor = BaseApp.interactorsFactory.getRouteInteractor();

        // Both collection sections are requested in the same sync call.
        List<pt.beware.RouteCore.Route.AppSectionCode> appSectionCodes = new ArrayList<>();
        appSectionCodes.add(pt.beware.RouteCore.Route.AppSectionCode.COLLECTIONS);
        appSectionCodes.add(pt.beware.RouteCore.Route.AppSectionCode.COLLECTIONS_PLACES);

        // onSuccessTask reloads from storage only after a successful sync; a sync error skips the
        // reload and reaches continueWith as a faulted task.
        routeInteractor.syncRoutes(appSectionCodes, false)
                .onSuccessTask(new Continuation<Void, Task<List<pt.beware.RouteCore.Route>>>() {
                    @Override
                    public Task<List<pt.beware.RouteCore.Route>> then(Task<Void> task) throws Exception {
                        return getRoutes();
                    }
                })
                .continueWith(new Continuation<List<pt.beware.RouteCore.Route>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<pt.beware.RouteCore.Route>> task) throws Exception {

                        if (task.isFaulted() || task.isCancelled()) {
                            // Sync failed: show the routes already held and hide the loading view.
                            Log.d(TAG, "Sync routes failed: " + task.getError());
                            updateUI();
                            return null;
                        }

                        //Check updates from the server and update the UI again
                        routes = task.getResult();

                        // On success the reloaded list replaces the routes field before the
                        // adapter is refreshed.
                        Log.d(TAG, "Update the UI routes size: " + routes.size());
                        updateUI();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }


    /**
     * Screen analytics and the list statistic are recorded on every start, including a return from
     * the detail screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BaseApp.analyticsScreen("COLLECTIONS_SCREEN");

        StatisticConstants.Collections.list();
    }

    /**
     * Opens the detail screen for the tapped route first, then records the selection statistic.
     */
    @Override
    public void onRouteClicked(Route route) {
        Log.d(TAG, "Route clicked: " + route.getId());

        Intent intent = CollectionDetailActivity.getIntent(this, route);
        startActivity(intent);

        StatisticConstants.Collections.select(route);
    }
}
