/*
 * Shows the places section as a one-column grid and filters it by category in response to bus
 * events. getPoints loads points from the PLACES and COLLECTIONS_PLACES sections, keeps only the
 * first point for each case-insensitive name, and posts the distinct subtype names as the filter
 * choices. Selecting a category through FilterEventsEvent rebuilds currentPoints as the all tab,
 * the top tab or a subtype filter, then saves it to Registry. setAdapterOnCollectionView reapplies
 * the saved choice when it is still a valid category. The fragment subscribes to the default
 * EventBus only between onStart and onStop, and it supplies currentPoints to its PlacesActivity
 * through getValidPoints.
 */
package pt.beware.wdaa.places;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.agenda.Events.FilterEventsEvent;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventPlaces;
import pt.beware.wdaa.agenda.Views.ClariceAgendaActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.places.events.UpdatePlacesEvent;

public class PlacesFragment extends BasePoisFragment implements PlacesActivity.PointsProvider {

    private static final String TAG = CodeUtils.getTag(PlacesFragment.class);

    /**
     * Tab names are matched against the selected type in filterEvents to pick the all or top
     * branch before falling back to a subtype filter.
     */
    private String allTabName = ClariceAgendaActivity.AllTab.getAllName();
    private String topTabName = ClariceAgendaActivity.TopTab.getTopName();
    private EventBus bus = EventBus.getDefault();
    private List<String> placesCategories = new ArrayList<>();
    private String currentCategory;
    private GridView gridView;
    /**
     * Lazily filled cache of top points from originalPoints; null means it must be recomputed.
     */
    private ArrayList<Point> topPoints;
    /**
     * The deduplicated full list; the all tab and every filter are built from it.
     */
    private ArrayList<Point> originalPoints;
    /**
     * The list currently shown after filtering, returned by getValidPoints.
     */
    private List<Point> currentPoints;
    private Map<String, List<Point>> pointsMap;

