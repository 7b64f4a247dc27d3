/*
 * Declares the styling contract for text, buttons and the navigation bar, which subclasses fill
 * in. The static colorB2BorB2C helpers choose between two colors by Registry.isB2B(), resolving
 * ColorTypes arguments through BaseApp.getColor and using plain int arguments as given. setupBody
 * and setupTitle combine the subclass's colors with its fonts.
 */
package pt.beware.wdaa.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.util.Linkify;
import android.widget.TextView;

import com.renleren.common.utils.TypeFaceManager;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;

public abstract class EntityTheme {
    /**
     * Shared typeface keys, null until a subclass assigns them; EntityThemeImpl does so in its
     * static initializer.
     */
    public static Enum TYPEFACE_BOLD;
    public static Enum TYPEFACE_MEDIUM;
    public static Enum TYPEFACE_LIGHT;

    /**
     * Per-instance font keys for titles and body text, passed to TypeFaceManager by setupTitle and
     * setupBody.
     */
    public Enum TITLE_FONT;
    public Enum BODY_FONT;

    public static int colorB2BorB2C(Colorizer.ColorTypes b2b, Colorizer.ColorTypes b2c) {
        return Registry.isB2B() ? BaseApp.getColor(b2b) : BaseApp.getColor(b2c);
    }

    @ColorInt
    public static int colorB2BorB2C(@ColorInt int b2b, Colorizer.ColorTypes b2c) {
        return !Registry.isB2B() ? BaseApp.getColor(b2c) : b2b;
    }

    @ColorInt
    public static int colorB2BorB2C(Colorizer.ColorTypes b2b, @ColorInt int b2c) {
        return Registry.isB2B() ? BaseApp.getColor(b2b) : b2c;
    }

    @ColorInt
    public static int colorB2BorB2C(@ColorInt int b2b, @ColorInt int b2c) {
        return !Registry.isB2B() ? b2c : b2b;
    }

    /**
     * SRC_ATOP paints the color only where the target already has pixels, so an icon keeps its
     * shape and transparency but takes on the single color.
     */
    @NonNull
    public static PorterDuffColorFilter getColorFilter(@ColorInt int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public abstract int getNavBarBackgroundColor();

    @ColorInt
    public abstract int getNavBarTextColor();

    public abstract NavBar changeNavBarColors(final NavBar navbar, final float scrollRatio);

    @ColorInt
    public abstract int colorOverWhite();

    @ColorInt
    public abstract int colorOverColorOverWhite();

    public abstract TextView setColorsOnButtonOverWhite(final TextView button);

    @ColorInt
    protected abstract int colorOverBackground();

    @ColorInt
    protected abstract int colorOverColorOverBackground();

    public abstract TextView setColorsOnButtonOverBackground(final TextView button);

    @ColorInt
    public abstract int colorOverImage();

    @ColorInt
    protected abstract int colorOverColorOverImage();

    public abstract TextView setColorsOnButtonOverImage(final TextView button);

    /**
     * Linkify.ALL turns recognised web addresses, emails, phone numbers and map addresses into
     * links. The body font is applied only when BaseApp.useCustomTypeFaceOnBody() is true, whereas
     * setupTitle always sets its font.
     */
    public void setupBody(TextView textView) {
        Linkify.addLinks(textView, Linkify.ALL);
        textView.setTextColor(BaseApp.getColorizer().getColor(Colorizer.ColorTypes.MAIN_TEXT));
        if (BaseApp.useCustomTypeFaceOnBody()) TypeFaceManager.setTypeFace(BODY_FONT, textView);
    }

    public void setupTitle(TextView textView) {
        textView.setTextColor(colorOverWhite());
        TypeFaceManager.setTypeFace(TITLE_FONT, textView);
    }

    public abstract TextView setColorsOnButton(TextView btn, @ColorInt int backgroundColor, @ColorInt int contentColor);

    public abstract void updateGlobalStyles(Context context);
}
