/*
 * Builds and binds the grid cells for a list of points, each cell showing a point's name,
 * distance, bookable badge, category icon, first gallery photo and any configured ratings. The
 * adapter hands each recycled or new PoiCell to PoiCell.setup, which updates the distance on every
 * bind but reloads the other content only when the cell gets a different point. Ratings and photo
 * names are fetched as Bolts tasks on the shared EXECUTOR and applied on the UI thread. Each
 * callback first checks that the cell still holds the point it was started for, because a recycled
 * cell may have moved on to another point.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.MySightPOI;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.favorites.FavoritesCustomAdapter;
import pt.beware.wdaa.services.Configuration;

public class PlacesAdapter<T extends Point> extends BasePoiAdapter<T, PlacesAdapter.PoiCell<T>> {

    /**
     * A cached pool shared by every cell for its rating and gallery tasks: threads are created as
     * needed and idle ones are reused.
     */
    static final Executor EXECUTOR = Executors.newCachedThreadPool();
    protected LayoutInflater inflater;
    /**
     * Read once when the adapter is created and passed to every cell as the prefix for gallery
     * photo names.
     */
    private String baseMultimediaUrl = Registry.getBaseMultimediaUrl();

    public PlacesAdapter(Context context, List<T> pointsBetter) {
        super(context, pointsBetter);
    }

    @Override
    protected void setup(Context context) {
        super.setup(context);
    }


    @Override
    protected PoiCell<T> instantiateView(ViewGroup parent) {
        return new PoiCell<>(parent.getContext(), baseMultimediaUrl);
    }

    @Override
    protected void setupView(PoiCell<T> view, T item) {
        view.setup(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view asked for position 0 while more than five rows are scrolled past is
        // hidden and returned without rebinding. For example, with first visible position 6,
        // position 0 comes back GONE. In every other case a recycled view is made visible again
        // before the base adapter binds it, so a cell hidden earlier does not stay hidden. A
        // freshly created view is never hidden.
        int firstVisible = ((AdapterView) parent).getFirstVisiblePosition();
        if (convertView != null){
            // hide the recycled first cell while the list is scrolled far down
            if (position == 0 && firstVisible > 5){
                convertView.setVisibility(View.GONE);
                return convertView;
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        }

        convertView = super.getView(position, convertView, parent);
        return convertView;
    }

    /**
     * One grid cell, which is also its own click handler. The point field records the last point
     * bound. Async callbacks compare against it by reference to discard results for a point the
     * cell no longer shows.
     */
    static class PoiCell<T extends Point> extends FrameLayout implements View.OnClickListener {
        ImageView imageView;
        TextView title;
        T point;
        ImageView routeView;
        ImageView icon;
        TextView distanceView;
        View selectorView;
        TextView bookable;
        /**
         * Theme colour for text and icons drawn over the photo, read once per cell at
         * construction.
         */
        public final int COLOR = BaseApp.theme().colorOverImage();
        TextView fsRating;
        TextView yelpRating;
        TextView tripAdvisorRating;
        View ratingsContainer;
        List<Configuration.RatingTypes> ratingTypes;
        FavoritesCustomAdapter.CustomTarget fsTarget;
        FavoritesCustomAdapter.CustomTarget yelpTarget;
        FavoritesCustomAdapter.CustomTarget tripAdvisorTarget;
        private String mBaseMultimediaUrl;

        public PoiCell(Context context) {
            super(context);
        }

        public PoiCell(Context context, String baseMultimediaUrl) {
            super(context);
            // Inflates the item layout into this FrameLayout itself, so every findViewById below
            // searches the cell's own children.
            inflate(context, R.layout.poi_grid_item, this);
            mBaseMultimediaUrl = baseMultimediaUrl;

            Utils.setBottomShadow(findViewById(R.id.shadow));

            this.imageView = (ImageView) findViewById(R.id.image);
            this.title = (TextView) findViewById(R.id.title);
            this.routeView = (ImageView) findViewById(R.id.route_icon);
            this.icon = (ImageView) findViewById(R.id.icon);
            this.distanceView = (TextView) findViewById(R.id.distance);
            ratingsContainer = findViewById(R.id.ratingsContainer);
            this.bookable   = (TextView) findViewById(R.id.bookable);
            this.selectorView = findViewById(R.id.selectorView);
            selectorView.setOnClickListener(this);
            // The cell stores itself as its tag, so code that reads the view's tag gets the
            // PoiCell back.
            setTag(this);
            distanceView.setTextColor(COLOR);
            title.setTextColor(COLOR);

            fsRating = (TextView) findViewById(R.id.fsRating);
            yelpRating = (TextView) findViewById(R.id.yelpRating);
            tripAdvisorRating = (TextView) findViewById(R.id.tripAdvisorRating);

            // Each rating TextView gets a CustomTarget, which Picasso later loads that rating's
            // icon into; Foursquare and TripAdvisor get explicit pixel sizes.
            fsTarget = new FavoritesCustomAdapter.CustomTarget(fsRating, ImageUtils.dp2px(11), ImageUtils.dp2px(14), getContext());
            tripAdvisorTarget = new FavoritesCustomAdapter.CustomTarget(tripAdvisorRating, ImageUtils.dp2px(20), ImageUtils.dp2px(12), getContext());
            yelpTarget = new FavoritesCustomAdapter.CustomTarget(yelpRating, getContext());

            fsRating.setTextColor(COLOR);
            yelpRating.setTextColor(COLOR);
            tripAdvisorRating.setTextColor(COLOR);

            // A copy of the configured rating types, taken once per cell. getRatingType searches
            // it to match rating entries by id.
            ratingTypes = new ArrayList<>(Configuration.getConfiguration().getRatings());

            ImageUtils.tint(icon, COLOR);
            ImageUtils.tint(routeView, COLOR);
            BaseApp.theme().setColorsOnButtonOverImage(bookable);

            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, title);
            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, distanceView, fsRating, yelpRating, tripAdvisorRating);

        }

        /**
         * Distance is written on every call because it can change for the same point. The
         * remaining content is rebuilt only when the point differs by equals from the one already
         * shown. That skips reloading images and ratings when a cell is rebound to the same point.
         */
        public void setup(@NonNull final T _point) {
            boolean isSameView = _point.equals(point);
            distanceView.setText(distanceToText(_point.getLastDistance()));

            if (!isSameView) {
                point = _point;
                title.setText(_point.getName());

                // In B2B mode no ratings are fetched; setRating(null) just hides the ratings
                // container.
                if (Registry.isB2B()){
                    setRating(null);
                } else {
                    _point.getRatingsTask(EXECUTOR).onSuccess(new Continuation<ArrayList<Point.RatingPoints>, Void>() {
                        @Override
                        public Void then(Task<ArrayList<Point.RatingPoints>> task) throws Exception {
                            // Reference check: if the cell was rebound to another point before the
                            // task finished, the result belongs to the old point and is dropped.
                            if (point != _point) {
                                return null;
                            }
                            setRating(task.getResult());
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                }

                if (_point.isRequestable()) {
                    bookable.setVisibility(VISIBLE);
                } else {
                    bookable.setVisibility(GONE);
                }

                String url = MySightPOI.iconForPoint(_point);

                if (url != null) {
                    icon.setVisibility(VISIBLE);
                    UIL.displayIcon(url, icon);
                } else {
                    icon.setVisibility(GONE);
                }
                // A null photo name leaves the cell without a photo.
                imageView.setImageDrawable(null);
                // The photo is cleared first so a recycled cell does not show the previous point's
                // image while the gallery name loads.
                _point.getFirstGalleryStringTask(EXECUTOR).onSuccess(new Continuation<String, Void>() {
                    @Override
                    public Void then(Task<String> task) throws Exception {
                        if (point != _point) {
                            return null;
                        }
                        String s = task.getResult();
                        if (s != null) {
                            // The gallery task yields only a name, which is appended to the base
                            // multimedia URL to form the full address to load.
                            UIL.displayPhoto(mBaseMultimediaUrl + s, imageView);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        }


        /**
         * An empty or null list hides the whole container. Otherwise all three rating views start
         * hidden and each entry whose type id is configured shows its own view. For example, a
         * single Foursquare entry with rating 8.5 shows only fsRating reading "8.5". Entries with
         * unknown type ids are skipped. Types other than Foursquare, Yelp and TripAdvisor are
         * ignored.
         */
        private void setRating(@Nullable List<Point.RatingPoints> result) {
            if (CollectionUtils.isEmpty(result)) {
                ratingsContainer.setVisibility(GONE);
            } else {
                ratingsContainer.setVisibility(VISIBLE);
                Log.d("GridPoi", "Settings rating size: " + result.size());
                // Resetting all three first keeps a recycled cell from showing ratings left over
                // from its previous point.
                fsRating.setVisibility(GONE);
                yelpRating.setVisibility(GONE);
                tripAdvisorRating.setVisibility(GONE);
                for (Point.RatingPoints ratingPoints : result) {
                    Configuration.RatingTypes type = getRatingType(ratingPoints.getRatingTypeId());
                    if (type != null) {
                        String rating = String.valueOf(ratingPoints.getRating());
                        if (type.getRatingID() == Configuration.Types.FOURSQUARE.getType()) {
                            fsRating.setVisibility(VISIBLE);
                            // The icon is requested only while the view's text is still empty,
                            // that is the first time this cell shows this rating. Once any rating
                            // text is set it stays through rebinds, so later binds only change the
                            // number.
                            if (StringUtils.isEmpty(fsRating.getText())) {
                                Picasso.with(getContext()).load(type.getIconImagePath()).into(fsTarget);
                            }
                            fsRating.setText(rating);
                        } else if (type.getRatingID() == Configuration.Types.YELP.getType()) {
                            yelpRating.setVisibility(VISIBLE);
                            if (StringUtils.isEmpty(yelpRating.getText())) {
                                Picasso.with(getContext()).load(type.getIconImagePath()).into(yelpTarget);
                            }
                            yelpRating.setText(rating);
                        } else if (type.getRatingID() == Configuration.Types.TRIPADVISOR.getType()) {
                            Log.d("GridPoi", "Set trip advisor: " + type.getIconImagePath());
                            tripAdvisorRating.setVisibility(VISIBLE);
                            if (StringUtils.isEmpty(tripAdvisorRating.getText())) {
                                Picasso.with(getContext()).load(type.getIconImagePath()).into(tripAdvisorTarget);
                            }
                            tripAdvisorRating.setText(rating);
                        }
                    }
                }
            }
        }

        /**
         * Linear search by rating id; returns null when no configured type matches, which makes
         * setRating skip that entry.
         */
        private Configuration.RatingTypes getRatingType(int ratingTypeId) {
            for (Configuration.RatingTypes ratingTypes : ratingTypes) {
                if (ratingTypes.getRatingID() == ratingTypeId) {
                    return ratingTypes;
                }
            }
            return null;
        }

        @Override
        public void onClick(View v) {
            // Opens whichever point the cell holds at click time, which is the last one passed to
            // setup.
            openPoint(getContext(), point);
        }
    }
}
