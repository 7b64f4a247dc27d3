/*
 * Binds trip profiles to list rows that show a name, an icon tinted with the subtitle color and a
 * check mark. A row click saves the profile id to preferences, moves the check from lastView to
 * the clicked row, and reports the position to the listener. Because getView sets each row's check
 * from selectedPosition, recycled rows redraw the correct state.
 */
package pt.beware.wdaa.tripType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.PreferencesManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Configuration;

public class TripTypeAdapter extends ArrayAdapter<Configuration.TripProfile> {
    private OnTripSelectedListener mListener;
    private LayoutInflater inflater;
    final int imgSwitchSelected = R.drawable.checkselected3x;
    final int imgSwitch = R.drawable.checkbig3x;
    private Drawable switchChecked;

    /**
     * Row view that last showed the check; SelectItem resets it when another row is clicked.
     */
    private View lastView = null;

    /** The position of the checked profile, or -1 before any click. */
    private int selectedPosition = -1;

    /**
     * The simple_list_item_1 resource goes only to ArrayAdapter; getView inflates its own row
     * layout.
     */
    public TripTypeAdapter(Context context, List<Configuration.TripProfile> objects, OnTripSelectedListener listener) {
        this(context, android.R.layout.simple_list_item_1, objects, listener);
    }

    public TripTypeAdapter(Context context, int resource, List<Configuration.TripProfile> objects ,OnTripSelectedListener listener) {
        super(context, resource, objects);
        this.mListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Configuration.TripProfile profile = getItem(position);
        // A new row gets a Holder stored as its tag, so recycled rows skip the findViewById
        // lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.listitems_trip, parent, false);
            Holder holder = new Holder();
            holder.title = (TextView) view.findViewById(R.id.Itemname);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.iconCheck  = (ImageView) view.findViewById(R.id.iconCheck);
            holder.title.setTextColor(Configuration.getSubtitleColor());
            view.setTag(holder);
        }

        Holder holder = (Holder) view.getTag();
        holder.title.setText(profile.getName());
        // The Holder is the Picasso target. The view's tag keeps it reachable, and a new load into
        // the same holder replaces the previous request for that row.
        Picasso.with(getContext()).load(profile.getImageURL()).into(holder);
        // Every bind sets the check from the selected position, so a recycled row never shows a
        // stale check and a rebound selected row keeps its own.
        holder.iconCheck.setImageResource(position == selectedPosition ? R.drawable.check_orange : imgSwitch);
        if (position == selectedPosition) {
            lastView = view;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The id is saved on every click, before the Next button confirms the choice.
                PreferencesManager.setParameter(null, "tripProfileID", profile.getId());
                // lastView must still hold the previous row here, so it is overwritten only after
                // SelectItem runs.
                SelectItem(lastView, v);
                lastView = v;
                selectedPosition = position;
                if (mListener != null) {
                    mListener.onTripSelected(position);
                }
            }
        });
        return view;
    }

    public interface OnTripSelectedListener {
        public void onTripSelected(int pos);

    }

    /**
     * Marks the clicked row as checked and resets the previously checked row, if any.
     */
    public final void SelectItem(View lastView, View actualView) {
        // With no previous row, only the clicked row is checked. A click on the already checked
        // row passes the same view twice: it is reset first, then checked again, so it stays
        // checked.
        if (lastView == null) {
            ImageView imageViewSelect = (ImageView) actualView.findViewById(R.id.iconCheck);
            imageViewSelect.setImageResource(R.drawable.check_orange);
        } else {
            ImageView imageViewSelect = (ImageView) actualView.findViewById(R.id.iconCheck);
            ImageView imageViewSelectLast = (ImageView) lastView.findViewById(R.id.iconCheck);
            imageViewSelectLast.setImageResource(imgSwitch);
            // Clears any background drawable on the previous check icon along with resetting its
            // image.
            imageViewSelectLast.setBackgroundDrawable(null);
            imageViewSelect.setImageResource(R.drawable.check_orange);
        }
    }

    static class Holder implements Target {
        TextView title;
        ImageView icon;
        ImageView iconCheck;

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Recolors the loaded icon with the subtitle color and stretches it to fill the view.
            Bitmap recolored = ImageUtils.tintBitmap(bitmap, Configuration.getSubtitleColor());
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setImageBitmap(recolored);


        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

}
