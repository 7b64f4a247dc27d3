/*
 * Lists event type names as filter rows that can be toggled. Each row shows a tinted check icon,
 * or a white selection icon when its type is in selectedTypes. A click notifies the listener, adds
 * the type to selectedTypes or removes it, and swaps the icon. Only a selecting click records a
 * statistics filter event. setIcon reads selectedTypes on every bind, so selections survive row
 * recycling.
 */
package pt.beware.wdaa.agenda.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.Configuration;

public class ClariceFilterAdapter extends ArrayAdapter<String> {

    private static final String TAG = "ClariceFilterAdapter";
    private OnTypeSelected mListener;
    /**
     * Backs getCount and getItem; setTypesAndUpdate replaces it.
     */
    private List<String> mTypes;
    /**
     * Types currently toggled on. After setSelectedTypes, clicks add to and remove from the
     * caller's list directly.
     */
    private List<String> selectedTypes = new ArrayList<>();

    public ClariceFilterAdapter(Context context, int resource, List<String> types, OnTypeSelected listener) {
        super(context, resource, types);
        this.mListener = listener;
        this.mTypes = types;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String type = getItem(position);

        // Inflation and view lookups happen only for a new row; recycled rows reuse the tagged
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.agenda_type_row, parent, false);

            TypeHolder typeHolder = new TypeHolder();
            typeHolder.iv = (ImageView) convertView.findViewById(R.id.icon);
            typeHolder.tv = (TextView) convertView.findViewById(R.id.type);

            convertView.setTag(typeHolder);
        }

        TypeHolder typeHolder = (TypeHolder) convertView.getTag();

        typeHolder.tv.setTextColor(Configuration.getSubtitleColor());
        typeHolder.tv.setText(type);

        setIcon(typeHolder.iv, type);

        // The listener is told on every click, whether it selects or deselects, before the toggle
        // runs.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.selectedType(type);

                // The icon is taken from the clicked row, which is bound to type at that point.
                ImageView iv = (ImageView) v.findViewById(R.id.icon);

                // A type not yet selected is added and gets the white icon; a selected type is
                // removed and returns to the tinted check.
                if (!selectedTypes.contains(type)) {
                    iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selection_white));
                    selectedTypes.add(type);

                    // STATISTICS ---------------------------------------
                    StatisticConstants.Events.filter(type);
                } else {
                    Drawable bd = ImageUtils.tint(getContext().getResources(), R.drawable.ic_check, Configuration.getSubtitleColor());
                    iv.setImageDrawable(bd);

                    selectedTypes.remove(type);
                }
            }
        });

        return convertView;
    }

    /**
     * Sets the icon from selectedTypes on each bind, so a recycled row does not keep the previous
     * type's icon.
     */
    private void setIcon(ImageView target, final String type) {
        if(selectedTypes.contains(type))
            target.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selection_white));
        else{
            Drawable bd = ImageUtils.tint(getContext().getResources(), R.drawable.ic_check, Configuration.getSubtitleColor());
            target.setImageDrawable(bd);
        }
    }

    @Override
    public String getItem(final int position) {
        return mTypes != null ? mTypes.get(position) : null;
    }

    static class TypeHolder {
        ImageView iv;
        TextView tv;
    }

    @Override
    public int getCount() {
        return mTypes != null ? mTypes.size() : 0;
    }

    public void setTypesAndUpdate(final List<String> types) {
        this.mTypes = types;
        notifyDataSetChanged();
    }

    public interface OnTypeSelected {
        void selectedType(String type);
    }

    /**
     * Keeps the given list itself, not a copy; visible rows update their icons only when next
     * bound.
     */
    public void setSelectedTypes(List<String> selectedTypes) {
        this.selectedTypes = selectedTypes;
    }

    /**
     * Returns the live list, which later clicks keep changing.
     */
    public List<String> getSelectedTypes() {
        return selectedTypes;
    }
}
