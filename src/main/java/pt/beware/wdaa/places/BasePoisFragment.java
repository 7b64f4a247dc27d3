/*
 * Base fragment that loads points off the main thread and shows them in a collection view. A
 * centred "No places available" message is overlaid when the list is empty. Subclasses provide the
 * collection view, the adapter, how the adapter is attached and where points come from. setup,
 * setMapOptions and updateMapOptionsWithNewItems are empty hooks. The first load creates the
 * adapter; later loads clear it and either pass the points to the OnPointsUpdated listener or add
 * them sorted. Categories from the last load can then be pushed into the activity's filter view.
 */
package pt.beware.wdaa.places;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.old_stuff.Fragment;
import pt.beware.wdaa.old_utils.FilterView;
import pt.beware.wdaa.services.Configuration;

public abstract class BasePoisFragment extends Fragment {

    @Deprecated
    public interface MapOptionsUpdater {
        public void updateMapOptions();
    }

    public interface PointProvider {
        ArrayList<Point> getPoints();
    }

    public interface OnPointsUpdated {
        public void onUpdated(BasePoiAdapter<Point, ? extends View> adapter, List<Point> points);
    }

    /**
     * Null until the first setupAdapter call.
     */
    private BasePoiAdapter<Point, ? extends View> adapter;
    private TextView warning;

    /**
     * Null until points are loaded. setCategoriesOnFilter does nothing while it is null.
     */
    private Collection<FilterView.Category> categories;
    /**
     * When set, this listener replaces the default addSorted on reloads and must fill the cleared
     * adapter itself.
     */
    private OnPointsUpdated listener;
    protected String noPointsCode = "Label_wdaa_no_favorites";

    public BasePoisFragment() {

    }

    public void setListener(OnPointsUpdated listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        //noinspection ResourceType
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        // The collection view is added first, so the warning is drawn on top of it.
        View view = setupItemCollection();
        // onPostExecute is posted to the main thread and so runs after onCreateView returns. By
        // then the warning below exists.
        setupAdapterAsync();
        // -1 is MATCH_PARENT for both width and height.
        frameLayout.addView(view, -1, -1);

        warning = new TextView(getActivity());
        warning.setText("No places available");
        warning.setTextColor(Configuration.getMainColor());
        warning.setGravity(Gravity.CENTER);
        warning.setTextSize(20);
        warning.setAllCaps(true);
        warning.setVisibility(View.GONE);
        frameLayout.addView(warning, -1, -1);

        setup(frameLayout);

        return frameLayout;
    }

    protected void setup(FrameLayout layout) {}

    abstract protected AdapterView setupItemCollection();

    abstract protected void setAdapterOnCollectionView(BasePoiAdapter<Point, ? extends View> adapter);

    abstract protected ArrayList<Point> getPoints();

    protected void setupAdapterAsync() {
        Log.d("PLACES", "Setup adapter async");
        new AsyncTask<Void, Void, ArrayList<Point>>() {
            @Override
            protected ArrayList<Point> doInBackground(Void... voids) {
                // This runs on a background thread, so getPoints implementations must not touch
                // views.
                return getPoints();
            }

            @Override
            protected void onPostExecute(ArrayList<Point> points) {
                Activity activity = getActivity();
                // If activity is null, fragment was closed before this method finished executing.
                if (activity != null) {
                    Log.d("PLACES", "OnPostExecute setup adapter");
                    // This runs on the main thread, where setupAdapter can safely change views.
                    setupAdapter(points, activity);
                    setMapOptions();
                }

            }
        }.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected abstract BasePoiAdapter<Point, ? extends View> createAdapter(Context activity, ArrayList<Point> points);

    protected BasePoiAdapter<Point, ? extends View> getAdapter() {
        return adapter;
    }

    protected void setupAdapter(@Nullable ArrayList<Point> points, Context context) {
        if (points == null) {
            // A null list is reloaded synchronously on the calling thread.
            points = getPoints();
        }

        warning.setVisibility(points.isEmpty() ? View.VISIBLE : View.GONE);


        if (adapter == null) {

            adapter = createAdapter(context, points);
            setAdapterOnCollectionView(adapter);

        } else {
            Log.d("PLACES", "Adapter already created add points");
            // The stored location is refreshed so that addSorted stamps the new points against it.
            // The clear happens with notifications off.
            adapter.updateLocation();
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.setNotifyOnChange(true);
            if (listener != null) {
                listener.onUpdated(adapter, points);
            } else {
                adapter.addSorted(points);
            }
        }

        updateMapOptionsWithNewItems(points);

        // Categories are recomputed from each load, replacing the previous set.
        categories = FilterView.getCategoriesFromPointList(points);

    }

    protected void updateMapOptionsWithNewItems(List<Point> points) {

    }

    protected void setCategoriesOnFilter(@Nullable FilterView.HasFilter activity) {
        if (categories != null) {
            // An activity that does not implement HasFilter makes this cast throw
            // ClassCastException.
            if (activity == null) activity = (FilterView.HasFilter) getActivity();
            // Fails with an AssertionFailedError if the adapter has not been created yet.
            Assert.assertNotNull(adapter);
            FilterView fv = activity.getFilter();
            if (fv != null) fv.setCategories(categories, adapter);
        }
    }

    protected void setMapOptions() {

    }

    interface FilteredPointsReceiver {
        void filterToPoints(ArrayList<Point> points);
    }
}
