/*
 * Draws, under a horizontal row of tab children, a faint full-width bottom border and a thicker
 * indicator bar under the selected child. setSelectedPos jumps straight to a tab and marks only
 * that child as selected. onViewPagerPageChanged stores a position and a 0..1 scroll fraction, and
 * onDraw moves the bar's edges and colour that far toward the next child. Indicator colours cycle
 * through the configured array by tab index.
 */
package pt.beware.wdaa.customViews.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside a tab bar. It draws a thin bottom border and, under the selected
 * tab, an indicator strip; while a pager scrolls, the indicator slides toward the next tab.
 */
public class SlidingTabStrip extends LinearLayout {
    /**
     * Heights in dp, multiplied by the screen density at draw time; both the border and the
     * indicator are drawn flush with the bottom edge.
     */
    private static final int BORDER_DP = 1;
    private static final int INDICATOR_DP = 3;
    /**
     * Alpha of the black border: 0x26 is 38 of 255, about 15% opacity.
     */
    private static final int BORDER_ALPHA = 0x26;

    /**
     * One Paint serves both rectangles, so its colour is set again before each drawRect.
     */
    private final Paint paint = new Paint();
    private final float density;
    private int[] indicatorColors = {Color.WHITE};
    private int selectedPos;
    /**
     * Fraction 0..1 of the way from selectedPos to the next tab; 0 puts the bar exactly under
     * selectedPos.
     */
    private float selectionOffset;

    public SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default; without this the border and indicator would never
        // be painted.
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);
        density = getResources().getDisplayMetrics().density;
    }

    public void setSelectedPos(int pos) {
        selectedPos = pos;
        // A direct jump clears any leftover scroll fraction, so the bar is not left half-way
        // toward another tab.
        selectionOffset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == pos);
        }
        invalidate();
    }

    /** The colours are used in turn: tab i gets colors[i % colors.length]. */
    void setSelectedIndicatorColors(int... colors) {
        // An empty array is ignored, so colorAt never takes a modulo by zero.
        if (colors.length > 0) indicatorColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int pos, float offset) {
        selectedPos = pos;
        selectionOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        paint.setColor(Color.argb(BORDER_ALPHA, 0, 0, 0));
        canvas.drawRect(0, height - BORDER_DP * density, getWidth(), height, paint);

        // getChildAt gives null for a position with no child, for example before tabs are added,
        // and then no indicator is drawn.
        View selected = getChildAt(selectedPos);
        if (selected != null) {
            int color = colorAt(selectedPos);
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPos + 1);
            // Example: offset 0.25, current tab spanning 0..100 and next tab 100..220 gives a bar
            // from 25 to 130, coloured 25% of the next tab's colour.
            if (selectionOffset > 0f && next != null) {
                color = blend(colorAt(selectedPos + 1), color, selectionOffset);
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            paint.setColor(color);
            canvas.drawRect(left, height - INDICATOR_DP * density, right, height, paint);
        }
    }

    private int colorAt(int pos) {
        // With two colours, tab 3 gets colors[1].
        return indicatorColors[pos % indicatorColors.length];
    }

    /** ratio 1 gives color1, 0 gives color2. */
    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        // Each channel is mixed separately and alpha is dropped, since Color.rgb gives an opaque
        // colour; red 200 against 0 at ratio 0.25 gives 50.
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }
}
