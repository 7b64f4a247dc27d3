/*
 * Provides an image button that opens an overlay menu of locations on top of a host view group. A
 * tap while no menu is open sets the open flag, reports onOpen, reads the selected row from the
 * registry and fades in a clickable shade over the host; when that fade ends, the list of menu
 * items is placed just below the button's middle. Tapping the shade fades both views out, removes
 * them and then reports onClose. The root, items and listeners come through setters, and without a
 * root the overlay views are never attached. A row tap is passed on by position to the
 * item-selected listener, and the file also supplies a shrink-and-grow icon swap, an alphabetical
 * area comparator and the menu entry type.
 */
package pt.beware.wdaa.customViews;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.util.Comparator;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.LocationsB2C;

public class ChangeLocationView extends ImageButton {
    private static final String TAG = "ChangeLocationView";
    /**
     * True from the opening tap until the close animation ends, so a second tap cannot stack
     * another overlay.
     */
    private boolean             isMenuOpen;
    private MenuAdapter.OnItemSelected itemSelectedListener;

    /**
     * Sorts areas by name code ignoring case, then breaks ties case-sensitively so that only
     * identical strings compare as 0. Example: "Porto" and "porto" tie when case is ignored, then
     * 'P' (80) before 'p' (112) puts "Porto" first.
     */
    public static Comparator<LocationsB2C.Area> ALPHABETICAL_ORDER = new Comparator<LocationsB2C.Area>() {
        @Override
        public int compare(final LocationsB2C.Area lhs, final LocationsB2C.Area rhs) {
            final int res = String.CASE_INSENSITIVE_ORDER.compare(lhs.getNameCode(), rhs.getNameCode());
            return (0 != res) ? res : lhs.getNameCode().compareTo(rhs.getNameCode());
        }
    };
    private LinearLayout        gradient;
    private ListView            listView;
    private ViewGroup           root;
    private OnMenuOpenListener  listener;
    /**
     * The row shown highlighted when the list is built. It is overwritten from the registry on
     * each open, so a value from setSelectedPos only lasts until the next tap.
     */
    private int                 selectedPos;
    private List<MenuItem> items;
    private Drawable selectedDrawable;

    public ChangeLocationView(final Context context) {
        this(context, null);
    }

