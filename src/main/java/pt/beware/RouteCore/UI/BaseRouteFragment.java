/*
 * onCreateView takes the route from the host activity, which must implement RouteDisplayInterface.
 * It then builds one stop view per stop and sets each up only once all of them exist. onStart
 * subscribes the fragment to the current RoutePositioning when the host tracks the user, and
 * onStop unsubscribes it. Of the positioning callbacks, only entering a stop and section progress
 * move the marker; the others do nothing.
 */
package pt.beware.RouteCore.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.R;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

/**
 * Draws the stops of the host's route as a vertical diagram (one view from makeDiagramStop per
 * stop, getViewHeight() tall) inside the R.id.scrollview of the layout layout_id. While the host
 * tracks the user, a marker (getLocationBitmap) shows where the user is along the diagram.
 */
public abstract class BaseRouteFragment extends Fragment implements RoutePositioningListener {

    /** Set by the subclass. */
    protected static int layout_id;

    /**
     * Captured through the fragment by every stop's click listener.
     */
    private Route route;
    /**
     * Parallel to stops: row i shows stops.get(i), which showLocationAt relies on to turn a stop
     * into a row.
     */
    private final List<BaseDiagramStop> stopViews = new ArrayList<>();
    private final List<RoutePoint> stops = new ArrayList<>();
    private ImageView locationView;
    /**
     * Non-null only between onStart and onStop, and only while the host tracks the user.
     */
    @Nullable private RoutePositioning positioning;

    /**
     * Used both as the ball's x and as its y offset within a row when placing the marker.
     */
    protected abstract int getLeftMargin();

    protected abstract int getViewHeight();

    protected abstract BaseDiagramStop makeDiagramStop(Context context, @Nullable BaseDiagramStop previous);

    public abstract Bitmap getLocationBitmap();

    public abstract void onClick(Route route, RoutePoint routePoint);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(layout_id, container, false);
        ViewGroup scrollView = (ViewGroup) root.findViewById(R.id.scrollview);
        // The cast throws ClassCastException if the host activity does not implement
        // RouteDisplayInterface.
        route = ((RouteDisplayInterface) getActivity()).getRoute();

        // The frame lets the marker lie over the column of stops.
        FrameLayout frame = new FrameLayout(getActivity());
        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        frame.addView(column);

        // Cleared so that a recreated view does not keep the rows of an earlier one.
        stopViews.clear();
        stops.clear();
        SparseArray<RoutePoint> allStops = route.getAllStops();
        BaseDiagramStop previous = null;
        // SparseArray.valueAt goes in ascending key order, so rows follow stop numbers.
        for (int i = 0; i < allStops.size(); i++) {
            final RoutePoint stop = allStops.valueAt(i);
            // Passing the previous view makes that view draw its line down to this one.
            BaseDiagramStop view = makeDiagramStop(getActivity(), previous);
            view.openPointDetailsAction = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    BaseRouteFragment.this.onClick(route, stop);
                }
            };
            column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getViewHeight()));
            stopViews.add(view);
            stops.add(stop);
            previous = view;
        }
        // After all views exist, so each knows whether a stop follows it.
        for (int i = 0; i < stopViews.size(); i++) {
            stopViews.get(i).setupWithRoutePoint(route, stops.get(i));
        }

        locationView = new ImageView(getActivity());
        locationView.setImageBitmap(getLocationBitmap());
        // Hidden until the first stop or section is reported.
        locationView.setVisibility(View.GONE);
        frame.addView(locationView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scrollView.addView(frame);
        return root;
    }

    /** The host starts the route (MySightLocationManager.startNewRoute) before this runs. */
    @Override
    public void onStart() {
        super.onStart();
        if (((RouteDisplayInterface) getActivity()).shouldTrackUser()) {
            // Throws IllegalStateException if no route was started.
            positioning = RoutePositioning.getOrFail();
            positioning.addListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (positioning != null) positioning.removeListener(this);
        positioning = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (BaseDiagramStop view : stopViews) view.clearCaches();
    }

    /** Centres the marker on the stop's ball, moved down by fraction of a stop's height. */
    private void showLocationAt(RoutePoint stop, double fraction) {
        // A stop that is not a row of the diagram leaves the marker where it is.
        int i = stops.indexOf(stop);
        if (i < 0 || locationView == null) return;
        Bitmap bitmap = getLocationBitmap();
        locationView.setTranslationX(getLeftMargin() - bitmap.getWidth() / 2f);
        // E.g. row 2, fraction 0.5, height 100, margin 20, bitmap height 40: y = 2.5*100 + 20 - 20
        // = 250.
        locationView.setTranslationY((float) ((i + fraction) * getViewHeight() + getLeftMargin() - bitmap.getHeight() / 2f));
        locationView.setVisibility(View.VISIBLE);
        for (int j = 0; j < stopViews.size(); j++) {
            // Only the row the user has just left gets its bottom line selected, and only once
            // past the stop (fraction > 0). Entering a stop clears every row.
            stopViews.get(j).setBottomLineSelected(j == i && fraction > 0);
        }
    }

    @Override public void onEnteringStop(RoutePoint stop) {
        showLocationAt(stop, 0);
    }

    @Override public void onSection(RoutePoint from, RoutePoint to, double fraction) {
        // The marker's row is always the stop being left, and fraction moves it down toward the
        // next row.
        showLocationAt(from, fraction);
    }

    @Override public void onLocationChanged(Location location) {
    }

    @Override public void onExitingStop(RoutePoint stop) {
    }

    @Override public void onEnteringPoint(Point point) {
    }

    @Override public void onExitingPoint(RoutePoint point) {
    }

    /** Implemented by the activities that show one route. */
    public interface RouteDisplayInterface {
        boolean shouldTrackUser();

        Route getRoute();
    }
}
