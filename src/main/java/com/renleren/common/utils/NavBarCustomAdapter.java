/*
 * Builds the rows of a navigation list, each with a text label and a center icon flanked by left
 * and right bar images. The row count comes from the text array, and an optional ID array supplies
 * item IDs and label tags. getView hides the left bar on the first row and the right bar on the
 * last row. When firstDefault is set, row 0 is drawn in the selected color, using a recolored copy
 * of the center icon.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.R;

public class NavBarCustomAdapter extends BaseAdapter {
	String[] result;
	Context context;
	int txtColor;
	int txtColorSelected;
	boolean firstDefault;
	/**
	 * Each adapter keeps its own inflater, obtained from the context it was given.
	 */
	private LayoutInflater inflater = null;
	int resultImgLeft;
	int resultImgCenter;
	int resultImgRight;
	/**
	 * When non-null, this must have at least as many entries as result, because getItemId and
	 * getView index it by position.
	 */
	int[] resultItemsIDs;
	private View lastView = null;

	public NavBarCustomAdapter(Context mainActivity, String[] itemsTxtArray,
			int txtColor,
			int imgCenterDrawableID,
			int imgLeftDrawableID,
			int imgRightDrawableID,
			int txtColorSelected,
			int[] itemsIDs,
			boolean firstDefault) {
		result = itemsTxtArray;
		resultImgLeft = imgLeftDrawableID;
		resultImgCenter = imgCenterDrawableID;
		resultImgRight = imgRightDrawableID;
		this.txtColor = txtColor;
		this.txtColorSelected = txtColorSelected;
		this.firstDefault = firstDefault;
		if (itemsIDs == null) {
			resultItemsIDs = null;
		} else {
			resultItemsIDs = itemsIDs;
		}

		context = mainActivity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public class Holder {
		TextView txtTab;
		ImageView imgLeftBar;
		ImageView imgCenterbar;
		ImageView imgRightBar;
	}

	@Override
	public int getCount() {
		// The label array alone sets the row count, so it must be non-null.
		return result.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Without an ID array, the position doubles as the ID; for example, row 2 has ID 2.
		return (resultItemsIDs != null) ? resultItemsIDs[position] : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		View rowView;

		// A fresh row is inflated on every call, so the holder only lives for this call.
		rowView = inflater.inflate(R.layout.simple_list_item_1, null);
		holder.txtTab = (TextView) rowView.findViewById(R.id.txtListNav);

		// Sets the itemID as a tag in the txtView
		if (resultItemsIDs != null) {
			holder.txtTab.setTag(resultItemsIDs[position]);
		}

		holder.imgLeftBar = (ImageView) rowView.findViewById(R.id.iconNavLeftBar);
		holder.imgCenterbar = (ImageView) rowView.findViewById(R.id.iconNav);
		holder.imgRightBar = (ImageView) rowView.findViewById(R.id.iconNavRightBar);

		holder.txtTab.setText(result[position]);
		holder.txtTab.setTextColor(this.txtColor);

		// With three items, row 0 hides its left bar, row 2 hides its right bar, and row 1 shows
		// both; a single item hides both.
		if (position == 0) {
			holder.imgLeftBar.setVisibility(View.INVISIBLE);
		} else
			holder.imgLeftBar.setImageResource(resultImgLeft);

		holder.imgCenterbar.setImageResource(resultImgCenter);

		if (position == getCount() - 1) {
			holder.imgRightBar.setVisibility(View.INVISIBLE);
		} else
			holder.imgRightBar.setImageResource(resultImgRight);

		// The recolored drawable replaces the center image set above, and the selected color
		// overrides txtColor.
		if ( position == 0 && firstDefault) {
			Drawable img = ImageUtils.createRecoloredDrawable(context, resultImgCenter, txtColorSelected);
			holder.imgCenterbar.setImageDrawable(img);
			holder.txtTab.setTextColor(this.txtColorSelected);
		}

		return rowView;
	}
}
