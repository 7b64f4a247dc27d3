package pt.beware.wdaa.customViews;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that, when its text wraps, shrinks to the width of its longest line instead of
 * keeping the full width it was allowed.
 */
public class TightTextView extends TextView {

    public TightTextView(Context context) {
        super(context);
    }

    public TightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout == null || layout.getLineCount() < 2) return;
        float longest = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            longest = Math.max(longest, layout.getLineWidth(i));
        }
        int width = (int) Math.ceil(longest) + getCompoundPaddingLeft() + getCompoundPaddingRight();
        if (width < getMeasuredWidth()) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
        }
    }
}
