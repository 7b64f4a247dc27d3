/*
 * Maps each ColorTypes role to a packed ARGB color int chosen by the implementation.
 */
package pt.beware.wdaa.common;

import android.support.annotation.ColorInt;

public interface Colorizer {

    @ColorInt
    int getColor(ColorTypes type);

    enum ColorTypes {
        MAIN_COLOR,
        SUBTITLE_COLOR,
        TITLE_COLOR,
        MAIN_TEXT,
        BACKGROUND,
        SECONDARY,
        INACTIVE_COLOR
    }
}
