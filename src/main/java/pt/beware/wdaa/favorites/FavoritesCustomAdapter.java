/*
 * Renders favorite points as grid cells showing the localized name, the distance from the
 * currently selected location, the first gallery image and up to three third-party rating badges,
 * plus a click callback. Holder caches a cell's child views in the view's tag and can also fill a
 * cell from raw values through setStuff. CustomTarget receives the rating icons that Picasso
 * loads, then scales, tints and places each one left of its rating text. Rating entries are
 * matched to badges by comparing configured rating type ids with the Types enum values.
 */
package pt.beware.wdaa.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Configuration;

public class FavoritesCustomAdapter<T extends Point> extends ArrayAdapter<T> {

    /**
     * getView attaches a click handler only when this is non-null, so a listener set later applies
     * only to cells bound after that.
     */
    private OnPlaceClickListener<T> clickListener;

    public void setClickListener(OnPlaceClickListener<T> clickListener) {
        this.clickListener = clickListener;
    }

    private LayoutInflater inflater = null;
    List<T> points;
    Context context;

    /**
     * Keeps its own reference to the list, which getCount and getItem read directly.
     */
    public FavoritesCustomAdapter(Context ctx, int resource, List<T> pointsList) {
        super(ctx, resource, pointsList);
        this.points = pointsList;
        this.context = ctx;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FavoritesCustomAdapter(Context ctx, List<T> pointsList) {
        this(ctx, 0, pointsList);
    }

    @Override
    public int getCount() {
        // A null list yields zero cells instead of an exception.
        return points == null ? 0 : points.size();
    }

    @Override
    public T getItem(int i) {
        return points == null ? null : points.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions rather than points.
        return i;
    }

    /**
     * A view is inflated and given a Holder only when there is nothing to recycle. Because a
     * recycled view carries the previous point's state, every bind resets the title visibility,
     * the distance, the image, the ratings visibility and the click handler.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final T p = getItem(position);

        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.experience_grid_item, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }

        holder = (Holder) convertView.getTag();

        holder.txtTitle.setVisibility(View.INVISIBLE);
        holder.tv.setText(Localization.tf(p.getName()));

        Location l = LocationManager.getManager().getCurrentSelectedLocation();

        if (l != null) {
            // setDistanceTo stores the distance on the Point itself, and getLastDistance then
            // reads it back; no location hides the distance row.
            p.setDistanceTo(l);
            holder.setDistance(UnitUtils.stringForDistance(p.getLastDistance()));
        } else {
            holder.setDistance(null);
        }

        holder.setImage(p.getFirstGalleryString());

        // Ratings are hidden for B2B and for points with a null or empty rating list; otherwise a
        // copy of the list is passed to the holder.
        if(Registry.isB2B() || p.getRatings() == null ||  p.getRatings().isEmpty()) {
            holder.ratingsContainer.setVisibility(View.GONE);
        }else{
            final List<Point.RatingPoints> ratings = new ArrayList<>(p.getRatings());
            holder.setRating(ratings);
        }

        if (clickListener != null) {
            // The handler captures this position's point and replaces any handler left by the
            // previous bind.
            holder.selectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onPlaceClick(p);
                }
            });
        }

        return convertView;

    }


    public static class Holder {
        TextView txtTitle;
        TextView tv;
        TextView txtDistance;
        ImageView img;
        ImageView imgDistance;

        View ratingsContainer;
        TextView fsRating;
        CustomTarget fsTarget;
        TextView tripAdvisorRating;
        CustomTarget tripAdvisorTarget;
        TextView yelpRating;
        CustomTarget yelpTarget;

        View selectorView;

        /**
         * Theme colour used for every text in the cell and for the distance pin's tint.
         */
        private final int color = BaseApp.theme().colorOverImage();
        private Context context;

        public Holder(View convertView) {
            this.context = convertView.getContext();

            txtTitle = (TextView)convertView.findViewById(R.id.txtDestinationExperience);
            tv = (TextView) convertView.findViewById(R.id.txtNameExperience);
            txtDistance = (TextView) convertView.findViewById(R.id.txtDistanceExperience);
            img = (ImageView) convertView.findViewById(R.id.imgExperience);
            imgDistance = (ImageView)convertView.findViewById(R.id.imgDistance);

            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ratingsContainer = convertView.findViewById(R.id.ratingsContainer);
            selectorView = convertView.findViewById(R.id.selectorView);

            tv.setTextColor(color);
            txtTitle.setTextColor(color);
            txtDistance.setTextColor(color);

            initRatings(convertView);

            txtDistance.setTextColor(color);

        }

        private void initRatings(View convertView) {
            fsRating = (TextView) convertView.findViewById(R.id.fsRating);
            yelpRating = (TextView) convertView.findViewById(R.id.yelpRating);
            tripAdvisorRating = (TextView) convertView.findViewById(R.id.tripAdvisorRating);

            // Icon sizes are 11x14 dp for Foursquare, 20x12 dp for TripAdvisor and the 12x12 dp
            // default for Yelp. The targets are kept as fields because Picasso holds a Target only
            // weakly, so an unreferenced target could be collected before its icon arrives.
            fsTarget = new CustomTarget(fsRating, ImageUtils.dp2px(11), ImageUtils.dp2px(14), context);
            tripAdvisorTarget = new CustomTarget(tripAdvisorRating, ImageUtils.dp2px(20), ImageUtils.dp2px(12), context );
            yelpTarget = new CustomTarget(yelpRating, context);

            fsRating.setTextColor(color);
            yelpRating.setTextColor(color);
            tripAdvisorRating.setTextColor(color);

            fsRating.setTextSize(14);
            yelpRating.setTextSize(14);
            tripAdvisorRating.setTextSize(14);

        }

        /**
         * All three badges are hidden first, and then each rating whose configured type matches a
         * Types value is shown with its icon. Entries with no configured type, or a type outside
         * the enum, are skipped, and a repeated type keeps the last text. Example: configured ids
         * 1 and 4 show Foursquare and Yelp, while TripAdvisor stays gone.
         */
        public void setRating(List<Point.RatingPoints> ratings) {
            ratingsContainer.setVisibility(View.VISIBLE);

            fsRating.setVisibility(View.GONE);
            yelpRating.setVisibility(View.GONE);
            tripAdvisorRating.setVisibility(View.GONE);

            for (Point.RatingPoints rating : ratings) {
                Configuration.RatingTypes type = Configuration.getConfiguration().getRatingType(rating.getRatingTypeId());
                if (type != null) {
                    String ratingStr = String.valueOf(rating.getRating());
                    if (type.getRatingID() == Types.FOURSQUARE.getType()) {
                        fsRating.setVisibility(View.VISIBLE);
                        fsRating.setText(ratingStr);
                        Picasso.with(context).load(type.getIconImagePath()).into(fsTarget);
                    } else if (type.getRatingID() == Types.YELP.getType()) {
                        yelpRating.setVisibility(View.VISIBLE);
                        yelpRating.setText(ratingStr);
                        Picasso.with(context).load(type.getIconImagePath()).into(yelpTarget);
                    } else if (type.getRatingID() == Types.TRIPADVISOR.getType()) {
                        tripAdvisorRating.setVisibility(View.VISIBLE);
                        tripAdvisorRating.setText(ratingStr);
                        Picasso.with(context).load(type.getIconImagePath()).into(tripAdvisorTarget);
                    }
                }
            }
        }

        /**
         * A null text hides both the distance and the pin. The tinted pin is created once and kept
         * when the view is recycled.
         */
        public void setDistance(@Nullable String text) {
            if (text != null) {
                txtDistance.setText(text);
                txtDistance.setVisibility(View.VISIBLE);
                imgDistance.setVisibility(View.VISIBLE);
                if (imgDistance.getDrawable() == null) {
                    imgDistance.setImageDrawable(ImageUtils.tint(context.getResources(), R.drawable.map_pin, color));
                }
            } else {
                txtDistance.setVisibility(View.GONE);
                imgDistance.setVisibility(View.GONE);
            }
        }

        public void setImage(String url) {
            UIL.displayIcon(url, img);
        }

        /**
         * Distance text is computed only when both the point's location and the selected location
         * exist; otherwise null hides the distance row.
         */
        public void setStuff(String name, RCLocation pointLocation, String imageUrl, List<Point.RatingPoints> ratings) {
            String text = null;
            Location l = LocationManager.getManager().getCurrentSelectedLocation();
            if (null != pointLocation && null != l)
                text = UnitUtils.stringForDistance(pointLocation.distanceTo(l));
            this.setStuff(name, text, imageUrl, ratings);
        }

        /**
         * Repeats getView's binding for raw values. The name is shown as given, and
         * CollectionUtils.isEmpty treats a null rating list like an empty one.
         */
        public void setStuff(String name, String distanceText, String imageUrl, List<Point.RatingPoints> ratings) {

            txtTitle.setVisibility(View.INVISIBLE);
            tv.setText(name);
            this.setDistance(distanceText);
            this.setImage(imageUrl);

            if (Registry.isB2B() || CollectionUtils.isEmpty(ratings)) {
                this.ratingsContainer.setVisibility(View.GONE);
            } else {
                this.setRating(ratings);
            }
        }

    }


