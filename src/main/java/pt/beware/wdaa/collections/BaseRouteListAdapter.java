/*
 * Shared base for adapters that list Route objects with the route_list_item layout. Subclasses
 * build rows with layoutInflater and call setupClickListener to forward taps to a
 * RouteListHandler. setRoutesAndUpdate replaces the whole list in one call.
 */
package pt.beware.wdaa.collections;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.renleren.common.utils.CodeUtils;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.wdaa.R;

public abstract class BaseRouteListAdapter extends ArrayAdapter<Route> {

    private static final String TAG = CodeUtils.getTag(BaseRouteListAdapter.class);

    protected final LayoutInflater layoutInflater;
    protected Activity activity;
    protected RouteListHandler handler;

    public BaseRouteListAdapter(Activity activity, List<Route> objects, RouteListHandler onRouteOpened) {
        super(activity, R.layout.route_list_item, objects);
        layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        handler = onRouteOpened;
    }

    protected void setupClickListener(View row, final Route current) {
        // When no handler was given, this method attaches no listener, so taps on the row are not
        // reported.
        if (handler != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is marked selected before the handler runs, so the handler already
                    // sees it in its selected state.
                    v.setSelected(true);
                    handler.onRouteClicked(current);
                }
            });
        }
    }

    public void setRoutesAndUpdate(List<Route> routes) {
        // clear and addAll change the adapter's backing list, which is the list passed to the
        // constructor. The final notifyDataSetChanged refreshes the views even when automatic
        // notification was turned off with setNotifyOnChange(false).
        clear();
        addAll(routes);
        notifyDataSetChanged();
    }

    public interface RouteListHandler {
        void onRouteClicked(Route current);
    }
}
