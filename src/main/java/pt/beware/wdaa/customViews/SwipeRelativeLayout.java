/*
 * Watches touches in onInterceptTouchEvent, which runs before any child sees them, and takes over
 * the gesture once it turns into a long, mostly vertical drag.
 */
package pt.beware.wdaa.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports a vertical swipe (up or down) over it, whatever child is under
 * the finger; horizontal moves are left to the children.
 */
public class SwipeRelativeLayout extends RelativeLayout {

    public interface OnSwipeListener {
        void onSwipe();
    }

    private static final int SWIPE_DP = 80;

    private OnSwipeListener listener;
    private float downX, downY;
    private boolean swiped;

    public SwipeRelativeLayout(Context context) {
        super(context);
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // Fires once per gesture when the vertical distance exceeds 80dp in pixels and is
                // more than twice the horizontal one; at density 2 the threshold is 160px, so dx
                // 50, dy 170 fires, while dx 90, dy 170 does not (170 < 180).
                if (!swiped && dy > SWIPE_DP * getResources().getDisplayMetrics().density && dy > 2 * dx) {
                    swiped = true;
                    if (listener != null) listener.onSwipe();
                    // Returning true takes the rest of the gesture: the children get ACTION_CANCEL
                    // and further events go to this layout's onTouchEvent.
                    return true;
                }
                break;
        }
        return false;
    }
}
