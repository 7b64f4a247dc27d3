/*
 * Extends a shared navigation bar with an optional concierge view on the right, helpers that apply
 * the app's own back and menu icons and theme colours, and a debugging aid that tints every
 * descendant view. setConciergeView has to run before setConciergeViewClickListener or
 * getConciergeView do anything: until then the field is null, the listener call is ignored and the
 * getter returns null. noConciergeView and the noButtons override hide the view with GONE rather
 * than removing it from the bar.
 */
package pt.beware.wdaa;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.NavBar2;

import java.util.Random;

import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.concierge.Views.ConciergeView;

public class NavBar extends NavBar2 {

    private ConciergeView conciergeView;

    public NavBar(Context context) {
        super(context);
    }

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavBar(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NavBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Removes both right-side buttons so a 50dp square concierge view sits in their place. Each
     * call creates and adds a new view, and the field then points only at the newest one. The
     * layout-params cast relies on the bar producing LinearLayout params for its children.
     */
    public ConciergeView setConciergeView() {
        noInnerRightButton();
        noOuterRightButton();
        conciergeView = new ConciergeView(getContext());
        addView(conciergeView, ImageUtils.dp2px(50), ImageUtils.dp2px(50));
        ((LinearLayout.LayoutParams) conciergeView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        return conciergeView;
    }

    public void setConciergeViewClickListener(View.OnClickListener listener) {
        if (conciergeView != null) {
            conciergeView.setClickListener(listener);
        }
    }

    public ConciergeView getConciergeView() {
        return conciergeView;
    }

    public void noConciergeView() {
        if (conciergeView != null) {
            conciergeView.setVisibility(GONE);
            // The hidden view still counts as a child. With exactly two children, the title's side
            // padding is cleared and its text is centred.
            if (getChildCount() == 2) {
                ViewUtils.setPaddingLeft(titleView, 0);
                ViewUtils.setPaddingRight(titleView, 0);
                titleView.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    public void noButtons() {
        super.noButtons();
        noConciergeView();
    }

    /**
     * Null starts the walk at the bar itself, and the method recurses into every nested ViewGroup.
     * Alpha 50 of 255 keeps each colour translucent, and nextInt(255) gives 0–254 per channel.
     */
    public void setRandomBackgroundColors(@Nullable ViewGroup viewGroup) {
        if (viewGroup == null) viewGroup = this;
        Random r = new Random();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            int color = Color.argb(50, r.nextInt(255), r.nextInt(255), r.nextInt(255));
            view.setBackgroundColor(color);
            if (view instanceof ViewGroup) {
                setRandomBackgroundColors((ViewGroup) view);
            }
        }
    }

    /**
     * Calls the parent's setBackButton directly, then replaces its icon with the cached back icon.
     */
    public void setDefaultBackButton() {
        super.setBackButton();
        setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.BACK));
    }

    public void setDefaultMenuButton() {
        setMenuButton();
        setMenuButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.MENU_HAM));
    }

    /**
     * Colours are read from the app theme each time this runs.
     */
    public void setDefaultColors() {
        EntityTheme theme = BaseApp.theme();
        setBackgroundColor(theme.getNavBarBackgroundColor());
        setTextColor(theme.getNavBarTextColor());
    }

    /**
     * INVISIBLE rather than GONE, so the button still takes up its space in the layout.
     */
    public void setSpaceOnRight() {
        getOuterRightButton().setVisibility(INVISIBLE);
    }
}
