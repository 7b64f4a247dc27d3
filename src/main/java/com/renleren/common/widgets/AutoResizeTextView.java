/*
 * Shrinks the text one pixel at a time until a trial layout fits. A change to the text, the view
 * size, the text size or the minimum sets needsResize. onLayout then measures against the content
 * area before the normal layout runs. The resizing flag tells the view's own size changes apart
 * from a caller's, so the caller's size stays the upper bound.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to the minimum size, until it fits the view's height and
 * its maximum number of lines. The size set on the view is the largest it uses.
 */
public class AutoResizeTextView extends TextView {
    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize;
    private boolean resizing;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Until setMinTextSize is called, the minimum equals the maximum, so no shrinking happens.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
    }

    /**
     * In pixels.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        needsResize = true;
        // requestLayout makes onLayout run again so the new minimum takes effect.
        requestLayout();
    }

    @Override public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Sizes set by resizeText itself must not become the upper bound, or the text could never
        // grow back.
        if (!resizing) {
            maxTextSize = getTextSize();
            needsResize = true;
        }
    }

    @Override protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) needsResize = true;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // Compound padding, which includes compound drawables, is subtracted to give the space
            // the text really has.
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        needsResize = false;
        CharSequence text = getText();
        // needsResize is cleared first, so an empty or zero-size view is not retried until
        // something changes again.
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) return;

        // A copy of the paint is used so trial sizes do not change how the view draws.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize && !fits(paint, text, size, width, height)) {
            // Example: with max 20 and min 12.5, it tries 20, 19 and so on down to 13, then 12.5,
            // and never goes below the minimum.
            size = Math.max(minTextSize, size - 1);
        }
        // The size is set only when it changed, and the resizing flag keeps maxTextSize as it is
        // during the call.
        if (size != getTextSize()) {
            resizing = true;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }

    private boolean fits(TextPaint paint, CharSequence text, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // The text fits only if the layout height is within the height and the line count is
        // within getMaxLines.
        return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
    }
}
