/*
 * Shows a list of locations, each row with its name and a total, and reports row clicks to a
 * listener. newInstance passes the list, listener and count mode through setters into plain fields
 * rather than a Bundle. When the view is created those fields build the adapter, which decides per
 * row whether the total is the location's entity count or its number of child locations.
 */
package pt.beware.wdaa.b2b.View;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renleren.common.utils.Log;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class ChooseDestinationFragment extends BaseFragment {

	private static final String TAG = "ChooseDestinationFragment";
	private OnLocationClickListener mClickListener;

	private ObservableListView listView;
	private ChooseDestinationAdapter adapter;
	private List<Entity.Location> mLocationsList;
	private boolean mShowEntityCount;

	public ChooseDestinationFragment() {}

	public void setClickListener(OnLocationClickListener clickListener) {
		mClickListener = clickListener;
	}

	public void setLocationsList(List<Entity.Location> locationsList) {
		mLocationsList = locationsList;
	}

	public void setShowEntityCount(boolean showEntityCount) {
		mShowEntityCount = showEntityCount;
	}

	/**
	 * The values live in fields, not fragment arguments, so they exist only on the instance built
	 * here.
	 */
	public static ChooseDestinationFragment newInstance(List<Entity.Location> locations,
	                                                    OnLocationClickListener locationClickListener,
	                                                    boolean showEntityCount) {
		ChooseDestinationFragment f = new ChooseDestinationFragment();
		f.setClickListener(locationClickListener);
		f.setLocationsList(locations);
		f.setShowEntityCount(showEntityCount);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_choose_destination, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ObservableListView) view.findViewById(R.id.list);
		// Runs before initList so any header it adds is in place before the adapter is set.
		addHeaderIfNeeded(listView, (ViewGroup) listView.getParent());
		initList();
	}

	private void initList() {
		// A null list falls back to an empty one so the adapter always has a backing list.
		if (mLocationsList == null) mLocationsList = new ArrayList<Entity.Location>();
		adapter = new ChooseDestinationAdapter(getActivity(), mLocationsList);
		adapter.setShowEntityCount(mShowEntityCount);
		adapter.setClickListener(mClickListener);
		listView.setAdapter(adapter);
	}

	public interface OnLocationClickListener {
		void onLocationClicked(Entity.Location region);
	}

	/**
	 * Rows use the view-holder pattern: text colours are applied once when a row is inflated, and
	 * name, total and click listener are rebound on every getView.
	 */
	private static class ChooseDestinationAdapter extends ArrayAdapter<Entity.Location> {

		private static final String TAG = "ChooseDestinationAdapter";
		private OnLocationClickListener clickListener;
		private boolean showEntityCount;

		public void setClickListener(OnLocationClickListener clickListener) {
			this.clickListener = clickListener;
		}

		private LayoutInflater inflater;

		public ChooseDestinationAdapter(Context context, List<Entity.Location> objects) {
			// Resource 0 is passed because getView inflates its own row layout through the
			// inflater kept here.
			super(context, 0, objects);
			inflater = LayoutInflater.from(context);
		}

		public ChooseDestinationAdapter(Context context, int resource, List<Entity.Location> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Entity.Location location = getItem(position);
			if (v == null) {
				v = inflater.inflate(R.layout.choose_destination_layout, parent, false);
				Holder h = new Holder();
				h.name = (TextView) v.findViewById(R.id.name);
				h.total = (TextView) v.findViewById(R.id.total);
				h.name.setTextColor(Configuration.getMainColor());
				h.total.setTextColor(Configuration.getSubtitleColor());
				v.setTag(h);
			}

			Holder holder = (Holder) v.getTag();
			holder.name.setText(location.getName2());
			Log.d(TAG, "Location " + location.getName() + " entity count: " + location.getEntityCount() + " members: " +
			           location.getMembers().size());
			// With showEntityCount the total is the entity count; otherwise it is the number of
			// child locations, or blank when there are none, e.g. a location with 3 child
			// locations shows "3".
			if (showEntityCount) {
				holder.total.setText(String.valueOf(location.getEntityCount()));
			} else {
				if (location.locations != null) {
					holder.total.setText(String.valueOf(location.locations.size()));
				} else {
					holder.total.setText("");
				}
			}
			// The listener is set on every bind because a recycled row may now show a different
			// location.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (clickListener != null) clickListener.onLocationClicked(location);
				}
			});
			return v;
		}

		public void setShowEntityCount(boolean showEntityCount) {
			this.showEntityCount = showEntityCount;
		}

		public class Holder {
			TextView name;
			TextView total;
		}
	}
}
