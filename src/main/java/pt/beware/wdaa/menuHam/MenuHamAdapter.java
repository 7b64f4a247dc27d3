/*
 * Adapter for the menu's labels. It inflates each row once with a Holder and highlights the row at
 * selectedPos. A click posts CloseMenuHam on the default EventBus and reports the new and previous
 * positions to the listener only when they differ. lastSelectedPos tracks the last clicked row or
 * the highlighted row, whichever was set most recently.
 */
package pt.beware.wdaa.menuHam;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.OpenNewActivity;

import de.greenrobot.event.EventBus;

import pt.beware.wdaa.R;
import pt.beware.wdaa.old_utils.CloseMenuHam;
import pt.beware.wdaa.services.Configuration;

public class MenuHamAdapter extends ArrayAdapter<String> {

	public interface OnItemSelected {
		void itemSelected(int pos, int lastPos);
	}

	private final String[] itemName;
	private OnItemSelected mListener;
	/**
	 * Starts at 0; updated on every click and whenever the selectedPos row is bound.
	 */
	private int lastSelectedPos;
	/**
	 * Set by MenuHam before the adapter is attached to the list.
	 */
	private int selectedPos;
	private LayoutInflater inflater;

	private static final String TAG = "MenuHamAdapter";

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public MenuHamAdapter(Activity context, String[] itemName) {
		super(context, R.layout.listview_item_row, itemName);
		this.itemName = itemName;
		inflater = context.getLayoutInflater();
	}

	public void setOnItemSelectedListener(OnItemSelected listener) {
		this.mListener = listener;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		// Base styling is applied when a row is inflated and restored on bind. Reused rows keep their existing Holder
		// tag.
		if (view == null) {
			view = inflater.inflate(R.layout.listview_item_row, parent, false);

			final MenuHamAdapter.Holder holder = new MenuHamAdapter.Holder();

			holder.container = view.findViewById(R.id.container);
			holder.indicator = view.findViewById(R.id.indicator);
			holder.title = (TextView) view.findViewById(R.id.item);
			holder.indicator.setVisibility(View.GONE);
			holder.indicator.setBackgroundColor(Configuration.getMainColor());
			holder.title.setTextColor(Configuration.getSubtitleColor());

			view.setTag(holder);
		}

		// Rows passed back for reuse are assumed to be this adapter's, so they carry a Holder tag.
		MenuHamAdapter.Holder holder = (MenuHamAdapter.Holder) view.getTag();
		holder.title.setText(itemName[position]);

		// A new listener is installed on every bind so it captures the row's current position.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new CloseMenuHam());

				// With lastSelectedPos 2, clicking row 2 only closes the menu; clicking row 4
				// calls itemSelected(4, 2), and lastSelectedPos becomes 4.
				if (mListener != null && lastSelectedPos != position) {
					mListener.itemSelected(position, lastSelectedPos);
				}
				lastSelectedPos = position;
			}
		});

		// Both branches restyle the row on every bind because a recycled row may carry the other
		// style; parent must be a ListView for the cast.
		if (position == selectedPos) {
			lastSelectedPos = selectedPos;
			holder.title.setTextColor(Configuration.getMainColor());
			holder.indicator.setVisibility(View.VISIBLE);
			((ListView) parent).setItemChecked(selectedPos, true);
		} else {
			holder.title.setTextColor(Configuration.getSubtitleColor());
			holder.indicator.setVisibility(View.GONE);
		}

		return view;
	}

	public void setSelectedPos(int pos) {
		selectedPos = pos;
	}

	public static class Holder {
		View container;
		View indicator;
		TextView title;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Every row reports enabled, so clicks on any row are delivered.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Starts the activity after 275 ms on the main-looper handler, without finishing the current
	 * one.
	 */
	private void openDelayed(final Class<?> aclass, final Activity activity) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				OpenNewActivity.start(activity, aclass);
			}
		}, 275);

	}
}
