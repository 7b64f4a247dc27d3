/*
 * Shows the stored nearby points as a list with a map alternative. onViewCreated finds the list,
 * adjusts its top padding and header, then loads NearByPoint.getAll() on a background thread. Back
 * on the UI thread, if the fragment still has an activity and a view, the adapter is set and a
 * hidden map container is added. In a GenericActivity a MapInjector is built for that container,
 * and showing the map hides the list.
 */
package pt.beware.wdaa.b2b.View;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.wdaa.R;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.places.PlacesAdapter;
import pt.beware.wdaa.screens.GenericActivity;

public class B2BNearbyListFragment extends BaseFragment {

    private ObservableListView listView;
    /**
     * Written by the background load and read on the UI thread after it completes; null until
     * then.
     */
    private List<NearByPoint> nearbyPoints;
    private FrameLayout mapWrapper;
    /**
     * Stays null until the points have loaded, and is only set when the host is a GenericActivity.
     */
    private MapInjector mapInjector;

    public static B2BNearbyListFragment newInstance(Bundle args) {
        B2BNearbyListFragment fragment = new B2BNearbyListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static B2BNearbyListFragment newInstance() {
        return new B2BNearbyListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nearby, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ObservableListView) view.findViewById(R.id.list);

        // When the parent supplies a header, the list's top padding is set to zero.
        if (parentHasHeader()) {
            ViewUtils.setPaddingTop(listView, 0);
        }
        addHeaderIfNeeded(listView, (ViewGroup) view.findViewById(R.id.root));

        Log.i(TAG, "Loading Nearby");
        getNearbyPoints();
    }

    private void getNearbyPoints() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                nearbyPoints = NearByPoint.getAll();
                return null;
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // Reached only if the load succeeded. The fragment may have been detached
                // meanwhile, and touching its views then would fail, so the update is skipped.
                if (getActivity() == null || getView() == null) {
                    return null;
                }
                initListView();
                setupMapStuff();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    public View getMapWrapper() {
        // Created once and reused, and requires the fragment's view to exist. It starts GONE,
        // fills the root, and carries R.id.mapContainer so MapInjector can find it by that id.
        if (mapWrapper == null) {
            ViewGroup parent = (ViewGroup) getView().findViewById(R.id.root);
            mapWrapper = new FrameLayout(getActivity());
            mapWrapper.setId(R.id.mapContainer);
            mapWrapper.setVisibility(View.GONE);
            parent.addView(mapWrapper, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        return mapWrapper;
    }

    private void initListView() {
        listView.setAdapter(new PlacesAdapter(getActivity(), nearbyPoints));
    }

    private void setupMapStuff() {
        // Called for its side effect, so the container with R.id.mapContainer is in the layout
        // before MapInjector is given that id.
        getMapWrapper();

        if (getActivity() instanceof GenericActivity) {

            mapInjector = new MapInjector(this,  nearbyPoints, R.id.mapContainer) {
                @Override
                public void showMap(boolean show) {
                    super.showMap(show);
                    // List and map are shown alternately: showing the map hides the list, and
                    // hiding the map restores it.
                    listView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            };

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the load finishes, or in a host that is not a GenericActivity,
        // are not forwarded.
        if (mapInjector != null) {
            mapInjector.onUserVisible(isVisibleToUser);
        }
    }
}
