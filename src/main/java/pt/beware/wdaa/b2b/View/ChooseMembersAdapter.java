/*
 * Adapter for the member list: each row shows the member's image, name and distance from the
 * device. The constructor takes the last known location once and, when one exists, sorts the list
 * by distance, nearest first. Binding a row recomputes that member's distance from the same
 * location; without a location the distance is hidden and the original order kept.
 */
package pt.beware.wdaa.b2b.View;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.squareup.picasso.Picasso;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.entity.EntityMember;

class ChooseMembersAdapter extends ArrayAdapter<EntityMember> {
	private static final String TAG = "ChooseMembersAdapter";
	private OnClickListener clickListener;
	private Location mCurrentLocation;
	private List<EntityMember> entityMembers;

	public interface OnClickListener {
		void onMemberClicked(EntityMember member);
	}

	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	private LayoutInflater inflater;

	public ChooseMembersAdapter(Context context, List<EntityMember> objects) {
		super(context, 0, objects);
		Log.d(TAG, "Members: " + objects.size());
		inflater = LayoutInflater.from(context);
		// Taken once; later location changes are not reflected until a new adapter is made.
		mCurrentLocation = MySightLocationManager.getManager().getLastLocation();

		entityMembers = objects;
		// Sorting runs on the same list given to super, so the adapter and entityMembers share one
		// reordered list.
		sortEntities();
	}

	public ChooseMembersAdapter(Context context, int resource, List<EntityMember> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final EntityMember gp = getItem(position);
		if (v == null) {
			v = inflater.inflate(R.layout.choose_member_layout, parent, false);
			Holder h = new Holder();
			h.name = (TextView) v.findViewById(R.id.name);
			h.img = (ImageView) v.findViewById(R.id.image);
			h.distance = (TextView) v.findViewById(R.id.distance);
			h.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			h.name.setTextColor(0xFFFFFFFF);
			h.distance.setTextColor(0xFFFFFFFF);
			h.distance.setTextSize(14);
			v.setTag(h);
		}
		Holder holder = (Holder) v.getTag();
		// Picasso cancels any earlier request on a recycled image view, so an old image does not
		// land in a reused row.
		Picasso.with(getContext()).load(gp.getMultimedia()).fit().centerCrop().into(holder.img);
		holder.name.setText(gp.getEntityName());

		setDistance(holder.distance, gp);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					clickListener.onMemberClicked(gp);
				}
			}
		});
		return v;
	}

	/**
	 * Recomputes the distance on every bind; when no location is known the text view is hidden
	 * entirely.
	 */
	private void setDistance(TextView target, EntityMember entityMember) {
		Log.d(TAG, "Current location: " + mCurrentLocation);
		if (mCurrentLocation != null) {
			entityMember.setDistanceTo(mCurrentLocation);
			target.setVisibility(View.VISIBLE);
			target.setText(Utils.distanceToText(entityMember.getDistance()));

			BitmapDrawable icon = ImageCache.getInstance().getIcon(ImageCache.Icon.PIN);
			if (icon != null) {
				// setCompoundDrawables needs explicit bounds, here 10 by 13 dp, and the filter
				// tints the pin white to match the text.
				icon.setBounds(0, 0, ImageUtils.dp2px(10), ImageUtils.dp2px(13));
				icon.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP));
				target.setCompoundDrawables(icon, null, null, null);
				target.setCompoundDrawablePadding(ImageUtils.dp2px(6));
			}

		} else {
			target.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns before sorting when no location is known, leaving the given order; ArrayAdapter.sort
	 * reorders the backing list in place, and ObjectUtils.compare puts a null distance before any
	 * number.
	 */
	public void sortEntities() {
		for (EntityMember em : entityMembers) {
			if (mCurrentLocation == null) return;
			em.setDistanceTo(mCurrentLocation);
		}
		sort(new Comparator<EntityMember>() {
			@Override
			public int compare(EntityMember lhs, EntityMember rhs) {
				return ObjectUtils.compare(lhs.getDistance(), rhs.getDistance());
			}
		});
	}

	public class Holder {
		ImageView img;
		ImageView imgPartner;
		TextView name;
		TextView tv;
		TextView distance;
	}
}