    public ChangeLocationView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one-, two- and three-argument constructors all end here and do not call setup(); with
     * them, the tap handler and the initial image exist only once the owner calls setup().
     */
    public ChangeLocationView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChangeLocationView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public void setItemSelectedListener(final MenuAdapter.OnItemSelected itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setItems(final List<MenuItem> items) {
        this.items = items;
    }

    public void setSelectedPos(final int pos) {
        selectedPos = pos;
    }

    public void setSelectedDrawable(final Drawable d) {
        selectedDrawable = d;
    }

    /**
     * Sets the current selected drawable and installs the tap that opens the menu. Since the image
     * is applied only here, setSelectedDrawable must come before this call.
     */
    public void setup() {
        Log.d(TAG, "Setup view");
        setImageDrawable(selectedDrawable);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(!isMenuOpen) {
                    isMenuOpen = true;
                    if(listener != null)
                        listener.onOpen();
                    selectedPos = Registry.getSelectedLocationMenuPos();
                    addGradient();
                }
            }
        });
    }

    /**
     * Builds the list once the shade has faded in. Its top-left margin is the button's window x
     * plus 8dp and the window y of the button's vertical middle. Example: a button at (40, 300)
     * with a measured height of 120, on a screen where 8dp is 24px, gives margins (64, 360).
     */
    private void addList() {
        int[] pos = new int[2];
        getLocationInWindow(pos);

        pos[0] += ImageUtils.dp2px(8);
        pos[1] += this.getMeasuredHeight() / 2;
        listView = new ListView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(pos[0], pos[1], 0, 0);
        int padding = ImageUtils.dp2px(6);
        // Rows start 6dp below the top, and with clipping to padding turned off they can still
        // draw into that gap.
        listView.setPadding(0, padding, 0, 0);
        listView.setClipToPadding(false);

        listView.setLayoutParams(params);
        if (root != null)
            root.addView(listView);
        final MenuAdapter adapter = new MenuAdapter(getContext(), items);
        adapter.setItemSelected(new MenuAdapter.OnItemSelected() {
            @Override
            public void onItemSelected(final int pos) {
                // The view's listener is read at tap time, so a listener set after the menu opens
                // still receives the position.
                if(itemSelectedListener != null)
                    itemSelectedListener.onItemSelected(pos);
            }
        });
        adapter.setAbsListView(listView);
        adapter.setSelectedPos(selectedPos);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the overlay that covers the root. A transparent top strip reaches down to the
     * button's middle in window coordinates, and a shaded bottom child fills the rest. Example: a
     * button at window y 300 with height 120 gives a clear strip 360px tall.
     */
    private void addGradient() {
        gradient = new LinearLayout(getContext());
        gradient.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams gradParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gradient.setLayoutParams(gradParams);
        gradient.setAlpha(0);
        // Clickable, so any tap on the overlay, shaded or clear, closes the menu instead of
        // reaching the views beneath it.
        gradient.setClickable(true);
        int[] pos = new int[2];
        getLocationInWindow(pos);
        pos[1] += getHeight() / 2;
        int height = pos[1];
        View childTop = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        childTop.setLayoutParams(params);
        View childBottom = new View(getContext());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        childBottom.setLayoutParams(params1);
        int color = getResources().getColor(R.color.home_location_shadow);
        childBottom.setBackgroundColor(color);
        gradient.addView(childTop);
        gradient.addView(childBottom);
        gradient.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                close();
            }
        });
        if(root != null)
            root.addView(gradient);
        Log.d(TAG, "Add gradient");

        // The list is added only after this 250 ms fade ends. The listener clears itself because
        // the view's animator keeps it for later animations on the same view.
        gradient.animate()
                .alpha(1)
                .setDuration(250)
                .setListener(new AnimationUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        gradient.animate().setListener(null);
                        animation.removeAllListeners();
                        addList();
                    }
                })
                .start();
    }

    /**
     * Does nothing during the fade-in, before this open's list is attached. The gradient fade has
     * no start(), and the animator starts it on the next frame anyway.
     */
    public void close() {
        // listView is null before the first open and detached once a close has finished, so a
        // repeated close also returns here.
        if(listView == null || listView.getParent() == null)
            return;
        gradient.animate()
                .alpha(0)
                .setDuration(250);

        // Only the list's fade carries the end listener; both fades last 250 ms, and when it ends
        // both views leave the root and the open flag is cleared, allowing the next tap to reopen.
        listView.animate()
                .alpha(0)
                .setDuration(250)
                .setListener(new AnimationUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        listView.animate().setListener(null);
                        animation.removeAllListeners();
                        root.removeView(listView);
                        root.removeView(gradient);
                        isMenuOpen = false;
                        if(listener != null)
                            listener.onClose();
                    }
                });
    }

    public void setRoot(final ViewGroup root) {
        this.root = root;
    }

    public void setListener(final OnMenuOpenListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the icon by shrinking it to nothing over 350 ms, setting the new drawable at zero
     * scale and growing it back over 350 ms, 700 ms in all.
     */
    public void changeLocationIcon(final Drawable d) {
        animate()
                .scaleX(0)
                .scaleY(0)
                .setDuration(350)
                .setListener(new AnimationUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        animation.removeListener(this);
                        // Clearing the animator's listener before the grow step keeps this
                        // callback from running again when the grow ends.
                        animate().setListener(null);
                        setImageDrawable(d);
                        animate()
                                .scaleY(1)
                                .scaleX(1)
                                .setDuration(350)
                                .start();

                    }
                }).start();
    }

    /**
     * Adapter for the menu rows: it reuses recycled views through a holder, highlights the row at
     * selectedPos in the main colour and reports taps by position.
     */
    public static class MenuAdapter extends ArrayAdapter<MenuItem> {

        /**
         * Must be set before rows are drawn, because the entry animation divides this view's
         * measured height by the row height.
         */
        private AbsListView absListView;
        private OnItemSelected itemSelected;
        private int selectedPos;

        public void setSelectedPos(final int selectedPos) {
            Log.d(TAG, "Selected pos: " + selectedPos);
            this.selectedPos = selectedPos;
        }

        public void setItemSelected(final OnItemSelected itemSelected) {
            this.itemSelected = itemSelected;
        }

        public void setAbsListView(final AbsListView absListView) {
            this.absListView = absListView;
        }

        public interface OnItemSelected {
            void onItemSelected(final int pos);
        }

        public MenuAdapter(final Context context, final List<MenuItem> objects) {
            this(context, 0, objects);
        }

        public MenuAdapter(final Context context, final int resource, final List<MenuItem> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final MenuItem item = getItem(position);
            // Styling and the entry animation are set up only when a row is first inflated;
            // recycled rows skip both.
            if(convertView == null) {
                final Holder holder = new Holder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.location_menu_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.text);
                holder.icon.setColorFilter(new PorterDuffColorFilter(Configuration.getMainColor(), PorterDuff.Mode.SRC_ATOP));

                int padding = ImageUtils.dp2px(9);
                holder.icon.setPadding(padding, padding, padding, padding);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.icon.setBackgroundResource(R.drawable.circle_back_selector);
                holder.name.setTextColor(Configuration.getSubtitleColor());
                // Runs once for each newly inflated row just before its first draw, when heights
                // are known.
                holder.icon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        View v = (View)holder.icon.getParent();
                        int h = v.getHeight();
                        double listH = absListView.getMeasuredHeight();
                        // Number of rows that fit, rounded up. Example: a 1000px list with 150px
                        // rows gives ceil(6.67) = 7, so positions 0 to 6 animate, with start
                        // delays of up to 420 ms.
                        double totalPos = Math.ceil(listH / h);
                        if (holder.icon.getViewTreeObserver().isAlive()) {
                            holder.icon.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Only rows that fit in the list's height get the staggered entry animation
                            if(position > totalPos - 1)
                                return false;
                            holder.icon.setScaleY(0);
                            holder.icon.setScaleX(0);
                            holder.icon.animate()
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setDuration(250)
                                    .setStartDelay(position * 70);
                            holder.name.setAlpha(0);
                            holder.name.animate()
                                    .alpha(1)
                                    .setDuration(250)
                                    .setStartDelay(position * 70);
                        }
                        // Returning false cancels this drawing pass for the row.
                        return false;
                    }
                });
                convertView.setTag(holder);
            }

            final Holder holder = (Holder) convertView.getTag();
            holder.icon.setImageDrawable(item.getIcon());
            holder.name.setText(item.getName());
            // Text colour is set on every bind, so a recycled row never keeps the highlight of the
            // row it showed before.
            if(position == selectedPos)
                holder.name.setTextColor(Configuration.getMainColor());
            else
                holder.name.setTextColor(Color.WHITE);
            // Replaced on each bind, so the reported position matches the row's current item.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if(itemSelected != null)
                        itemSelected.onItemSelected(position);
                }
            });
            return convertView;
        }
        private static class Holder {
            TextView name;
            ImageView icon;
        }
    }

    /**
     * A menu entry whose type is one of HOTEL, NEAR_ME or AREA. The shorter constructors leave id
     * at 0, and the two-argument one also leaves type at 0, which equals HOTEL.
     */
    public static class MenuItem {

        private Drawable icon;
        private int type;
        public static final int HOTEL = 0;
        public static final int NEAR_ME = 1;
        public static final int AREA = 2;
        private int id;
        private String name;

        public MenuItem(final Drawable icon, final String name) {
            this.icon = icon;
            this.name = name;
        }

        public MenuItem(final Drawable icon, final String name, final int type) {
            this.icon = icon;
            this.name = name;
            this.type = type;
        }

        public MenuItem(final Drawable icon, final String name, final int type, final int id) {
            this.icon = icon;
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }
    }

    public interface OnMenuOpenListener {
        void onClose();
        void onOpen();
    }
}
