/*
 * Draws one stop of a route: a stop marker, name, image, distance and up to three rating labels
 * with icons. setup inflates the layout, caches the child views, copies the configured rating
 * types, and creates one Picasso target per rating label. setupWithRoutePoint then fills these
 * views for a given route and point. Routes of type no_sequence show a remote icon and no
 * connecting line. Other routes show the stop number, plus a line only when drawLine(true) was
 * called before setupWithRoutePoint. Rating icons arrive through the CustomTarget subclasses,
 * which scale and tint each bitmap and attach it to the left of its label.
 */
package pt.beware.wdaa.collections;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseDiagramStop;
import pt.beware.RouteCore.Utils;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Configuration;

/**
 * route, routePoint and openPointDetailsAction are not declared here and come from
 * BaseDiagramStop.
 */
public class DiagramStop extends BaseDiagramStop {

    public static final int POINT_SIZE_DP = 30;
    public static final int heightDP = 200;
    public static final int ballWidthDP = 30;
    public static final int leftMarginDP = 13;
    /**
     * These pixel sizes are computed once, when the class loads, from the dp constants above.
     */
    public static int heightPX = ImageUtils.dp2px(heightDP);
    public static final int leftMarginPX = ImageUtils.dp2px(leftMarginDP);
    public static final int ballWidthPX = ImageUtils.dp2px(ballWidthDP);
    private static final String TAG = "DiagramStop";
    private final int colorOverWhite = BaseApp.theme().colorOverWhite();
    private final int colorOverColorOverWhite = BaseApp.theme().colorOverColorOverWhite();

    private String baseMultimediaUrl;
    // View
    private TextView pointName;
    private ImageView imageView;
    private ImageView pointIcon;
    private TextView textIcon;
    private View line;
    /**
     * Read only inside setupWithRoutePoint, so it must be set beforehand to take effect;
     * no_sequence routes ignore it.
     */
    private boolean drawLine;
    private ImageView imgDistance;
    private TextView txtDistance;

    public DiagramStop(Context context) {
        super(context);
    }

    public DiagramStop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DiagramStop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DiagramStop(Context context, BaseDiagramStop previousDiagramStop) {
        super(context, previousDiagramStop);
    }

