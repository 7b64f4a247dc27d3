/*
 * Lists a route's stops as animated diagram stop views inside an observable scroll view, with view
 * building left to BaseRouteFragment and the layout chosen in the static block. Once its view
 * exists it passes the host activity in as scroll callbacks and exposes the scroll view through
 * ProvideScrollable, so the activity's header follows scrolling. Each stop slides in after its
 * first layout, and tapping one records a statistic and opens the place detail screen.
 */
package pt.beware.wdaa.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseDiagramStop;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.IconMaker;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.services.Configuration;

public class CollectionDetailFragment extends BaseRouteFragment implements CollectionDetailActivity.ProvideScrollable {

    static {
        // Assigns the base class's layout_id when this class is loaded, before any instance is
        // created.
        layout_id = R.layout.b2c_route_fragment;
    }

    private Bitmap locationBitmap;
    private ObservableScrollView scrollableView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollableView = (ObservableScrollView) view.findViewById(R.id.scrollview);
        // The callbacks are wired only when the host implements them, so another host just gets no
        // scroll updates.
        if (getActivity() != null && getActivity() instanceof ObservableScrollViewCallbacks) {
            scrollableView.setScrollViewCallbacks((ObservableScrollViewCallbacks) getActivity());
        }
    }

    @Override
    protected int getLeftMargin() {
        // Margin is half the ball width of a DiagramStop.
        return (DiagramStop.ballWidthPX / 2);
    }

    @Override
    protected int getViewHeight() {
        return DiagramStop.heightPX;
    }

    @Override
    protected BaseDiagramStop makeDiagramStop(Context context, BaseDiagramStop previousDiagramStop) {
        final DiagramStop v = new DiagramStop(context, previousDiagramStop);
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the slide-in plays once per stop even though layout passes
                // repeat.
                Utils.removeOnGlobalLayoutListener(v, this);

                // Skips the animation if the view tree observer is no longer alive.
                if (v.getViewTreeObserver().isAlive()) {
                    YoYo.with(Techniques.SlideInUp)
                            .duration(1250)
                            .playOn(v);
                }
            }
        });

        return v;
    }

    @Override
    public Bitmap getLocationBitmap() {
        // Built lazily on the first request and then reused for the life of this fragment.
        if (locationBitmap == null) {
            locationBitmap = IconMaker.getConcentricCircles(30, BaseApp.theme().colorOverColorOverWhite(), Configuration.getBackgroundColor(), 0);
        }
        return locationBitmap;
    }

    @Override
    public void onClick(Route route, RoutePoint routePoint) {
        StatisticConstants.Collections.openRoutePlace(route);
        // The statistic is recorded before the place detail activity is launched.
        startActivity(Router.getPlaceDetailIntent(getActivity()).point(routePoint).build());
    }

    public Scrollable getScrollable() {
        return scrollableView;
    }


}
