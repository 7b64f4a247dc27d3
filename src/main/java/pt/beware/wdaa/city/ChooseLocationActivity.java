/*
 * Shows the available locations in a grid and, when one is tapped, records it as the chosen
 * location and opens the entity list. onCreate sets a sync-completion callback, registers with the
 * event bus and inflates the layout. It then loads every LocationsB2C on a background thread and
 * passes the result to LocationsCustomAdapter on the UI thread. When a sync completes with a
 * configuration present, refreshWithConfiguration picks the best language setup.
 */
package pt.beware.wdaa.city;

import android.os.Bundle;
import android.widget.GridView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.UI.SyncUI;
import pt.beware.common.Localization;
import pt.beware.common.LocalizationEntry;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SetupHelpers;
import pt.beware.wdaa.chooseEntity.EntitiesListActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.tripType.ChooseTripTypeActivity;

public class ChooseLocationActivity extends CFActivity {

    /**
     * Written by the background loader and read on the UI thread by initLocations; null until that
     * load finishes. The adapter keeps and sorts this same list.
     */
    private List<LocationsB2C> allLocations;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Localization.getLanguageCode();

        // Set up before the layout and the load so that a sync finishing later still applies the
        // language setup; it does nothing while no configuration exists.
        SyncUI.syncDelegateForActivity(this).setOnCompletion(new Runnable() {
            @Override
            public void run() {
                if (Configuration.getConfiguration() != null) {
                    refreshWithConfiguration();
                }
            }
        });

        EventBus.getDefault().register(this, Configuration.class, LocalizationEntry.class);

        setContentView(R.layout.choosedestination);

        // The continuation runs on the UI thread because it touches views. Because it is attached
        // with onSuccess, it is skipped entirely if getAll throws.
        Task.<List<LocationsB2C>>callInBackground(new Callable<List<LocationsB2C>>() {
            @Override
            public List<LocationsB2C> call() throws Exception {
                allLocations = LocationsB2C.getAll();
                return allLocations;
            }
        })
            .onSuccess(new Continuation<List<LocationsB2C>, Void>() {
                @Override
                public Void then(Task<List<LocationsB2C>> task) throws Exception {
                    // A null or empty result leaves the grid with no adapter at all.
                    if (allLocations == null || allLocations.isEmpty()) return null;
                    initLocations();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        BaseApp.analyticsScreen("DESTINATIONS_SCREEN");

    }

    private void initLocations() {
        final GridView gridLocations = (GridView) findViewById(R.id.gridLocations);
        LocationsCustomAdapter adapter = new LocationsCustomAdapter(ChooseLocationActivity.this, R.layout.location_grid_item, allLocations);
        gridLocations.setAdapter(adapter);
        adapter.setOnLocationClickListener(new LocationsCustomAdapter.OnLocationClick() {
            @Override
            public void onLocationClicked(LocationsB2C location) {
                // The choice is recorded in the registry, the trip-type background and statistics
                // before the next screen starts.
                Registry.get().setLocationId(location.getLocationId());
                ChooseTripTypeActivity.setDefaultBackgroundImage(location.imageURL());
                StatisticConstants.TripConfig.selectCity(location);
                OpenNewActivity.start(ChooseLocationActivity.this, EntitiesListActivity.class);
            }
        });
    }

    /**
     * Refreshes activity. Called when the sync completes with a configuration available.
     */
    private void refreshWithConfiguration() {
        // The sync callback can arrive after the user has left, so a closing activity does no
        // work.
        if (isFinishing()) return;

        try {
            // Exceptions from the language setup are logged instead of escaping the callback.
            Configuration entity = Configuration.getConfiguration();

            if (entity == null) {
                Log.w(TAG, "Entity is NULL!");
                return;
            } else {
                SetupHelpers.chooseBestLanguageConfig();

            }


        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

}
