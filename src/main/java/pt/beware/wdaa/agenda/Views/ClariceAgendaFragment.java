/*
 * Lists the valid agenda events with a fade-in animation and filters them by event type. When the
 * view is created it registers on the default EventBus and loads all valid events in the
 * background. On the UI thread it then keeps the full list, posts the distinct type names when
 * there are more than one, and either reapplies the category saved in Registry or shows every
 * event. FilterEventsEvent posts start a filter that also saves the chosen category. The host
 * activity receives this fragment in onAttach and reads the shown list through getValidEvents, and
 * tapping a row opens the detail activity for that event's id.
 */
package pt.beware.wdaa.agenda.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Event;
import pt.beware.wdaa.R;
import pt.beware.wdaa.agenda.Adapters.ClariceAgendaAdapter;
import pt.beware.wdaa.agenda.Events.FilterEventsEvent;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventAgenda;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.services.EventFacade;

/**
 * The ClariceAgendaFragment class uses a ClariceAgendaAdapter to display events of type
 * "Event"
 * 
 */
public class ClariceAgendaFragment extends Fragment implements ClariceAgendaAdapter.OnEventSelectedListener,
        ClariceAgendaActivity.EventsProvider {

	@SuppressWarnings("unused")
	private static final String TAG = "AgendaFragment";

    private ListView mListView;

	private ClariceAgendaAdapter mAdapter;
    private AlphaInAnimationAdapter mAlphaInAnimationAdapter;

	private List<String> mEventTypes;

	/**
	 * Registered in onViewCreated and unregistered in onDestroyView, so events arrive only while
	 * the view exists.
	 */
	private EventBus mBus = EventBus.getDefault();

	/**
	 * The most recently chosen type, saved to Registry each time a single-type filter runs.
	 */
	private String currentCategory;

    /**
     * The full loaded list, null until loading completes; every filter starts from it rather than
     * from the shown list.
     */
    private List<Event> originalList;

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG, "View created");

        mBus.register(this);

		mListView = (ListView) view.findViewById(R.id.eventsList);

		initAdapter();

		// continueWith runs this block on the UI thread whether or not the background load
		// succeeded.
		getEvents().continueWith(new Continuation<List<Event>, Object>() {
			public Object then(Task<List<Event>> task) throws Exception {
				Log.d(TAG, "Got " + task.getResult().size() + " events to show");
				Log.d(TAG, "Events: " + task.getResult());
                originalList = task.getResult();
				// Must come before getLastSelectedCategory, which checks the saved category
				// against mEventTypes.
				initFilterView(task.getResult());

				String lastSelectedCategory = getLastSelectedCategory();

				if (lastSelectedCategory != null) {
					filterEvents(lastSelectedCategory);
				}
				else {
					mAdapter.setEvents(task.getResult());
                    // The wrapping animation adapter is notified, since it is the adapter the
                    // ListView holds.
                    mAlphaInAnimationAdapter.notifyDataSetChanged();
				}

				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clarice_agenda, container, false);
    }

	@Override
	public void onDestroyView() {
        mBus.unregister(this);

		super.onDestroyView();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// If the host is not a ClariceAgendaActivity, the cast error is only printed and no events
		// provider is set.
		try {
			((ClariceAgendaActivity) activity).setEventsProvider(this);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		
	}

	private void initAdapter() {
        Log.d(TAG, "Set adapter");

		// Starts empty, and rows appear once the background load sets the events.
		mAdapter = new ClariceAgendaAdapter(getActivity(), 0, Collections.<Event>emptyList(), this);

        mAlphaInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
        mAlphaInAnimationAdapter.setAbsListView(mListView);

        mListView.setAdapter(mAlphaInAnimationAdapter);
    }

	private void initFilterView(List<Event> events) {
        // Collects distinct type names in first-seen order; e.g. A, B, A gives [A, B], which is
        // posted, while a single type posts nothing.
        mEventTypes = new ArrayList<>();

        for (Event e : events) {
            if (!mEventTypes.contains(e.getEventName())) {
                mEventTypes.add(e.getEventName());
            }
        }

        if (mEventTypes.size() > 1) {
            mBus.post(new SetFilterTypesEventAgenda(mEventTypes));
        }

	}

	private Task<List<Event>> getEvents() {
		return Task.callInBackground(new Callable<List<Event>>() {
			@Override
			public List<Event> call() throws Exception {
				return EventFacade.getAllValid();
			}
		});
	}

    @Override
    public void eventSelected(Event e) {
        Log.d(TAG, "Event selected: " + e.getName());

        // The detail screen gets only the id and loads the event again from the database.
        Intent i = ClariceAgendaDetailActivity.getIntent(getActivity(), e.getId());

        startActivity(i);

        StatisticConstants.Events.select(e);
    }

    /**
     * greenrobot EventBus calls onEventMainThread methods on the main thread; the filter uses the
     * event's single selected type.
     */
    public void onEventMainThread(FilterEventsEvent e) {
        Log.d(TAG, "Going to filter events: " + e.getSelectedTypes());
        filterEvents(e.getSelectedType());
	}

	private void filterEvents(final String selectedType) {
        // The choice is saved even when it is the ALL tab. Because its name is not an event name,
        // getLastSelectedCategory will not return it, and the full list is shown anyway.
        currentCategory = selectedType;
        saveSelectedCategory();

		// The ALL tab name restores the full list; any other name keeps only events whose type
		// name matches it exactly.
		if (selectedType.equals(ClariceAgendaActivity.AllTab.getAllName())) {
			mAdapter.setEventsAndUpdate(originalList);
		} else {
			List<Event> filteredList = (List<Event>) Utils.filter(originalList, new Utils.Predicate<Event>(){
				@Override
				public boolean apply(Event e) {
					return selectedType.equals(e.getEventName());
				}
            });

            Log.d(TAG, "Filtered list: " + filteredList);
			mAdapter.setEventsAndUpdate(filteredList);
		}

        // Restarts the fade-in from the first row so the whole new list animates in.
        mAlphaInAnimationAdapter.setShouldAnimate(true);
        mAlphaInAnimationAdapter.setShouldAnimateFromPosition(0);
        mAlphaInAnimationAdapter.notifyDataSetChanged();
    }

	private void filterEvents(final List<String> selectedTypes) {
		// Keeps events whose type is in the given list, without saving a category or restarting
		// the animation.
		List<Event> filteredList = (List<Event>) Utils.filter(originalList, new Utils.Predicate<Event>(){
			@Override
			public boolean apply(Event e) {
				return selectedTypes.contains(e.getEventName());
			}
        });

        Log.d(TAG, "Filtered list: " + filteredList);
        mAdapter.setEventsAndUpdate(filteredList);
	}

	/**
	 * Gives the list of valid events, which is the list used by the Adapter.
	 */
	@Override
	public List<Event> getValidEvents() {
        Log.d(TAG, "Valid events: " + mAdapter.getEvents());
        // Returns the adapter's current list, which is the filtered one, not originalList.
        return mAdapter.getEvents();
    }

    private void saveSelectedCategory() {
        Log.d(TAG, "Save selected category: " + currentCategory);
        Registry.get().setEventsSelectedCategory(currentCategory);
    }

	private String getLastSelectedCategory() {
        String lastCategory = Registry.getEventsSelectedCategory();

        Log.d(TAG, "Last selected category is: " + lastCategory);

        // Returns the saved category only if it is one of the loaded types; e.g. saved "Concerts"
        // with loaded types [Theatre] gives null, and the full list is shown.
        return (lastCategory == null || mEventTypes.isEmpty() || !mEventTypes.contains(lastCategory)) ? null : lastCategory;
    }

	public static ClariceAgendaFragment newInstance(Bundle args) {
		ClariceAgendaFragment ptf = new ClariceAgendaFragment();
		ptf.setArguments(args);
		return ptf;
	}

}
