/*
 * Binds each route to a row of the collections list: name, stop count, run time and a cover image,
 * with the distance view kept hidden. getView reuses a recycled row when one is given and sets
 * every child view. It loads the first gallery image through setImage, then passes the selector
 * view and route to the base class's setupClickListener so taps reach the handler. setImage
 * prefers a copy already on disk; otherwise it builds a URL from the multimedia base URL read in
 * the constructor.
 */
package pt.beware.wdaa.collections;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;

public class CollectionListAdapter extends BaseRouteListAdapter {

    /**
     * As a constant false, it hides the distance view on every row.
     */
    public static final boolean DISPLAY_DISTANCE = false;

    private String baseMultimediaUrl;
    /**
     * Read once when the adapter is built and applied to the title, stop count and time text.
     */
    private final int color = BaseApp.theme().colorOverImage();

    public CollectionListAdapter(Activity activity, List<Route> apps, RouteListHandler routeListListener) {
        super(activity, apps, routeListListener);
        baseMultimediaUrl = Registry.getBaseMultimediaUrl();

    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Route route = getItem(position);

        Log.d("Route List Adapter", "Route type: " + route.getType());

        View view;
        // A recycled row still holds the previous route's values, so every view below is set on
        // each call, including both time visibility branches.
        if (convertView != null) {
            view = convertView;
        } else {
            view = layoutInflater.inflate(R.layout.b2c_route_list_item, parent, false);
        }
        assert view != null;

        Utils.setBottomShadow(view.findViewById(R.id.shadow));

        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView pointCountView = (TextView) view.findViewById(R.id.point_count);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        TextView distanceView = (TextView) view.findViewById(R.id.distance);
        View selectorView = view.findViewById(R.id.selectorView);

        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, titleView, pointCountView, timeView);

        titleView.setText(route.getName());
        titleView.setTextColor(color);

        // Passing the current typeface together with BOLD makes the medium face bold for this view
        // only.
        pointCountView.setTypeface(pointCountView.getTypeface(), Typeface.BOLD);
        // For example, a route with 5 stops shows "5 places".
        pointCountView.setText(String.valueOf(route.getStopCount() + " places"));
        pointCountView.setTextColor(color);


        // A run time of exactly "00:00" hides the time view; any other string is shown as given.
        if ("00:00".equals(route.getExecTime())) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(route.getExecTime());
            timeView.setTextColor(color);
        }

        distanceView.setVisibility(DISPLAY_DISTANCE ? View.VISIBLE : View.GONE);

        setImage(route.getFirstGalleryString(), imageView);

        setupClickListener(selectorView, route);

        return view;
    }


    private void setImage(String galleryPathUrl, final ImageView target) {
        Log.d("ROUTES_ACTIVITY", "Url image: " + galleryPathUrl);
        // A null path cancels any pending load for this reused image view and clears it, so the
        // previous row's image does not stay on screen.
        if (galleryPathUrl != null) {
            File f = new File(pt.beware.RouteCore.Utils.getFullPath(""), galleryPathUrl);

            RequestCreator rc;
            if (f.exists()) {
                Log.d("ROUTES_ACTIVITY", "We have an image in disk");
                rc = Picasso.with(getContext()).load(Uri.fromFile(f));

            } else {
                Log.d("ROUTES_ACTIVITY", "Get from server");
                // When no local file exists, the same relative path is appended to the base
                // multimedia URL.
                String url = baseMultimediaUrl + galleryPathUrl;
                rc = Picasso.with(getContext()).load(url);
            }

            // fit waits until the view is measured and resizes to its bounds, and centerCrop fills
            // it while keeping the aspect ratio.
            rc.fit().centerCrop().into(target);
        } else {
            Picasso.with(getContext()).cancelRequest(target);
            target.setImageDrawable(null);
        }
    }

}
