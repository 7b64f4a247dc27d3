package pt.beware.wdaa.customViews.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable row of text tabs over a {@link SlidingTabStrip}. Set the tabs, then call setup()
 * to build their views; a click reports the strip, the tab view and its position.
 */
public class HorizontalTabView extends HorizontalScrollView {

    public interface TabItem {
        String getName();
    }

    public interface OnTabClickListener {
        void onTabClick(ViewGroup strip, View tab, int pos);
    }

    private static final int TAB_PADDING_DP = 16;
    private static final int TITLE_OFFSET_DP = 24;

    protected final SlidingTabStrip strip;
    private List<? extends TabItem> tabs = new ArrayList<>();
    private OnTabClickListener tabClickListener;
    private int textColor = Color.WHITE;
    private int selectedPos;
    private boolean distributeEvenly;
    private boolean distributeIfFits;

    public HorizontalTabView(Context context) {
        this(context, null);
    }

    public HorizontalTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new SlidingTabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTabs(List<? extends TabItem> tabs) {
        this.tabs = tabs;
    }

    /** (Re)builds one tab view per tab item. */
    public void setup() {
        strip.removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            final int pos = i;
            TextView tab = new TextView(getContext());
            tab.setText(tabs.get(i).getName());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setSingleLine();
            int padding = ImageUtils.dp2px(TAB_PADDING_DP);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextColor(textColor);
            tab.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (tabClickListener != null) tabClickListener.onTabClick(strip, v, pos);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        applyDistribution(distributeEvenly);
        strip.setSelectedPos(selectedPos);
    }

    public void setTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        strip.setSelectedIndicatorColors(colors);
    }

    /** Moves the indicator to the tab at pos. */
    public void setSelectedPos(int pos) {
        selectedPos = pos;
        strip.setSelectedPos(pos);
    }

    /** Marks the tab at pos as the selected one; before setup() it is the tab setup() selects. */
    public void setTabSelected(int pos) {
        setSelectedPos(pos);
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            if (tab instanceof TextView) ((TextView) tab).setTextColor(color);
        }
    }

    /** Each tab is as wide as its text; true: the tabs also share the room left over in the row. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
        this.distributeIfFits = false;
        applyDistribution(distributeEvenly);
        requestLayout();
    }

    /** When the tabs all fit in the row, each keeps its width and they share the room left over; else they scroll. */
    public void distributeEvenlyIfFits() {
        distributeIfFits = true;
        requestLayout();
    }

    /** Scrolls so the tab at index (plus offset pixels) is in view, with the one before it peeking. */
    public void scrollToTab(int index, int offset) {
        View tab = strip.getChildAt(index);
        if (tab == null) return;
        int target = tab.getLeft() + offset;
        if (index > 0 || offset > 0) target -= ImageUtils.dp2px(TITLE_OFFSET_DP);
        scrollTo(target, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (distributeIfFits && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int total = 0;
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < strip.getChildCount(); i++) {
                View tab = strip.getChildAt(i);
                tab.measure(unspecified, unspecified);
                total += tab.getMeasuredWidth();
            }
            distributeEvenly = total <= available;
            applyDistribution(distributeEvenly);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void applyDistribution(boolean evenly) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) strip.getChildAt(i).getLayoutParams();
            lp.weight = evenly ? 1 : 0;
        }
    }
}
