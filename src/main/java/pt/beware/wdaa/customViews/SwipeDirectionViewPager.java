package pt.beware.wdaa.customViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** A ViewPager told which swipe directions it allows; its one caller allows all, as a ViewPager does. */
public class SwipeDirectionViewPager extends ViewPager {

    public enum SwipeDirection { all }

    public SwipeDirectionViewPager(Context context) {
        super(context);
    }

    public SwipeDirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
    }
}
