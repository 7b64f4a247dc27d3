/*
 * Loads the local-expert routes from RouteCoreHelper on a Bolts background thread and shows them
 * in a ListView through a CollectionListAdapter. The adapter starts with an empty list so the
 * screen can draw at once while the loading view shows. The result is then applied on the UI
 * thread. The nav bar gets a back button in B2B mode and a hamburger menu otherwise. Tapping a
 * route opens CollectionDetailActivity for it.
 */
package pt.beware.wdaa.localExpert;

import android.content.Intent;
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
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.collections.BaseRouteListAdapter;
import pt.beware.wdaa.collections.CollectionDetailActivity;
import pt.beware.wdaa.collections.CollectionListAdapter;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;

public class LocalExpertActivity extends CFActivity implements BaseRouteListAdapter.RouteListHandler {

    public static final String TAG = "ROUTE_ACTIVITY";
    CollectionListAdapter adapter;
    public ListView list;

    private NavBar navBar;
    private List<Route> routes;
    private View loadingContainer;
    private MenuHam menu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_expert);

        // initView must run first: it assigns `navBar`, which the concierge setup and the
        // overridden setTitle both use.
        initView();
        Utils.initConciergeView(navBar.setConciergeView(), "LOCAL_EXPERT");
        initList();

        // The query starts only after the empty adapter is attached, so the list exists before any
        // result arrives.
        Task<List<Route>> routesTask = getRoutes();

        routesTask
                .onSuccess(new Continuation<List<Route>, Object>() {
                    @Override
                    public Object then(Task<List<Route>> task) throws Exception {
                        routes = task.getResult();

                        // With no routes the list stays empty and the loading view is
                        // hidden.
                        if (!routes.isEmpty())  updateUI();
                        else showLoading(false);

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR)

                .onSuccess(new Continuation<Object, Object>() {
                    @Override
                    public Object then(Task<Object> task) throws Exception {
                        return null;
                    }
                });

        StatisticConstants.LocalExpert.list();
        BaseApp.analyticsScreen("LOCAL_EXPERT_SCREEN");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Also writes the title into the nav bar, so it only works once `navBar` has been assigned.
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
        // defaultString uses "INSIDER TIPS" only when the screen name is null; an empty name is
        // kept as it is.
        setTitle(StringUtils.defaultString(pt.beware.wdaa.Utils.getAppScreenName(getIntent().getExtras()), "INSIDER TIPS"));

        if (Registry.isB2B()) {
            navBar.setDefaultBackButton();
        } else {

            navBar.setDefaultMenuButton();
            menu = (MenuHam) findViewById(R.id.menuham);
            // The menu opens over the drawer frame `body_drawerRouteList` from this layout.
            navBar.setMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FrameLayout frame = (FrameLayout) findViewById(R.id.body_drawerRouteList);
                    menu.openLayout(frame);

                }
            });
        }

        loadingContainer = findViewById(R.id.loadingContainer);
        TextView loadingText = (TextView)findViewById(R.id.message);
        loadingText.setText("Getting insider tips...");
        loadingText.setTextColor(Configuration.getMainColor());
    }

    /**
     * Null-guarded in case the layout has no loading container.
     */
    private void showLoading(boolean show) {
        if (loadingContainer != null)
            loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void initList() {
        // Starts with an empty list so the adapter never holds null before the background result
        // replaces it.
        routes = new ArrayList<Route>();
        adapter = new CollectionListAdapter(this, routes, this);

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private Task<List<Route>> getRoutes() {
        Log.d(TAG, "Get routes from DB");
        // The query runs on Bolts' background executor, keeping database access off the UI thread.
        return Task.callInBackground(new Callable<List<Route>>() {
            @Override
            public List<Route> call() throws Exception {
                return RouteCoreHelper.getLocalExpertRoutes();
            }
        });
    }

    /**
     * Hides the loading view, then passes the loaded list to the adapter so it redraws.
     */
    private void updateUI() {
        if (adapter != null) {
            showLoading(false);
            Log.d(TAG, "Update the UI routes size: " + routes.size());
            adapter.setRoutesAndUpdate(routes);
        }
    }

    /**
     * Called by the adapter through RouteListHandler when a row's route is tapped.
     */
    @Override
    public void onRouteClicked(Route route) {
        Intent intent = CollectionDetailActivity.getIntent(this, route);
        startActivity(intent);
    }
}
