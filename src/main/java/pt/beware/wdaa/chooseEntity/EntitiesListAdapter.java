/*
 * Lists entities built from either EntityLocation or EntityMember data in an ArrayAdapter grid,
 * each row showing a name, image, partner badge and distance. Once a device location is known, the
 * rows are sorted by distance from it. The constructor uses the last known location; when there is
 * none, it waits for the location task and then measures, re-sorts and refreshes. sortEntities
 * stores each item's distance on the item itself and sorts the adapter's list by it, and
 * setDistance shows that stored value in each row. Clicks go to an optional OnEntityClick
 * listener, with the item shown in that row.
 */
package pt.beware.wdaa.chooseEntity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.EntityLocation;

public class EntitiesListAdapter extends ArrayAdapter<EntitiesListAdapter.EntityItem> {

    private LayoutInflater inflater;
    private String mFallbackImage;
    private Drawable partnerDrawable;
    private int imageHeight;
    private Location currentLocation;
    /**
     * Same list object the ArrayAdapter was built with, until setEntities replaces it with a copy.
     * getCount reads this list, while getItem and sort use the adapter's own list.
     */
    private List<EntityItem> entities;
    /**
     * Optional; clicks are ignored while it is null.
     */
    private OnEntityClick mListener;

    public void setListener(final OnEntityClick listener) {
        this.mListener = listener;
    }

    public EntitiesListAdapter(final Context context, final String fallbackImage, final ArrayList<EntityItem> entityItems) {
        super(context, 0, entityItems);
        entities = entityItems;


        // May be null here. In that case the rows hide their distance until the task below
        // delivers a location.
        currentLocation = LocationManager.getManager().getLastLocation();
        if (currentLocation == null) {
            // When a location arrives, distances are computed, the list is re-sorted and the rows
            // are redrawn to show distances.
            LocationManager.getManager().getLastLocationTask().onSuccess(new Continuation<Location, Void>() {
                @Override
                public Void then(Task<Location> task) throws Exception {
                    currentLocation = task.getResult();
                    sortEntities();
                    notifyDataSetChanged();
                    return null;
                }
            });
        }

        // With a last known location this orders the rows by distance. Without one, sortEntities
        // returns at once for a non-empty list, keeping the given order.
        sortEntities();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Tinted once and shared by every partner row.
        partnerDrawable = ImageUtils.tint(context.getResources(), R.drawable.iconpartner, Configuration.getMainColor());
        imageHeight = ImageUtils.dp2px(160);
        mFallbackImage = fallbackImage;
    }


    @Override
    public int getCount() {
        return entities != null ? entities.size() : 0;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // This holder is only filled when a new row is inflated. A recycled row keeps the holder
        // stored in its tag at inflation, which is read below.
        final Holder holder = new Holder();

        // Retrieve the entity to be displayed
        final EntityItem entity = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.entity_grid_item, parent, false);

