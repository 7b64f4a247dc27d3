/*
 * Supplies the concrete theme: OpenSans font keys, a tinted button background, and colors that
 * pick between Colorizer roles depending on Registry.isB2B(). changeNavBarColors fades the
 * navigation bar in as content scrolls. updateGlobalStyles pushes typeface, tint and color
 * defaults into the static defaults of NavBar, TabActivity and FilterView.
 */
package pt.beware.wdaa.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.TabActivity;
import pt.beware.wdaa.old_utils.FilterView;
import pt.beware.wdaa.services.Configuration;

public class EntityThemeImpl extends EntityTheme {

    static {
        // Runs once when the class loads, before any constructor, so the inherited static typeface
        // keys are already set by the time the constructor copies them.
        TYPEFACE_MEDIUM = TypeFaces.opensansregular;
        TYPEFACE_LIGHT = TypeFaces.opensanslight;
        TYPEFACE_BOLD = TypeFaces.opensanssemibold;
    }

    public EntityThemeImpl() {
        TITLE_FONT = TYPEFACE_LIGHT;
        BODY_FONT = TYPEFACE_MEDIUM;
    }

    @Override
    public TextView setColorsOnButton(TextView btn, @ColorInt int backgroundColor, @ColorInt int contentColor) {
        // The booking_btn_back drawable is tinted with the background color, so every button
        // styled here shares that shape and differs only in color.
        final Drawable tinted = ImageUtils.tint(btn.getResources(), R.drawable.booking_btn_back, backgroundColor);

        ResourceUtils.setBackground(btn, tinted);
        btn.setTextColor(contentColor);

        return btn;
    }

    @ColorInt
    public int getNavBarBackgroundColor() {
        return colorB2BorB2C(Colorizer.ColorTypes.BACKGROUND, Colorizer.ColorTypes.MAIN_COLOR);
    }

    @ColorInt
    public int getNavBarTextColor() {
        return colorB2BorB2C(Colorizer.ColorTypes.MAIN_COLOR, Colorizer.ColorTypes.SUBTITLE_COLOR);
    }

    public NavBar changeNavBarColors(final NavBar navbar, final float scrollRatio) {
        // Blends from white toward the nav bar text color by the scroll ratio, and the background
        // alpha follows the same ratio. A ratio of 0 gives white text on a fully transparent bar,
        // 1 gives the text color on an opaque background, and 0.5 sits halfway.
        int color = ScrollUtils.mixColors(Color.WHITE, getNavBarTextColor(), scrollRatio);
        final PorterDuffColorFilter colorFilter = getColorFilter(color);

        navbar.getTitleView().setTextColor(color);
        navbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(scrollRatio, getNavBarBackgroundColor()));

