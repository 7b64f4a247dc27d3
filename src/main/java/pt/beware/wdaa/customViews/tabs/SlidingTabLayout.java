/*
 * Fills the inherited tab row from the pager's adapter when setViewPager is called, then keeps the
 * two in step through a tab click listener and a page change listener. The titles are read once,
 * so the adapter must already be set, and a later change in its page count is not reflected.
 */
package pt.beware.wdaa.customViews.tabs;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab row bound to a ViewPager: one tab per page, titled with the adapter's page title. A tab
 * click turns the pager; paging moves the indicator and reports the selected page.
 */
public class SlidingTabLayout extends HorizontalTabView {

    public interface OnPageSelected {
        void onPageSelected(int pos, SlidingTabStrip root);
    }

    private ViewPager viewPager;
    private OnPageSelected pageSelectedListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(final ViewPager pager) {
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        List<TabItem> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final CharSequence title = adapter.getPageTitle(i);
            titles.add(new TabItem() {
                @Override public String getName() {
                    // A page without a title gets an empty tab label.
                    return title == null ? "" : title.toString();
                }
            });
        }
        setTabs(titles);
        setTabClickListener(new OnTabClickListener() {
            @Override public void onTabClick(ViewGroup strip, View tab, int pos) {
                viewPager.setCurrentItem(pos);
            }
        });
        // Set before setup so the indicator starts on the pager's current page.
        setSelectedPos(pager.getCurrentItem());
        setup();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                strip.onViewPagerPageChanged(position, positionOffset);
                View tab = strip.getChildAt(position);
                // The scroll follows the finger: at position 1, offset 0.5 and a 200px tab, it
                // scrolls to tab 1 plus 100px; a missing tab gives an offset of 0.
                scrollToTab(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
            }

            @Override public void onPageSelected(int position) {
                setSelectedPos(position);
                scrollToTab(position, 0);
                // Reported after the indicator and the scroll have moved, with the strip passed
                // along.
                if (pageSelectedListener != null) pageSelectedListener.onPageSelected(position, strip);
            }
        });
    }

    public void setPageSelectedListener(OnPageSelected listener) {
        this.pageSelectedListener = listener;
    }
}
