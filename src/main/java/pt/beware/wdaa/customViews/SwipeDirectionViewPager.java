package pt.beware.wdaa.customViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be limited to one direction, or turned off. */
public class SwipeDirectionViewPager extends ViewPager {

    /** left: the finger moves left (to the next page); right: to the previous page. */
    public enum SwipeDirection { all, left, right, none }

    private SwipeDirection direction = SwipeDirection.all;
    private float initialX;

    public SwipeDirectionViewPager(Context context) {
        super(context);
    }

    public SwipeDirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.all) return true;
        if (direction == SwipeDirection.none) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - initialX;
            return direction == SwipeDirection.left ? dx <= 0 : dx >= 0;
        }
        return true;
    }
}
