/*
 * Renders experience items as grid cells, choosing the cell's text, image URL and ratings by the
 * item's concrete experience type. Each cell view is inflated once and then reused, with its
 * Holder kept in the view's tag. Image URLs join the registry's base multimedia URL with the
 * item's first gallery string.
 */
package pt.beware.wdaa.favorites;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.utils.CFArrayAdapter;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore.HasExperiences;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils.CollectionExperience;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils.EventExperience;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils.ExperienceContent;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils.PointExperience;
import pt.beware.wdaa.favorites.FavoritesCustomAdapter.Holder;

public class MoreExperiencesAdapter extends CFArrayAdapter<ExperienceContent<? extends HasExperiences>> {
    /**
     * Reassigned from the registry on every bound point, event or collection just before it is
     * used.
     */
    private String baseMultimediaUrl;

    public MoreExperiencesAdapter(Context ctx, List<ExperienceContent<? extends HasExperiences>> pointsList) {
        super(ctx, pointsList);
    }

    @Override
    public ExperienceContent<? extends HasExperiences> getItem(int position) {
        return (ExperienceContent<? extends HasExperiences>) super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExperienceContent<? extends HasExperiences> exp = getItem(position);
        // A recycled view already carries its Holder in the tag, so only a fresh inflation needs
        // one; either way the tag read below finds a Holder.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.experience_grid_item, parent, false);
            Holder holder = new Holder(convertView);
            convertView.setTag(holder);
        }
        Holder holder = (Holder) convertView.getTag();
        // Point and event experiences are both read as a Point; content of another class would
        // fail the cast.
        if (exp instanceof PointExperience || exp instanceof EventExperience) {
            Point point = (Point) exp.getContent();
            baseMultimediaUrl = Registry.getBaseMultimediaUrl();
            holder.setStuff(point.getName(), point.getLocation(), baseMultimediaUrl + point.getFirstGalleryString(), point.getRatings());
        } else if (exp instanceof CollectionExperience) {
            Route route = (Route) exp.getContent();
            baseMultimediaUrl = Registry.getBaseMultimediaUrl();
            // Routes have no ratings, so null is passed, and the subtitle is the stop count, e.g.
            // 3 stops gives "3 places".
            holder.setStuff(route.getName(), route.getStopCount() + " places", baseMultimediaUrl + route.getFirstGalleryString(), null);
        } else {
            // Any other experience subtype aborts the row's rendering with an unchecked exception.
            throw new RuntimeException("Puff!");
        }
        return convertView;
    }
}
