/*
 * Builds darker colours, two-state drawables and colour lists, plus a few resource helpers.
 * stateFor maps a state kind to a one-entry state array, and both dual-state builders depend on
 * it. In those builders the specific state goes first and the empty state last, because a state
 * list picks the first entry that matches. The other helpers set a background, set a text size in
 * pixels, and build the path of a downloaded file.
 */
package com.renleren.common.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DimenRes;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.io.File;

/**
 * Colours, state lists and resources. A state kind names the state in which the second colour or
 * drawable shows: 0 pressed, 1 checked, 2 selected; -1 none (the first one always shows).
 */
public class ResourceUtils {

    /**
     * Returns null for -1 and for any other unlisted kind, and callers read null as "no second
     * state".
     */
    private static int[] stateFor(int stateKind) {
        switch (stateKind) {
            case 0:
                return new int[]{android.R.attr.state_pressed};
            case 1:
                return new int[]{android.R.attr.state_checked};
            case 2:
                return new int[]{android.R.attr.state_selected};
            default:
                return null;
        }
    }

    /**
     * The colour with its HSV value lowered by the factor (0.25 = 25% darker).
     */
    public static int computeDarkerColor(int color, double factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Example: a value of 0.8 with factor 0.25 becomes 0.8 × 0.75 = 0.6. Factor 0 leaves the
        // colour unchanged, and factor 1 drops the value to 0, which is black.
        hsv[2] = (float) (hsv[2] * (1 - factor));
        // Alpha is carried over separately because the HSV array has no alpha.
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static StateListDrawable createDualStateDrawable(int normalColor, int pressedColor, int cornerRadius) {
        // Both rounded shapes use state kind 0, so the second colour shows while the view is
        // pressed.
        return createDualStateDrawable(roundRect(normalColor, cornerRadius), roundRect(pressedColor, cornerRadius), 0);
    }

    private static GradientDrawable roundRect(int color, int cornerRadius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(cornerRadius);
        return d;
    }

    public static StateListDrawable createDualStateDrawable(Drawable normal, Drawable other, int stateKind) {
        StateListDrawable d = new StateListDrawable();
        int[] state = stateFor(stateKind);
        if (state != null) d.addState(state, other);
        // The empty state set matches every state, so it has to come after the specific entry or
        // it would always win.
        d.addState(new int[]{}, normal);
        return d;
    }

    public static ColorStateList createDualColorStateList(int normalColor, int checkedColor) {
        return createDualColorStateList(normalColor, checkedColor, 1);
    }

    public static ColorStateList createDualColorStateList(int normalColor, int otherColor, int stateKind) {
        int[] state = stateFor(stateKind);
        // With no second state, the list holds only the normal colour.
        if (state == null) return ColorStateList.valueOf(normalColor);
        // As with the drawable, the specific state row comes before the empty catch-all row.
        return new ColorStateList(new int[][]{state, new int[]{}}, new int[]{otherColor, normalColor});
    }

    public static void setBackground(@Nullable View view, @Nullable Drawable drawable) {
        if (view != null) view.setBackground(drawable);
    }

    public static void setTextSize(TextView textView, @DimenRes int dimen) {
        // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX; passing the value as sp
        // would scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimension(dimen));
    }

    /**
     * The local copy of a downloaded file: the app's external files directory.
     */
    public static File getFullPath(String fileName) {
        // The path is built whether or not the file exists.
        return new File(CFApp.getContext().getExternalFilesDir(null), fileName);
    }

    public static class HSVColor {
        private final float[] hsv = new float[3];

        public HSVColor(int color) {
            Color.colorToHSV(color, hsv);
        }

        public float value() {
            return hsv[2];
        }
    }
}
