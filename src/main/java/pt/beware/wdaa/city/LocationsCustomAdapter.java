/*
 * Binds LocationsB2C entries to grid cells, ordered by distance from the device's last known
 * position. The constructor keeps the caller's list, and sortLocations stores a fresh distance on
 * each entry and sorts that list in place. getView fills each cell with the name, the
 * accommodation and experience counts, and an image loaded through Picasso. Taps on a cell go to
 * the OnLocationClick listener when one has been set.
 */
package pt.beware.wdaa.city;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.Log;
import com.squareup.picasso.Picasso;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.LocationsB2C;

public class LocationsCustomAdapter extends ArrayAdapter<LocationsB2C> {

    public interface OnLocationClick {
        void onLocationClicked(LocationsB2C location);
    }

    /**
     * Null until setOnLocationClickListener is called; clicks made while it is null are dropped.
     */
    private OnLocationClick mListener = null;

    public void setOnLocationClickListener(OnLocationClick listener) {
        mListener = listener;
    }

    /**
     * Kept in each cell's view tag so that recycled cells skip the findViewById lookups.
     */
    public class Holder {
        TextView tv;
        TextView hotels;
        TextView places;
        ImageView img;
    }

    private List<LocationsB2C> locations;

    private android.view.LayoutInflater inflater;

    public LocationsCustomAdapter(Context context, int textViewResourceId, List<LocationsB2C> objects) {
        super(context, textViewResourceId, objects);
        this.locations = objects;
        // The list is sorted once, before any cell is built. A later change of position does not
        // reorder the grid unless sortLocations runs again.
        sortLocations();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return locations != null ? locations.size() : 0;
    }

    @Override
    public LocationsB2C getItem(int position) {
        return locations != null ? locations.get(position) : null;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {

        final LocationsB2C location = getItem(position);

        // This holder is filled only when a new cell is inflated; a recycled cell keeps the holder
        // already in its tag, which is read below in both cases.
        Holder newHolder = new Holder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.location_grid_item, parent, false);
            newHolder.tv = (TextView) convertView.findViewById(R.id.txtNameLocation);
            newHolder.hotels = (TextView) convertView.findViewById(R.id.txtHotels);
            newHolder.places = (TextView) convertView.findViewById(R.id.txtPlaces);
            newHolder.img = (ImageView) convertView.findViewById(R.id.imgLocation);
            // Colors are applied only at inflation, so a recycled cell keeps the subtitle color it
            // was created with.
            newHolder.tv.setTextColor(Configuration.getSubtitleColor());
            newHolder.hotels.setTextColor(Configuration.getSubtitleColor());
            newHolder.places.setTextColor(Configuration.getSubtitleColor());
            newHolder.img.setScaleType(ImageView.ScaleType.FIT_XY);

            convertView.setTag(newHolder);
        }

        Holder holder = (Holder) convertView.getTag();
        holder.tv.setText(location.getNameCode());
        // For example, a totalHotels value of 12 gives "12 Accommodations". The suffixes are fixed
        // English text, which is why the lint check is suppressed.
        holder.hotels.setText(String.valueOf(location.totalHotels()) + " Accommodations");
        holder.places.setText(String.valueOf(location.totalPlaces()) + " Experiences");
        Picasso.with(getContext()).load(location.imageURL()).fit().centerCrop().into(holder.img);
        // The listener is replaced on every bind so that a recycled cell reports the location it
        // now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLocationClicked(location);
                }
            }
        });

        return convertView;

    }


    public void sortLocations() {
        // With no last known position, no distance is updated and the sort uses whatever distances
        // the entries already hold.
        Location loc = LocationManager.getManager().getLastLocation();

        Log.d("LOCATIONS", "Location we have: " + loc);
        if (loc != null) {
            for (LocationsB2C location : locations) {
                location.setLastDistance(loc);
            }
        }
        Log.d("LOCATIONS", "Sort locations");

        sort(new Comparator<LocationsB2C>() {
            @Override
            public int compare(LocationsB2C lhs, LocationsB2C rhs) {
                // ObjectUtils.compare places a null distance before any non-null one, so entries
                // without a distance come first. Otherwise nearer entries come first; for example,
                // 2.5 sorts before 10.0.
                return ObjectUtils.compare(lhs.getLastDistance(), rhs.getLastDistance());
            }
        });
    }

}