        navbar.getBackButton().setColorFilter(colorFilter);
        // The concierge view and the outer right button are optional, and the right button is
        // tinted only while it is visible.
        if (navbar.getConciergeView() != null) {
            navbar.getConciergeView().getIcon().setColorFilter(colorFilter);
        }
        ImageButton outerRightButton = navbar.getOuterRightButton();
        if (outerRightButton != null && outerRightButton.getVisibility() == View.VISIBLE) {
            outerRightButton.setColorFilter(colorFilter);
        }
        return navbar;
    }

    // VIEW STYLES

    @ColorInt
    public int colorOverWhite() {
        // This is SECONDARY when Registry.isB2B() is true and MAIN_COLOR otherwise; setupTitle
        // uses it for title text.
        return colorB2BorB2C(Colorizer.ColorTypes.SECONDARY, Colorizer.ColorTypes.MAIN_COLOR);
    }

    @ColorInt
    public int colorOverColorOverWhite() {
        // Content color for buttons whose background is colorOverWhite: white in the B2B case and
        // SUBTITLE_COLOR otherwise.
        return colorB2BorB2C(Color.WHITE, Colorizer.ColorTypes.SUBTITLE_COLOR);
    }

    public TextView setColorsOnButtonOverWhite(final TextView button) {
        int colorOverWhite = colorOverWhite();
        int colorOverColorOverWhite = colorOverColorOverWhite();
        return setColorsOnButton(button, colorOverWhite, colorOverColorOverWhite);
    }

    @Override
    public TextView setColorsOnButtonOverBackground(TextView button) {
        return setColorsOnButton(button, colorOverBackground(), colorOverColorOverBackground());
    }

    @Override
    protected int colorOverBackground() {
        // Unlike the over-white pair, the over-background colors ignore Registry.isB2B(), giving a
        // MAIN_COLOR fill with BACKGROUND-colored content.
        return BaseApp.getColor(Colorizer.ColorTypes.MAIN_COLOR);
    }

    @Override
    protected int colorOverColorOverBackground() {
        return BaseApp.getColor(Colorizer.ColorTypes.BACKGROUND);
    }

    public int colorOverImage() {
        return colorB2BorB2C(Color.WHITE, Colorizer.ColorTypes.SUBTITLE_COLOR);
    }

    @Override
    protected int colorOverColorOverImage() {
        // Over an image the roles swap: the button fill equals colorOverColorOverWhite and the
        // content takes colorOverWhite.
        return colorOverWhite();
    }

    @Override
    public TextView setColorsOnButtonOverImage(final TextView button) {
        int colorOverImage = colorOverImage();
        int colorOverColorOverImage = colorOverColorOverImage();
        return setColorsOnButton(button, colorOverImage, colorOverColorOverImage);
    }

    /**
     * Performs the same steps as updateGlobalStyles but is not declared in EntityTheme, so callers
     * need an EntityThemeImpl reference to reach it.
     */
    public void globalAppStyle(Context context) {
        NavBar.setDefaultTypeface(TypeFaceManager.getTypeFace(TYPEFACE_BOLD));
        FilterView.setIconTinting(true);
        FilterView.hideDistances();

        if (BaseDatabase.tryGetHelper() != null) {
            if (Configuration.getConfigurationFirstTime() != null) {
                Resources res = context.getResources();
                final int mainColor = Configuration.getMainColor();

                NavBar.setDefaultColor(Color.TRANSPARENT);
                NavBar.setDefaultTextColor(Configuration.getSubtitleColor());
                NavBar.setDefaultBackDrawable(ImageUtils.tint(res, R.drawable.back2x, mainColor));
                NavBar.setDefaultExitDrawable(ImageUtils.tint(res, R.drawable.close2x, mainColor));
                NavBar.setDefaultMenuDrawable(ImageUtils.tint(res, R.drawable.menu2x, mainColor));

                TabActivity.setDefaultColors(Configuration.getInactiveColor(), mainColor);

                FilterView.setColors(Configuration.getInactiveColor(), mainColor);
            }
        }

    }

    @Override
    public void updateGlobalStyles(Context context) {
        NavBar.setDefaultTypeface(TypeFaceManager.getTypeFace(TYPEFACE_BOLD));
        FilterView.setIconTinting(true);
        FilterView.hideDistances();

        // Colors come from Configuration, so they are applied only when a database helper exists
        // and getConfigurationFirstTime() returns non-null. Otherwise only the typeface and
        // FilterView flags change, and any earlier color defaults stay in place.
        if (BaseDatabase.tryGetHelper() != null) {
            if (Configuration.getConfigurationFirstTime() != null) {
                Resources res = context.getResources();
                final int mainColor = Configuration.getMainColor();

                NavBar.setDefaultColor(Color.TRANSPARENT);
                NavBar.setDefaultTextColor(Configuration.getSubtitleColor());
                NavBar.setDefaultBackDrawable(ImageUtils.tint(res, R.drawable.back2x, mainColor));
                NavBar.setDefaultExitDrawable(ImageUtils.tint(res, R.drawable.close2x, mainColor));
                NavBar.setDefaultMenuDrawable(ImageUtils.tint(res, R.drawable.menu2x, mainColor));

                // Both TabActivity and FilterView receive the inactive color first and the main
                // color second.
                TabActivity.setDefaultColors(Configuration.getInactiveColor(), mainColor);

                FilterView.setColors(Configuration.getInactiveColor(), mainColor);
            }
        }
    }

    /**
     * Typeface keys handed to TypeFaceManager through the EntityTheme static fields.
     */
    public enum TypeFaces {opensansregular, opensanslight, opensanssemibold}
}
