/*
 * Presents AdditionalInfo items as collapsible rows showing a name in the body font, a
 * description, multimedia and an icon. instantiateView creates a bare row and setupView fills it
 * from one item.
 */
package pt.beware.wdaa.collections;

import android.content.Context;
import android.view.ViewGroup;

import com.renleren.common.utils.CFArrayAdapter2;

import java.util.List;

import pt.beware.RouteCore.AdditionalInfo;
import pt.beware.wdaa.entity.CollapsibleIconTitleImageDescription;

public class AdditionalInfoAdapter extends CFArrayAdapter2<AdditionalInfo, CollapsibleIconTitleImageDescription> {
    /**
     * Read each time setupView fills a row, so changing it affects only rows filled afterwards.
     */
    public boolean addCircleToAdditionalIconIcons = false;


    public AdditionalInfoAdapter(Context context, List<AdditionalInfo> objects) {
        super(context, objects);
    }

    @Override
    protected CollapsibleIconTitleImageDescription instantiateView(ViewGroup parent) {
        return new CollapsibleIconTitleImageDescription(getContext());
    }

    @Override
    protected void setupView(CollapsibleIconTitleImageDescription row, AdditionalInfo current) {
        row.title(current.getName()).titleUsesBodyFont().description(current.getDescription()).multimedia(current.getMultimedia()).icon(current.getIcon(), addCircleToAdditionalIconIcons);
    }

    @Override
    public boolean isEnabled(int position) {
        AdditionalInfo additionalInfo = getItem(position);
        // Rows with neither a description nor multimedia report as disabled, so the list treats
        // them as not clickable; for example, an entry with only a name cannot be tapped.
        return additionalInfo.getDescription() != null || additionalInfo.getMultimedia() != null;
    }
}
