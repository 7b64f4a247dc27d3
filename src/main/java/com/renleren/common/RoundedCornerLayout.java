/*
 * Clips drawn children to a rounded rectangle: the constructor resolves the radius in pixels,
 * onSizeChanged rebuilds the path for each new size, and dispatchDraw applies it around the
 * children's drawing.
 */
package com.renleren.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that clips its children to rounded corners. The radius comes from the
 * cornerRadius attribute; a layout made in code gets the default of 6dp.
 */
public class RoundedCornerLayout extends FrameLayout {
    private static final float DEFAULT_CORNER_RADIUS_DP = 6;

    private final Path clipPath = new Path();
    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        this(context, null);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default in pixels: 6dp at a density of 2.0 gives 12px; getDimension returns the
        // attribute already converted to pixels.
        float defaultRadius = DEFAULT_CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerLayout, defStyle, 0);
        cornerRadius = a.getDimension(R.styleable.RoundedCornerLayout_cornerRadius, defaultRadius);
        a.recycle();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first so the old rectangle is not kept beside the new one.
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring keeps the clip to the children; the layout's own background is
        // drawn before dispatchDraw and is not clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