    @Override
    protected void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.b2c_route_stop_item, this);

        baseMultimediaUrl = Registry.getBaseMultimediaUrl();

        // The configured rating types are copied into a new list, which getRatingType then
        // searches.
        ratingTypes = new ArrayList<>(Configuration.getConfiguration().getRatings());

        line = findViewById(R.id.line);
        pointName = (TextView) findViewById(R.id.pointName);
        imageView = (ImageView) findViewById(R.id.image);

        imgDistance = (ImageView) findViewById(R.id.imgDistanceRoute);
        txtDistance = (TextView) findViewById(R.id.txtDistanceRoute);

        pointIcon = (ImageView) findViewById(R.id.point_img);
        textIcon = (TextView) findViewById(R.id.text_icon);

        int textColor = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);

        pointName.setTextColor(textColor);

        fsRating = (TextView) findViewById(R.id.fsRating);
        yelpRating = (TextView) findViewById(R.id.yelpRating);
        tripAdvisorRating = (TextView) findViewById(R.id.tripAdvisorRating);

        fsRating.setTextColor(textColor);
        yelpRating.setTextColor(textColor);
        tripAdvisorRating.setTextColor(textColor);
        txtDistance.setTextColor(textColor);

        ImageUtils.tint(imgDistance, textColor);

        // The targets are kept in fields because Picasso holds targets only weakly, and a target
        // with no other reference could be collected before its icon arrives.
        fsTarget = new FsTarget(fsRating);
        tripAdvisorTarget = new TripAdvisorTarget(tripAdvisorRating);
        yelpTarget = new YelpTarget(yelpRating);

        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, pointName, txtDistance, fsRating, yelpRating,
                tripAdvisorRating);
    }

    @Override
    public void setupWithRoutePoint(Route route, RoutePoint routePoint) {
        this.route = route;
        this.routePoint = routePoint;

        // getStopNumber(true) supplies both the view tag and, for sequenced routes, the number
        // label.
        setTag(routePoint.getStopNumber(true));


        if (route.getType() == Route.RouteType.no_sequence) {
            pointIcon.setVisibility(VISIBLE);
            textIcon.setVisibility(GONE);

            // The marker background takes the over-white color. SRC_ATOP then recolors only the
            // icon's opaque pixels with the contrasting color.
            ImageUtils.tint(pointIcon.getBackground(), colorOverWhite);
            pointIcon.setColorFilter(new PorterDuffColorFilter(colorOverColorOverWhite, PorterDuff.Mode.SRC_ATOP));

            Picasso.with(getContext())
                    .load(routePoint.icon_link)
                    .fit()
                    .centerCrop()
                    .into(pointIcon);

            line.setVisibility(GONE);
        } else {
            pointIcon.setVisibility(GONE);
            textIcon.setVisibility(VISIBLE);

            ImageUtils.tint(textIcon.getBackground(), colorOverWhite);
            textIcon.setTextColor(colorOverColorOverWhite);
            textIcon.setText(String.valueOf(routePoint.getStopNumber(true)));

            // A sequenced stop shows its connecting line in the over-white color only when
            // drawLine(true) was set.
            if (drawLine) {
                line.setVisibility(VISIBLE);
                line.setBackgroundColor(colorOverWhite);
            } else {
                line.setVisibility(GONE);
            }
        }

        pointName.setText(routePoint.getName());

        setImage(imageView, routePoint);

        // A null last distance gives an empty label.
        txtDistance.setText(distanceToText(routePoint.getLastDistance()));
        setOnClickListener(openPointDetailsAction);

        Log.d(TAG, "Ratings size: " + (routePoint.getRatings() != null ? routePoint.getRatings().size() : 0));

        // Ratings are shown only outside B2B builds and only for a non-null, non-empty list. The
        // list is copied before setRating walks it.
        if (!Registry.isB2B() && routePoint.getRatings() != null && !routePoint.getRatings().isEmpty()) {
            List<Point.RatingPoints> ratings = new ArrayList<>(routePoint.getRatings());
            setRating(ratings);
        }
    }

    /**
     * Each rating is matched to a configured type by id, and an id missing from configuration is
     * skipped. A matched type whose id is not 1, 2 or 4 sets no label. The text is set at once,
     * while the icon loads asynchronously into the label's target.
     */
    private void setRating(List<Point.RatingPoints> ratings) {
        for (Point.RatingPoints rating : ratings) {
            Configuration.RatingTypes type = getRatingType(rating.getRatingTypeId());
            Log.d("MainExp", "Type is: " + type);
            Log.d("MainExp", "The rating for type is: " + rating.getRating());

            if (type != null) {
                String ratingStr = String.valueOf(rating.getRating());
                if (type.getRatingID() == Types.FOURSQUARE.getType()) {
                    fsRating.setText(ratingStr);
                    Picasso.with(getContext()).load(type.getIconImagePath()).into(fsTarget);
                } else if (type.getRatingID() == Types.YELP.getType()) {
                    yelpRating.setText(ratingStr);
                    Picasso.with(getContext()).load(type.getIconImagePath()).into(yelpTarget);
                } else if (type.getRatingID() == Types.TRIPADVISOR.getType()) {
                    tripAdvisorRating.setText(ratingStr);
                    Picasso.with(getContext()).load(type.getIconImagePath()).into(tripAdvisorTarget);
                }
            }
        }
    }

    /**
     * Holds the numeric ids that setRating compares with Configuration.RatingTypes.getRatingID to
     * choose a label.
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

    /**
     * Filled in setup. getRatingType scans it in order and returns the first type with a matching
     * id, so among duplicates the first wins. It returns null when no type matches.
     */
    List<Configuration.RatingTypes> ratingTypes;
    private Configuration.RatingTypes getRatingType(int typeId) {
        for (Configuration.RatingTypes type : ratingTypes) {
            if (type.getRatingID() == typeId) {
                return type;
            }
        }
        return null;
    }

    /**
     * intValue truncates before formatting, so 152.9 becomes 152; a null input yields an empty
     * string.
     */
    protected static String distanceToText(@Nullable Float distanceTo) {
        return distanceTo != null ? UnitUtils.stringForDistance(distanceTo.intValue()) : "";
    }

    /**
     * Selection state has no visual effect on this view.
     */
    @Override
    public void setBottomLineSelected(boolean isSelected) {
    }

    @Override
    protected void clearCaches() {
        // Nothing to cache
    }

    /**
     * Only stores the flag; it is applied on the next setupWithRoutePoint.
     */
    @Override
    public void drawLine(boolean drawLine) {
        this.drawLine = drawLine;
    }

    /**
     * Uses the first gallery entry, preferring the file under the local media directory and
     * otherwise the base multimedia URL plus the same path. With no gallery entry the image view
     * is left untouched.
     */
    private void setImage(ImageView target, RoutePoint routePoint) {
        if (routePoint.getMultimedia().getFirst("gallery") != null) {
            File f = new File(Utils.getFullPath(""), routePoint.getMultimedia().getFirst("gallery"));

            RequestCreator rc;

            if (f.exists()) {
                Log.d(TAG, "We have an image in disk");
                rc = Picasso.with(getContext()).load(Uri.fromFile(f));

            } else {
                Log.d(TAG, "We don't have an image in disk yet");

                String url = baseMultimediaUrl + routePoint.getMultimedia().getFirst("gallery");
                rc = Picasso.with(getContext()).load(url);
            }
            rc.fit().centerCrop().into(target);
        }

    }

    /**
     * Each rating label is paired with the target that later places its icon.
     */
    TextView fsRating;
    FsTarget fsTarget;
    TextView yelpRating;
    YelpTarget yelpTarget;
    TextView tripAdvisorRating;
    TripAdvisorTarget tripAdvisorTarget;

    public class YelpTarget extends CustomTarget {

        public YelpTarget(TextView tv) {
            super(tv);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            android.util.Log.d("MainExp", "Prepare load for YelpTarget");
        }
    }

    public class TripAdvisorTarget extends CustomTarget {
        public TripAdvisorTarget(TextView tv) {
            // Uses a 20 by 12 dp box instead of the default 12 by 12 square.
            super(tv, ImageUtils.dp2px(20), ImageUtils.dp2px(12));
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            android.util.Log.d("MainExp", "Prepare load for TripAdvisorTarget");
        }
    }

    public class FsTarget extends CustomTarget {
        public FsTarget(TextView tv) {
            super(tv);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            android.util.Log.d("MainExp", "Prepare load for FsTarget");
        }
    }

    /**
     * Fits a loaded bitmap into a w by h pixel box, tints it with the label's current text color,
     * and sets it as the label's left compound drawable.
     */
    public class CustomTarget implements Target {

        private TextView tv;
        private int w;
        private int h;

        public CustomTarget(TextView tv) {
            this(tv, ImageUtils.dp2px(12), ImageUtils.dp2px(12));
        }

        public CustomTarget(TextView tv, int w, int h) {
            this.tv = tv;
            this.w = w;
            this.h = h;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // After scaleRectToFit, toScale supplies the width and height used for the drawable
            // bounds below.
            Rect toScale = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            ImageUtils.scaleRectToFit(toScale, new Rect(0, 0, w, h), true);

            Drawable d = ImageUtils.tint(getResources(), bitmap, tv.getCurrentTextColor());
            // setCompoundDrawables uses the bounds already on the drawable, so the scaled size
            // must be set before the call.
            d.setBounds(0, 0, toScale.width(), toScale.height());

            tv.setCompoundDrawables(d, null, null, null);

            // Leaves a 6 dp gap between the icon and the rating text.
            int padding = ImageUtils.dp2px(6);

            tv.setCompoundDrawablePadding(padding);
        }

        /**
         * A failed icon load leaves the label showing only its rating text.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
