/*
 * A FrameLayout that stacks a full-size icon and an 18dp badge pinned to the top end corner. The
 * badge stays hidden until a NewMessagesFromConcierge event with a positive count arrives; the
 * counts then add up until clearMessages hides it again. Registration on the default EventBus
 * follows window attachment, so events posted while detached are missed, while the running count
 * survives detaching.
 */
package pt.beware.wdaa.concierge.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.Events.ConciergeStateChangedEvent;
import com.renleren.common.Events.NewMessagesFromConcierge;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ResourceUtils;

import de.greenrobot.event.EventBus;

/**
 * The concierge icon of the nav bar: dimmed while the concierge is blocked, with a badge that counts
 * the messages that arrived since the chat was last opened from it. Follows the concierge events
 * while attached.
 */
public class ConciergeView extends FrameLayout {

    private final ImageView icon;
    private final TextView messages;
    /**
     * Running badge total; it starts at 0 and only grows between clearMessages calls.
     */
    private int count;

    public ConciergeView(Context context) {
        super(context);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        messages = new TextView(context);
        messages.setGravity(Gravity.CENTER);
        messages.setTextSize(10);
        messages.setVisibility(GONE);
        int size = ImageUtils.dp2px(18);
        addView(messages, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    public ImageView getIcon() {
        return icon;
    }

    public ConciergeView setState(boolean active) {
        // A blocked state shows the icon at 40% opacity rather than hiding it, so it still takes
        // clicks.
        icon.setAlpha(active ? 1f : 0.4f);
        return this;
    }

    public ConciergeView setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        return this;
    }

    public ConciergeView setMessagesBackground(Drawable drawable) {
        ResourceUtils.setBackground(messages, drawable);
        return this;
    }

    public ConciergeView setMessagesTextColor(int color) {
        messages.setTextColor(color);
        return this;
    }

    public ConciergeView setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
        return this;
    }

    public void clearMessages() {
        count = 0;
        messages.setVisibility(GONE);
    }

    public void onEventMainThread(NewMessagesFromConcierge e) {
        // Null or non-positive counts are ignored so the badge never shows 0; for example, counts
        // of 2 then 3 show 5.
        if (e.count == null || e.count <= 0) return;
        count += e.count;
        messages.setText(String.valueOf(count));
        messages.setVisibility(VISIBLE);
    }

    public void onEventMainThread(ConciergeStateChangedEvent e) {
        setState(e.isActive);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow, so the bus stops delivering to a view
        // that has left the window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }
}