    public static class CustomTarget implements Target {

        private final int color = BaseApp.theme().colorOverImage();
        private TextView tv;
        private int w;
        private int h;
        private Context context;

        public CustomTarget(TextView tv, int w, int h, Context ctx) {
            this.tv = tv;
            this.w = w;
            this.h = h;
            this.context= ctx;
        }

        public CustomTarget(TextView tv, Context ctx) {
            this(tv, ImageUtils.dp2px(12), ImageUtils.dp2px(12), ctx);
        }


        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is scaled to w by h pixels without filtering, then tinted. Bounds must be
            // set explicitly because setCompoundDrawables, unlike its intrinsic-bounds variant,
            // draws with the bounds it is given.
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, w, h, false);
            Drawable d = ImageUtils.tint(context.getResources(), resized, color);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            tv.setCompoundDrawables(d, null, null, null);
            int padding = ImageUtils.dp2px(6);
            tv.setCompoundDrawablePadding(padding);

        }

        /**
         * A failed load leaves any icon already set on the TextView in place.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    public interface OnPlaceClickListener<T> {

        public void onPlaceClick(T p);

    }

    /**
     * Ids compared against the configuration's rating type ids; the values are 1, 2 and 4.
     */
    enum Types {
        FOURSQUARE(1), TRIPADVISOR(2), YELP(4);
        private int mType;

        Types(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }


}
