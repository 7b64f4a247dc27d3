/*
 * Puts an icon above a rounded message bubble, centred in a caller-supplied container, and dims
 * the container with half-transparent black. show and hide switch the container's visibility,
 * children and click listener together. The container is shared: show removes whatever it held,
 * and hide leaves it GONE with no listener. showPopupMessage is a one-shot helper; an instance can
 * also be kept and shown again.
 */
package pt.beware.wdaa.concierge;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ResourceUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;

/**
 * A message from Clarice shown over the screen inside the given container (a full-screen
 * FrameLayout kept GONE while nothing is shown). A tap anywhere closes it.
 */
public class ConciergePopup {
    private final ViewGroup container;
    private String message;
    @Nullable private View.OnClickListener onClick;
    @Nullable private View popup;

    public ConciergePopup(View container) {
        // The container must be a ViewGroup, or this cast throws ClassCastException. createView
        // sets FrameLayout params, so the centring relies on a FrameLayout container.
        this.container = (ViewGroup) container;
    }

    /**
     * Shows the message at once; onClick runs when the user closes it.
     */
    public static void showPopupMessage(View container, String message, @Nullable View.OnClickListener onClick) {
        ConciergePopup p = new ConciergePopup(container).setMessage(message);
        // The listener is set on the field before show, so the container's click handler finds it.
        p.onClick = onClick;
        p.show();
    }

    public ConciergePopup setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isVisible() {
        // True only while this instance's view is still a child of the container and the container
        // is shown; hide, or another popup taking the container, makes it false.
        return popup != null && popup.getParent() == container && container.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // A repeated show changes nothing, so a new message set while the popup is visible appears
        // only after it is hidden and shown again.
        if (isVisible()) return;
        popup = createView();
        // Clearing the container first leaves only one popup view in it, even if another instance
        // had used it.
        container.removeAllViews();
        container.addView(popup);
        container.setBackgroundColor(Color.argb(128, 0, 0, 0));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide runs before the caller's listener, so that listener sees the container
                // already gone.
                hide();
                if (onClick != null) onClick.onClick(v);
            }
        });
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        container.setVisibility(View.GONE);
        container.removeView(popup);
        container.setOnClickListener(null);
    }

    private View createView() {
        LinearLayout layout = new LinearLayout(container.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Margins of 24 dp on every side, with full width and centre gravity, centre the bubble
        // with a gap at the screen edges.
        int margin = ImageUtils.dp2px(24);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(margin, margin, margin, margin);
        layout.setLayoutParams(params);

        ImageView icon = new ImageView(container.getContext());
        icon.setImageResource(R.drawable.ic_clarice_icon);
        int size = ImageUtils.dp2px(64);
        // The icon is a 64 dp square above the text.
        layout.addView(icon, new LinearLayout.LayoutParams(size, size));

        TextView text = new TextView(container.getContext());
        text.setText(message);
        text.setTextSize(16);
        // The text colour and the bubble fill both come from the theme, chosen as a pair so the
        // text stands out on the bubble.
        text.setTextColor(BaseApp.theme().colorOverColorOverWhite());
        int padding = ImageUtils.dp2px(16);
        text.setPadding(padding, padding, padding, padding);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(BaseApp.theme().colorOverWhite());
        bubble.setCornerRadius(ImageUtils.dp2px(8));
        ResourceUtils.setBackground(text, bubble);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = ImageUtils.dp2px(8);
        layout.addView(text, textParams);
        return layout;
    }
}
