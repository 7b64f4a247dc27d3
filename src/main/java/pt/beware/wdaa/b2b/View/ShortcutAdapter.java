/*
 * Shows shortcuts as RecyclerView items, each a two-line, all-caps TextView with a round button
 * drawn above its text. Tapping an item starts the Intent of the ShortcutItem at that adapter
 * position. onBindViewHolder picks the icon source in this order: drawable, resource id, then URL,
 * falling back to an empty circle. The view holder tints the chosen bitmap white and layers it on
 * a circle, with one version for the normal state and one for the pressed state. Each holder keeps
 * a load counter that is bumped on every bind and every URL load, so a download that finishes
 * after the row was rebound is dropped.
 */
package pt.beware.wdaa.b2b.View;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.UIL;

import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.Colorizer;

import static com.renleren.common.utils.ImageUtils.dp2px;
import static com.renleren.common.utils.ImageUtils.scaleRectToFit;
import static com.renleren.common.utils.ImageUtils.tint;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder> implements View.OnClickListener {


    /**
     * Sizes in pixels: the icon is fitted into a 35 dp square and centered in a 45 dp circle,
     * which leaves 5 dp of circle around a square icon.
     */
    public final int ICON_SIZE = dp2px(35);
    public final int BTN_SIZE = dp2px(45);
    /**
     * Resolved once per adapter. The pressed shade is the normal color darkened by 0.1 and is used
     * both in the text color state list and for the pressed circle.
     */
    public final int NORMAL_COLOR = BaseApp.getColor(Colorizer.ColorTypes.SECONDARY);
    public final int PRESSED_COLOR = ResourceUtils.computeDarkerColor(NORMAL_COLOR, 0.1);
    private Activity mContext;


    private List<ShortcutItem> items;


    public ShortcutAdapter(final Activity context, final List<ShortcutItem> items) {
        this.items = items;
        this.mContext = context;
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        return new ShortcutViewHolder(new TextView(mContext));
    }

    @Override
    public void onBindViewHolder(final ShortcutViewHolder viewHolder, final int i) {
        final ShortcutItem shortcutItem = items.get(i);
        viewHolder.setText(shortcutItem.getName());
        // Bumping the counter here cancels any URL load still pending from an earlier bind of this
        // holder, even when the new item uses a drawable or resource id and never starts a load of
        // its own.
        viewHolder.loadToken++;
        if (shortcutItem.getDrawable() != null) {
            viewHolder.setIcon(shortcutItem.getDrawable());
        } else if (shortcutItem.getIconRes() != 0) {
            viewHolder.setIcon(shortcutItem.getIconRes());
        } else if (StringUtils.isNotBlank(shortcutItem.getIconUrl())) {
            viewHolder.setIcon(shortcutItem.getIconUrl());
        } else {
            // The cast picks the BitmapDrawable overload. Null still draws the bare circle, so a
            // recycled row loses its old icon.
            viewHolder.setIcon((BitmapDrawable) null);
        }

        // The adapter is the listener for every row; onClick gets back to the row through the
        // holder stored as the view's tag.
        viewHolder.itemView.setOnClickListener(this);
    }

    public void setItems(final List<ShortcutItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(final View v) {
        final ShortcutViewHolder holder = (ShortcutViewHolder) v.getTag();
        // Uses the live adapter position, not the position at bind time. NO_POSITION means the row
        // was removed or the data changed and has not been laid out yet, so the click is ignored.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        final Intent intent = items.get(position).getIntent();

        mContext.startActivity(intent);
    }

    @Data
    @Builder
    static class ShortcutItem {
        private String iconUrl;
        private int iconRes;
        private BitmapDrawable drawable;
        private String name;
        private Intent intent;
    }


    public class ShortcutViewHolder extends RecyclerView.ViewHolder {

        protected TextView textView;
        private ShapeDrawable circleDrawable;
        private ShapeDrawable pressedCircleDrawable;
        private int loadToken;

        public ShortcutViewHolder(final TextView view) {
            super(view);

            textView = view;
            textView.setTextColor(BaseApp.theme().colorOverWhite());
            textView.setLines(2);
            textView.setLayoutParams(new RecyclerView.LayoutParams(dp2px(76), dp2px(75)));
            textView.setGravity(Gravity.CENTER);
            textView.setAllCaps(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            textView.setTextColor(ResourceUtils.createDualColorStateList(NORMAL_COLOR, PRESSED_COLOR, 0));
            textView.setPadding(dp2px(3), 0, dp2px(3), 0);

            // onClick relies on this tag to get from the clicked view back to its holder.
            textView.setTag(this);
        }

        public ShortcutViewHolder setText(final String text) {
            textView.setText(text);
            return this;
        }

        public void setIcon(final int iconRes) {
            // The resource must decode to a BitmapDrawable, otherwise the cast throws
            // ClassCastException.
            setIcon((BitmapDrawable) itemView.getResources().getDrawable(iconRes));
        }

        public void setIcon(final String url) {
            // Clears the previous icon first, so a recycled row shows a plain circle while the
            // image loads.
            setIcon((BitmapDrawable) null);
            final int token = ++loadToken;
            UIL.loadTask(url, 0, 0, 0).onSuccess(new Continuation<Bitmap, Void>() {
                @Override
                public Void then(Task<Bitmap> task) throws Exception {
                    // A later bind or load has bumped loadToken, so this result belongs to an item
                    // no longer shown in this row.
                    if (token != loadToken) return null;
                    setIcon(new BitmapDrawable(itemView.getResources(), task.getResult()));
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        }

        public void setIcon(@Nullable BitmapDrawable icon) {

            // The two circle shapes are made on first use and reused for every later icon on this
            // holder.
            if (circleDrawable == null) {
                circleDrawable = new ShapeDrawable(new OvalShape());
                circleDrawable.getPaint().setColor(NORMAL_COLOR);
                pressedCircleDrawable = new ShapeDrawable(new OvalShape());
                pressedCircleDrawable.getPaint().setColor(PRESSED_COLOR);
            }

            final Drawable drawable;
            if (icon != null) {
                final Rect img = new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                final Rect dest = new Rect(0, 0, ICON_SIZE, ICON_SIZE);
                scaleRectToFit(img, dest, false);

                // Margins center the fitted icon in the button. For example, with a 90 px button
                // and an icon fitted to 70×40 px, hMargin is 10 and vMargin is 25. An odd
                // difference loses a pixel to integer division.
                final int hMargin = (BTN_SIZE - img.width()) / 2;
                final int vMargin = (BTN_SIZE - img.height()) / 2;
                // From API 21 the drawable itself is tinted; older versions get a new drawable
                // built from a tinted copy of the bitmap.
                if (Build.VERSION.SDK_INT >= 21) tint(icon, Color.WHITE);
                else icon = new BitmapDrawable(textView.getResources(), ImageUtils.tintBitmap(icon.getBitmap(), Color.WHITE));

                // Both layer stacks share the same icon instance, and only the circle underneath
                // differs. Layer 1 is the icon, so the insets below apply to it alone.
                LayerDrawable normalDrawable = new LayerDrawable(new Drawable[]{circleDrawable, icon});
                LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[]{pressedCircleDrawable, icon});
                normalDrawable.setLayerInset(1, hMargin, vMargin, hMargin, vMargin);
                pressedDrawable.setLayerInset(1, hMargin, vMargin, hMargin, vMargin);

                drawable = new MSDrawable().normal(normalDrawable).pressed(pressedDrawable).build();
            } else {
                drawable = new MSDrawable().normal(circleDrawable).pressed(pressedCircleDrawable).build();
            }

            // setCompoundDrawables draws at the drawable's own bounds and does not size it, so the
            // bounds must be set before the call.
            drawable.setBounds(0, 0, BTN_SIZE, BTN_SIZE);
            textView.setCompoundDrawables(null, drawable, null, null);
        }


    }
}
