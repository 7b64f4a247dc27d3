package pt.beware.RouteCore.UI;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;

/**
 * One stop of the route diagram drawn by BaseRouteFragment. Subclasses build their views in
 * setup(), which the constructors call.
 */
public abstract class BaseDiagramStop extends LinearLayout {

    protected Route route;
    protected RoutePoint routePoint;
    /** Set by the fragment before setupWithRoutePoint; opens the stop's details. */
    protected View.OnClickListener openPointDetailsAction;

    public BaseDiagramStop(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setup();
    }

    public BaseDiagramStop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setup();
    }

    public BaseDiagramStop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setup();
    }

    /** The stop before this one now has a next stop, so it draws the line down to it. */
    public BaseDiagramStop(Context context, @Nullable BaseDiagramStop previous) {
        this(context);
        if (previous != null) previous.drawLine(true);
    }

    protected abstract void setup();

    public abstract void setupWithRoutePoint(Route route, RoutePoint routePoint);

    /** Marks the line below this stop as the stretch the user is on. */
    public abstract void setBottomLineSelected(boolean isSelected);

    protected abstract void clearCaches();

    /** Takes effect at the next setupWithRoutePoint. */
    public abstract void drawLine(boolean drawLine);
}