            // Create a new view holder.
            holder.tv = (TextView) convertView
                    .findViewById(R.id.txtNameLocation);
            holder.imgPartner = (ImageView) convertView
                    .findViewById(R.id.imgIcoPartner);
            holder.txtPartner = (TextView) convertView
                    .findViewById(R.id.txtPartner);
            holder.img = (ImageView) convertView
                    .findViewById(R.id.imgLocation);
            holder.gridItem = (FrameLayout) convertView
                    .findViewById(R.id.frmGridItem);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);

            // Colors and text size are set once per inflated view, since they do not depend on the
            // item.
            holder.tv.setTextColor(BaseApp.theme().colorOverImage());
            holder.txtPartner.setTextColor(Configuration.getMainColor());
            holder.distance.setTextColor(BaseApp.theme().colorOverImage());
            holder.distance.setTextSize(14f);

            convertView.setTag(holder);
        }

        final Holder viewHolder = ((Holder) convertView.getTag());

        viewHolder.tv.setText(entity.getName());

        // A null image URL falls back to the image given to the constructor. fit() waits for the
        // ImageView to be measured, then centerCrop fills it.
        Picasso.with(getContext()).load(entity.getImageURL() != null ? entity.getImageURL() : mFallbackImage).fit().centerCrop().into(viewHolder.img);

        // Both branches set visibility, because a recycled view may still show the previous row's
        // badge.
        if (entity.isPartner()) {
            viewHolder.imgPartner.setVisibility(View.VISIBLE);
            viewHolder.txtPartner.setVisibility(View.VISIBLE);
            viewHolder.imgPartner.setImageDrawable(partnerDrawable);
            viewHolder.txtPartner.setText("Official Partner".toUpperCase());
        } else {
            viewHolder.imgPartner.setVisibility(View.GONE);
            viewHolder.txtPartner.setVisibility(View.GONE);
        }
        setDistance(viewHolder.distance, entity);
        // A fresh listener on each bind captures this row's entity, so a recycled view reports the
        // item it now shows, not the one it first held.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener != null) mListener.onEntityClicked(entity);
            }
        });
        return convertView;
    }

    /**
     * Shows the distance from the current location to the entity.
     *
     * @param entityLocation
     */
    private void setDistance(final TextView target, final EntityItem entityLocation) {

        // Hide unless both locations are available
        if (currentLocation == null || entityLocation.getLocation() == null) {
            target.setVisibility(View.GONE);
        } else {
            Log.d("EntitiesAdapter", "Current location: " + currentLocation);
            target.setVisibility(View.VISIBLE);
            // The shown value is the one stored by the last sortEntities run, in metres from
            // Location.distanceTo, so it is only as current as that sort.
            target.setText(Utils.distanceToText(entityLocation.getLastCalculatedDistance()));

            final BitmapDrawable icon = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.map_pin);

            if (icon != null) {
                // Bounds are needed because setCompoundDrawables does not size the drawable; the
                // pin is drawn 10 by 13 dp to the left of the text.
                icon.setBounds(0, 0, ImageUtils.dp2px(10), ImageUtils.dp2px(13));
                target.setCompoundDrawables(icon, null, null, null);
                target.setCompoundDrawablePadding(ImageUtils.dp2px(6));
            }
        }
    }

    /**
     * Stores each entity's distance to the current location, then sorts ascending. With no current
     * location it returns without sorting; an entity without a location keeps the distance it
     * already had.
     */
    public void sortEntities() {
        // An empty list skips the loop and reaches the sort even without a location.
        for (final EntityItem entityLocation : entities) {
            // If both locations are disponible
            if (currentLocation == null) {
                return; // Leave the distance not calculated and don't sort.
            } else if (entityLocation.getLocation() != null) {
                final Location hotelLocation = entityLocation.getLocation();
                // CFLocation is a Location, so distanceTo gives the metres between the entity and
                // the device.
                entityLocation.setLastCalculatedDistance(hotelLocation.distanceTo(currentLocation));
            }
        }
        sort(new Comparator<EntityItem>() {
            @Override
            public int compare(final EntityItem lhs, final EntityItem rhs) {
                // Ascending by stored distance. Items never measured keep 0 and come first; for
                // example, stored values 0, 120, 30 sort to 0, 30, 120.
                return ObjectUtils.compare(lhs.getLastCalculatedDistance(), rhs.getLastCalculatedDistance());
            }
        });
    }

    public void setEntities(final ArrayList<EntityItem> newEntities) {
        // Keeps a copy, taken before clear() empties the adapter's list (which may be the one
        // given), so the caller's list is not changed by the later sort or updates.
        this.entities = new ArrayList<>(newEntities);
        clear();
        addAll(entities);
        // Sorting after addAll orders the adapter's list; with no location, the new items stay in
        // the order given.
        sortEntities();
        notifyDataSetChanged();
    }

    // Holds the views of a grid item
    public class Holder {

        TextView tv;
        ImageView img;
        ImageView imgPartner;
        TextView txtPartner;
        FrameLayout gridItem;
        TextView distance;
    }

    /**
     * Receives the EntityItem of the clicked row, including its original member or location.
     */
    public static interface OnEntityClick {
        void onEntityClicked(EntityItem entity);
    }

    /**
     * Wraps either source type in one shape for the grid. Exactly one of originalMember and
     * originalLocation is set, which tells which constructor built the item.
     */
    public static class EntityItem {
        final String name;
        final String imageURL;
        final boolean isPartner;
        /**
         * Mutable and written by sortEntities; it stays 0 until a measurement is made.
         */
        float lastCalculatedDistance;
        private final CFLocation location;
        private final EntityMember originalMember;
        private final EntityLocation originalLocation;

        public String getName() {
            return name;
        }

        public String getImageURL() {
            return imageURL;
        }

        public boolean isPartner() {
            return isPartner;
        }

        public CFLocation getLocation() {
            return location;
        }

        public EntityMember getOriginalMember() {
            return originalMember;
        }

        public EntityLocation getOriginalLocation() {
            return originalLocation;
        }

        public float getLastCalculatedDistance() {
            return lastCalculatedDistance;
        }

        public void setLastCalculatedDistance(final float lastCalculatedDistance) {
            this.lastCalculatedDistance = lastCalculatedDistance;
        }

        public EntityItem(final EntityMember entityMember) {
            this.name = entityMember.getEntityName();
            this.imageURL = entityMember.getMultimedia();
            // Members carry no partner flag, so their rows never show the badge.
            this.isPartner = false;
            this.location = entityMember.getLocation();
            this.originalMember = entityMember;
            this.originalLocation = null;
        }

        public EntityItem(final EntityLocation entityLocation) {
            this.name = entityLocation.getName();
            this.imageURL = entityLocation.getImageURL();
            this.isPartner = entityLocation.isPartner();
            this.location = entityLocation.getLocation();
            this.originalLocation = entityLocation;
            this.originalMember = null;
        }

        /**
         * Keeps the input order, one item per element; the adapter sorts them later.
         */
        public static ArrayList<EntityItem> convertLocations(final List<EntityLocation> locations) {
            final ArrayList<EntityItem> list = new ArrayList<>();
            for (final EntityLocation entity : locations) {
                list.add(new EntityItem(entity));
            }
            return list;
        }

        /**
         * Same as convertLocations, but for members, whose items never show the partner badge.
         */
        public static ArrayList<EntityItem> convertMembers(final List<EntityMember> locations) {
            final ArrayList<EntityItem> list = new ArrayList<>();
            for (final EntityMember entity : locations) {
                list.add(new EntityItem(entity));
            }
            return list;
        }
    }

}
