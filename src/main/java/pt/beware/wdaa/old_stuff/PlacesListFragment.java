/*
 * A fragment listing the experience contents of the type given in its "experience_type" argument,
 * sorted by location; tapping a row opens that experience. The contents load as a Bolts task and
 * the list is filled in a continuation on the UI thread.
 */
package pt.beware.wdaa.old_stuff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.R;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.favorites.MoreExperiencesAdapter;
import pt.beware.wdaa.home.MoreExperiencesActivity;

public class PlacesListFragment extends Fragment implements MoreExperiencesActivity.PointsProvider {
    private static final String TAG = "PlacesListFragment";
    private List<Point> pointsList = new ArrayList<>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_places_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.placesList);
        // Requires an argument bundle; a missing key reads as 0.
        int experience_type = getArguments().getInt("experience_type");
        initListView(experience_type);
    }

    private void initListView(int experience_type) {
        // The continuation runs only on success; a failed or cancelled load leaves the list
        // without an adapter.
        ExperienceUtils.getContentsForType(experience_type)
                .onSuccess(new Continuation<Collection<ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences>>, Void>() {
                    @Override public Void then(Task<Collection<ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences>>> task) throws Exception {

                        // The result is copied into an ArrayList because Collections.sort needs a
                        // mutable List.
                        ArrayList<ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences>> list = new ArrayList<>(task.getResult());
                        Collections.sort(list, new Comparator<ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences>>() {
                            @Override
                            public int compare(ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences> lhs,
                                               ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences> rhs) {
                                // Ascending order by the compareTo of each content's location.
                                return lhs.getContent().getLocation().compareTo(rhs.getContent().getLocation());
                            }
                        });
                        final MoreExperiencesAdapter adapter = new MoreExperiencesAdapter(getActivity(), list);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The item comes from the adapter by position, so a click maps to
                                // the sorted order.
                                ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences> item = adapter.getItem(position);

                                ExperienceUtils.openExperience(getActivity(), item);
                            }
                        });
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns the pointsList field, which starts out as an empty list.
     */
    @Override public List<Point> getPoints() {
        return pointsList;
    }
}