    @Override
    public void onStart() {
        super.onStart();
        // Registration makes the onEventMainThread methods receive events; an EventBusException is
        // only printed so the fragment still starts.
        try {
            if (bus != null) {
                bus.register(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        if (bus != null) bus.unregister(this);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Installs the handler that merges updated points into the adapter.
        setListener(listener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment registers as points provider only when hosted by a PlacesActivity; any
        // other host throws ClassCastException, which is printed and ignored.
        try {
            ((PlacesActivity) activity).setPointsProvider(this);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected AdapterView setupItemCollection() {
        gridView = new GridView(getActivity());
        setupGridViewUI(gridView);
        return gridView;
    }

    @Override
    public List<Point> getValidPoints() {
        Log.d(TAG, "Valid points: " + currentPoints.size());
        return currentPoints;
    }

    @Override
    protected BasePoiAdapter<Point, ? extends View> createAdapter(Context activity, ArrayList<Point> points) {
        Log.d("PLACES", "Create adapter");
        return new PlacesAdapter<>(activity, points);
    }

    @Override
    protected void setAdapterOnCollectionView(BasePoiAdapter<Point, ? extends View> adapter) {
        Log.d("PLACES", "Set adapter on view");
        gridView.setAdapter(adapter);
        // Restores the saved category filter once the adapter is attached; with no valid saved
        // category the full list is just shown.
        String lastSelectedCategory = getLastSelectedCategory();
        if (lastSelectedCategory != null){
            filterEvents(lastSelectedCategory);
        } else {
            adapter.notifyDataSetChanged();
        }

        Log.d("PLACES", "Notified data set changed");
    }

    @Override
    protected ArrayList<Point> getPoints() {
        List<Point> points = new ArrayList<>();
        points.addAll(Utils.getPointsOfAppSection(Route.AppSectionCode.PLACES, Route.AppSectionCode.COLLECTIONS_PLACES));
        originalPoints = new ArrayList<>();
        // The top cache is cleared because originalPoints is rebuilt below and the old cache would
        // refer to the previous list.
        topPoints = null;
        Log.d("PLACES", "Pontos que temos: " + points.size());
        filterPlaces(originalPoints, points);
        // currentPoints starts as a separate copy, so clearing it in filterEvents never empties
        // originalPoints.
        currentPoints = new ArrayList<>(originalPoints);

        Log.d("PLACES", "Points: " + points.size() + " filtered points: " + originalPoints
                .size());
        getEventTypes(originalPoints);
        return originalPoints;
    }

    private String getLastSelectedCategory() {
        String lastCategory = Registry.getSelectedCategory();
        Log.d("PLACES", "Last selected category is: " + lastCategory);
        // A saved category is returned only if it is among the categories of the current points,
        // so a stale choice is ignored.
        return lastCategory != null && !placesCategories.isEmpty() && placesCategories.contains(lastCategory) ? lastCategory : null;
    }

    private void saveSelectedCategory() {
        Log.d("PLACES", "Save selected category: " + currentCategory);
        Registry.get().setSelectedCategory(currentCategory);
    }

    /**
     * Collects distinct subtype names in first-seen order and posts them with a flag that is true
     * when any point is marked top, so the filter UI knows its options.
     */
    private void getEventTypes(List<Point> points) {
        Log.d("PLACES", "Get event types");
        boolean containsTop = false;
        placesCategories = new ArrayList<>();
        for (Point p : points) {
            if (!placesCategories.contains(p.getSubTypeName())) placesCategories.add(p.getSubTypeName());
            containsTop |= p.isTop();
        }
        bus.post(new SetFilterTypesEventPlaces(placesCategories, containsTop));
    }

    /**
     * Keeps the first point per lowercased name in input order. For example, "Museum" followed by
     * "museum" keeps only the first.
     */
    private void filterPlaces(List<Point> filtered, List<Point> points) {
        Set<String> titles = new LinkedHashSet<>();
        for (Point point : points) {
            if (titles.add(point.getName().toLowerCase())) filtered.add(point);
        }
    }

    public static void setupGridViewUI(GridView gridView) {
        int spacing = ImageUtils.dp2px(10);

        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setPadding(spacing, spacing, spacing, spacing);
        // With clipping off, items scroll into the padding area instead of being cut at the
        // padding edge.
        gridView.setClipToPadding(false);
        gridView.setGravity(Gravity.CENTER);
        if (BaseApp.isLarge()) {
        }
        gridView.setNumColumns(1);
        gridView.setBackgroundColor(Color.rgb(227, 225, 223)); // #E3E1DF
        gridView.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    private void parsePoints(List<Point> points) {
        Log.d("PARSE_POINTS", "Parsing points " + points.size());
        pointsMap = new HashMap<>();
        for (Point p : points) {
            String subtype = p.getSubTypeName();
            Log.d("PARSE_POINTS", "Point type: " + subtype);
            if (pointsMap.containsKey(subtype)) {
                pointsMap.get(subtype).add(p);
            } else {
                List<Point> list = new ArrayList<>();
                list.add(p);
                pointsMap.put(subtype, list);
            }
        }
        Log.d("PLACES", "Points parsed: " + pointsMap);
    }


    /**
     * Merges newly loaded points into the adapter in sorted order. The top cache is cleared so the
     * top tab recomputes on its next selection.
     */
    private BasePoisFragment.OnPointsUpdated listener = new BasePoisFragment.OnPointsUpdated() {
        @Override
        public void onUpdated(BasePoiAdapter<Point, ? extends View> adapter, List<Point> points) {
            if (adapter != null){
                adapter.addSorted(points);
                adapter.notifyDataSetChanged();
                // invalidate the cached top points
                topPoints = null;
            }
        }
    };

    /**
     * greenrobot EventBus delivers onEventMainThread handlers on the main thread, so the adapter
     * can be changed directly here.
     */
    public void onEventMainThread(FilterEventsEvent e) {
        Log.d(TAG, "Going to filter places: " + e.getSelectedType());
        filterEvents(e.getSelectedType());
    }

    /**
     * Nothing happens, not even saving the category, until an adapter exists. The all tab copies
     * every original point, the top tab copies the cached top list, and any other value is treated
     * as a subtype name.
     */
    private void filterEvents(String selectedType) {
        BasePoiAdapter<Point, ? extends View> adapter = getAdapter();
        if (adapter != null) {
            currentCategory = selectedType;
            // The choice is saved before filtering so getLastSelectedCategory can restore it when
            // the adapter is next set.
            saveSelectedCategory();
            currentPoints.clear();
            if (selectedType.equals(allTabName)) {
                currentPoints.addAll(originalPoints);
            } else if (selectedType.equals(topTabName)) {
                // copy so later clearing does not empty the cached top list
                currentPoints = new ArrayList<>(getTop());
            } else {
                currentPoints = filterByType(selectedType);
            }
            Log.d("PLACES", "Filtered list size: " + currentPoints.size());
            Log.d("PLACES", "Original list size: " + originalPoints.size());

            adapter.setSorted(currentPoints);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exact, case-sensitive match of the selected type against each point's subtype name.
     */
    private List<Point> filterByType(final String selectedType) {
        return (List<Point>) Utils.filter(originalPoints, new Utils.Predicate<Point>() {
            @Override
            public boolean apply(Point p) {
                return selectedType.equals(p.getSubTypeName());
            }
        });
    }

    /**
     * Computed from originalPoints on first use and cached until onUpdated or getPoints clears it.
     */
    private ArrayList<Point> getTop() {
        if (topPoints == null){
            topPoints = (ArrayList<Point>) Utils.filter(originalPoints, new Utils.Predicate<Point>() {
                @Override
                public boolean apply(Point p) {
                    return p.isTop();
                }
            });
        }
        return topPoints;
    }

    /**
     * A places update rebuilds the adapter asynchronously through the base fragment.
     */
    public void onEventMainThread(UpdatePlacesEvent e) {
        Log.d("PLACES", "Update adapter");
        setupAdapterAsync();
    }
}
