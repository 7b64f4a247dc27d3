/*
 * A vertical panel that sits above its siblings with a negative top margin and slides down to
 * reveal a grid of category buttons and an optional row of distance radio buttons. A filter button
 * either drags or taps the panel open and closed or, when icons don't move, sits on the nav bar as
 * a plain toggle. Opening and closing animate the top margin between the stored negative topMargin
 * and zero. The triangle ratio of FilterShape, which draws the background with an arrow or notch
 * under the button, moves with it. Category toggles and distance choices go to a weakly held
 * delegate, and most static settings are read only when views, rows or icons are created.
 */
package pt.beware.wdaa.old_utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.common.Localization;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.services.Entity;

import static com.renleren.common.utils.ImageUtils.dp2px;
import static com.renleren.common.utils.ImageUtils.getCircleBitmap;
import static com.renleren.common.utils.ImageUtils.resizeBitmapCanvas;
import static com.renleren.common.utils.ImageUtils.tintBitmap;
import static com.renleren.common.utils.ResourceUtils.computeDarkerColor;
import static com.renleren.common.utils.ResourceUtils.createDualColorStateList;
import static com.renleren.common.utils.ResourceUtils.createDualStateDrawable;

public class FilterView extends LinearLayout {
    public static final Enum FILTER_BTN_FONT = EntityTheme.TYPEFACE_MEDIUM;
    public static final int MIN_DIFF_NAVBAR_ADJUSTMENT_PX = ImageUtils.dp2px(30);
    public static final int NAVBAR_RIGHT_MARGIN_PX = ImageUtils.dp2px(70);

    /**
     * Side codes for makeRoundRect: NONE gives square corners, LEFT rounds the left corners, RIGHT
     * the right ones and BOTH all four.
     */
    private static final short NONE = -1;
    private static final short BOTH = 0;
    private static final short LEFT = 1;
    private static final short RIGHT = 2;

    public static final int FILTER_LAYOUT = R.layout.filter_layout;
    public static final int FILTER_ITEM_LAYOUT = R.layout.filter_item;
    /**
     * Duration in ms of a full open or close; partial moves scale it by the fraction still to
     * travel.
     */
    private static final long FILTER_TIME = 500;

    /**
     * Loaded from resources by the first setup call and shared by all instances; ICON_SIZE_PX
     * being non-zero marks them as loaded.
     */
    public static int PADDING_TOP;
    public static float FILTER_BUTTON_HEIGHT;
    public static int TRIANGLE_HEIGHT;
    public static int ICON_SIZE_PX;
    public static int BUTTON_HEIGHT;

    /**
     * Stays null until the setBackgroundColor call made during setup; setupDistanceFilter adds no
     * buttons while it is null.
     */
    @Nullable
    private Integer backgroundColor;
    private ShapeDrawable background;
    private GridView gridView;
    /**
     * Margin of the fully closed state, negative so the panel is pushed above its parent's top;
     * open is margin 0. It starts at -50dp until setCategories recomputes it from the padding,
     * grid and distance row heights.
     */
    private int topMargin = ImageUtils.dp2px(-50);
    /**
     * Only created by setNavBar when icons move; its height tracks how far the panel is below its
     * closed position, capped at navbarHeight.
     */
    private View filler;
    private NavBar navBar;
    public ViewGroup.MarginLayoutParams navBarLayoutParams;
    private int navbarHeight;
    private FilterShape filterShape;
    /**
     * Flipped when an open or close animation starts, not when it ends, so a tap or drag during
     * the animation sees the target state.
     */
    private AtomicBoolean filterOpen = new AtomicBoolean(false);

    private static boolean sIconMoves = true;
    private static boolean sUseArrow = true;
    private static int sIconRes;
    private static int normalColor;
    private static int activeColor;
    private static boolean iconTinting;

    /**
     * Held weakly so the panel does not keep its listener alive; if the same object implements
     * DistanceFilter it also receives distance choices.
     */
    private WeakReference<CategoryFilter> delegate;

    private CategoriesAdapter adapter;
    @Nullable
    private View clickGrabber;
    /**
     * This same list instance is handed to the delegate on every category toggle.
     */
    private ArrayList<Category> selectedCategories = new ArrayList<>();

    private RadioGroup distanceFilter;

    /**
     * Zero unless setupDistanceFilter builds the row, then 50dp; it is added into the closed
     * margin by setCategories.
     */
    private int distanceFilterHeight;
    @Nullable
    private static int[] distancesKm = {5, 20, 50, 100};
    private boolean mHideDistance = false;
    private View mFilterBtn;

    public boolean isHideDistance() {
        return mHideDistance;
    }

    public void setHideDistance(boolean hideDistance) {
        mHideDistance = hideDistance;
    }

    public static void hideDistances() {
        // Only views whose distance row has not been built yet are affected, because
        // setupDistanceFilter builds the row once per view.
        distancesKm = null;
    }

    public static void setDistancesKm(@Nullable int... distancesKm) {
        FilterView.distancesKm = distancesKm;
    }

    public static void setColors(int normal, int active) {
        // Normal colors unselected category text and icons and the grid cache hint; active colors
        // selected states, the distance buttons and the text filter button. Each is read when
        // those views or icons are created.
        normalColor = normal;
        activeColor = active;
    }

    public static void useIconOnNavBar(int iconRes) {
        // A positive resource makes setup swap the text button for a 50dp image button and narrows
        // the filler and triangle offset from 80dp to 50dp. FilterShape reads it once when that
        // class loads, so it must be set before the first FilterView is built.
        sIconRes = iconRes;
    }

    /**
     * Sets whether the filter button moves along with the filter or stays fixed as a button on the nav bar.
     *
     * @param moves True if the filter button should move with the filter, false if it should be a fixed nav bar button.
     */
    public static void setIconMoves(boolean moves) {
        sIconMoves = moves;
    }

    /**
     * Configures if the shape that holds the categories should have the triangle at the bottom (default).
     *
     * @param useArrow True if the triangle should be drawn, false if not.
     */
    public static void setUseArrow(boolean useArrow) {
        // Read in setup when the FilterShape is made; passing false zeroes the triangle height
        // shared by every FilterShape, not just this view's.
        sUseArrow = useArrow;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FilterView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        assert getContext() != null;

        // The first instance loads the shared dimensions; later instances reuse them.
        if (ICON_SIZE_PX == 0) {
            Resources resources = getContext().getResources();
            PADDING_TOP = (int) resources.getDimension(R.dimen.filter_padding_top);
            FILTER_BUTTON_HEIGHT = resources.getDimension(R.dimen.filter_filter_button_height);
            TRIANGLE_HEIGHT = (int) resources.getDimension(R.dimen.filter_triangle_height);
            ICON_SIZE_PX = (int) resources.getDimension(R.dimen.filter_icon_size);
            BUTTON_HEIGHT = (int) resources.getDimension(R.dimen.filter_button_height);
        }

        setOrientation(VERTICAL);

        // The layout is inflated with this view as root, so its children become children of this
        // LinearLayout and the findViewById lookups below can reach them.
        LayoutInflater.from(getContext()).inflate(FILTER_LAYOUT, this);

        // The shape drawable must exist before setBackgroundColor, whose override paints it.
        filterShape = new FilterShape(sUseArrow);
        background = new ShapeDrawable(filterShape);
        // backgroundColor is still null here, so the override applies this color unconditionally,
        // taking Entity's color by default.
        setBackgroundColor(backgroundColor != null ? backgroundColor : Entity.getBackgroundColor());
        setPadding(0, PADDING_TOP, 0, ImageUtils.dp2px(10));

        if (!isInEditMode()) {
            mFilterBtn = findViewById(R.id.filter_btn);

            // Image-button path: the inflated button is removed, and a 50x50dp ImageButton,
            // right-aligned with a 10dp bottom margin, is appended as the panel's last child with
            // the drag listener.
            if (sIconRes > 0) {
                ((ViewGroup) mFilterBtn.getParent()).removeView(mFilterBtn);
                ImageButton filterImgBtn = new ImageButton(getContext());
                filterImgBtn.setImageResource(sIconRes);
                filterImgBtn.setContentDescription(Localization.t("Label_wdaa_filter"));
                ResourceUtils.setBackground(filterImgBtn, null);
                filterImgBtn.setOnTouchListener(drag_action);

                LayoutParams params = new LayoutParams(ImageUtils.dp2px(50), ImageUtils.dp2px(50));
                params.bottomMargin = ImageUtils.dp2px(10);
                params.gravity = Gravity.RIGHT;
                mFilterBtn = filterImgBtn;
                addView(filterImgBtn, params);
            } else {
                // Text path: the inflated button is kept, so it must be a TextView; it gets the
                // drag listener, active-color text, the filter font and an upper-case label.
                mFilterBtn.setOnTouchListener(drag_action);
                //noinspection deprecation
                ((TextView) mFilterBtn).setTextColor(createDualColorStateList(activeColor, computeDarkerColor(activeColor, .25), 0));
                TypeFaceManager.setTypeFace(FILTER_BTN_FONT, (TextView) mFilterBtn);
                ((TextView) mFilterBtn).setText(Localization.t("Label_wdaa_filter").toUpperCase());
            }
        }

        // MarginLayoutParams exist only once the view is attached, so applying the first margin
        // and the 50dp fallback nav bar height waits for a global layout pass.
        CodeUtils.runOnGlobalLayout(this, new CodeUtils.RunnableWithView() {
            @Override
            public void run(View view) {
                if (navbarHeight == 0) navbarHeight = navBar == null ? dp2px(50) : navBar.getHeight();
                setMarginTop(topMargin);
            }
        });

        gridView = (GridView) findViewById(R.id.categories);
        gridView.setCacheColorHint(normalColor);
        distanceFilter = (RadioGroup) findViewById(R.id.distance_filter);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Unchanged colors are skipped. super is not called, so the view's background stays the
        // filter shape rather than becoming a plain color, and edit mode paints it dark grey.
        if (backgroundColor == null || color != backgroundColor) {
            backgroundColor = color;
            background.getPaint().setColor(isInEditMode() ? Color.DKGRAY : backgroundColor);
            ResourceUtils.setBackground(this, background);
        }
    }

    public void setCategories(final Collection<Category> categories, CategoryFilter delegate) {
        // Runs now if the panel is closed, otherwise only after the close animation ends, so the
        // grid and margin are not swapped while visible.
        this.delegate = new WeakReference<>(delegate);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<Category> categories1;
                // A List argument is sorted in place, so the caller's list order changes; other
                // collections are copied first.
                if (categories instanceof List) {
                    categories1 = (List<Category>) categories;
                } else {
                    categories1 = new ArrayList<>(categories);
                }
                Collections.sort(categories1);
                // The reported selection is emptied, and an empty collection gives a null adapter
                // and an empty grid.
                selectedCategories.clear();
                adapter = categories1.isEmpty() ? null : new CategoriesAdapter(getContext(), categories1);
                gridView.setAdapter(adapter);
                setupDistanceFilter();

                // The grid has four columns, so rows = ceil(n/4): 10 categories give 3 rows, and
                // 17 or more are capped at 4 rows with the scrollbar kept visible.
                double nRows = Math.ceil(categories1.size() / 4f);
                if (nRows > 4) {
                    nRows = 4d;
                    gridView.setScrollbarFadingEnabled(false);
                } else {
                    gridView.setScrollbarFadingEnabled(true);
                }
                double gridHeight = nRows * BUTTON_HEIGHT;
                gridView.getLayoutParams().height = (int) gridHeight;
                gridView.requestLayout();

                gridHeight += distanceFilterHeight;
                // Example: PADDING_TOP 20, 3 rows of 60 and a 50 distance row give topMargin -(20
                // + 180 + 50) = -250, enough to push the padding, grid and distance row out of
                // view.
                topMargin = (int) -(PADDING_TOP + gridHeight);
                setMarginTop(topMargin);
                // Ratio 1 is the closed state, with the triangle pointing down.
                filterShape.setRatio(1);
            }
        };

        // If the filter is open, close it first and only then apply the new categories
        if (filterOpen.get()) {
            close(runnable);
        } else {
            runnable.run();
        }
    }

    protected void setupDistanceFilter() {
        // Building happens at most once per view, and only when distances are configured, the
        // delegate accepts distances and the row isn't hidden.
        if (distancesKm == null || distancesKm.length <= 0 || distanceFilter.getChildCount() != 0 || delegate == null || !(delegate.get() instanceof DistanceFilter) || mHideDistance)
            return;

        distanceFilterHeight = ImageUtils.dp2px(50);

        distanceFilter.setVisibility(VISIBLE);

        if (backgroundColor == null) return;
        ColorStateList colors = createDualColorStateList(activeColor, backgroundColor);

        // Example: {5, 20, 50, 100} gives five buttons, "< 5 km" through "< 100 km" followed by
        // the localized "all".
        int buttonCount = distancesKm.length + 1;
        for (int i = 0; i < buttonCount; i++) {
            RadioButton button = new RadioButton(getContext(), null, 0, R.style.distance_filter_button);
            // The "all" button reports -1 as its distance.
            final int distanceKm = i < distancesKm.length ? distancesKm[i] : -1;
            button.setText(i < distancesKm.length ? "< " + distanceKm + " km" : Localization.tf("all"));
            button.setTextColor(colors);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button.setClickable(true);
            TypeFaceManager.setTypeFace(FILTER_BTN_FONT, button);

            // Width 0 with weight 1 gives equal-width buttons; height -1 matches the group's
            // height.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, -1, 1f);
            if (i == 0) {
                ResourceUtils.setBackground(button, makeRoundRect(LEFT));
                // The -1dp right margin overlaps neighbouring 1dp strokes so adjacent buttons
                // share one border line.
                params.rightMargin = dp2px(-1);
            } else if (i == buttonCount - 1) {
                ResourceUtils.setBackground(button, makeRoundRect(RIGHT));
                // The fixed id lets check() below select the "all" button.
                button.setId(12345);
            } else {
                ResourceUtils.setBackground(button, makeRoundRect(NONE));
                params.rightMargin = dp2px(-1);
            }

            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && delegate != null && delegate.get() instanceof DistanceFilter) {
                        ((DistanceFilter) delegate.get()).filter(distanceKm);
                    }
                }
            });
            distanceFilter.addView(button, params);

        }
        // The listener is already attached, so this check immediately reports -1 ("all") to the
        // delegate.
        distanceFilter.check(12345);
    }

    /**
     * Builds a three-state background (normal outline, filled when selected, darker outline when
     * disabled) from shapes rounded on the requested sides.
     */
    private static StateListDrawable makeRoundRect(int roundedSides) {
        ShapeDrawable normal;
        ShapeDrawable checked;
        ShapeDrawable disabled;
        int px1 = ImageUtils.dp2px(1);
        int px5 = ImageUtils.dp2px(5);
        if (roundedSides == NONE) {
            normal = new ShapeDrawable(new RectShape());
            checked = new ShapeDrawable(new RectShape());
            disabled = new ShapeDrawable(new RectShape());
        } else {
            // LEFT (1) gives l = 5dp, r = 0; RIGHT (2) gives l = 0, r = 5dp; BOTH (0) gives 5dp on
            // both sides.
            int l = roundedSides < RIGHT ? px5 : 0;
            int r = roundedSides == LEFT ? 0 : px5;
            // Radii run top-left, top-right, bottom-right, bottom-left as x/y pairs, so l rounds
            // the left corners and r the right ones.
            normal = new ShapeDrawable(new RoundRectShape(new float[]{l, l, r, r, r, r, l, l}, null, null));
            checked = new ShapeDrawable(new RoundRectShape(new float[]{l, l, r, r, r, r, l, l}, null, null));
            disabled = new ShapeDrawable(new RoundRectShape(new float[]{l, l, r, r, r, r, l, l}, null, null));
        }
        Paint paint = normal.getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(px1);
        paint.setColor(activeColor);

        paint = checked.getPaint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(activeColor);
        paint.setStrokeWidth(px1);

        paint = disabled.getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(computeDarkerColor(activeColor, .25));
        paint.setStrokeWidth(px1);
        return new MSDrawable().selected(checked).normal(normal).disabled(disabled).build();
    }

    public static void setIconTinting(boolean iconTinting) {
        FilterView.iconTinting = iconTinting;
    }

    public static boolean isIconTinting() {
        return iconTinting;
    }

    /**
     * Receives the live list of selected categories after every toggle.
     */
    public static interface CategoryFilter {
        public void filter(List<Category> selected);
    }

    public static interface DistanceFilter {
        /**
         * Receives the chosen distance in km, or -1 for "all".
         */
        public void filter(int distanceKm);
    }

    public static interface HasFilter {
        public FilterView getFilter();
    }

    /**
     * Grid entry whose display name is the localized code; equals and hashCode use the code while
     * compareTo orders by localized name.
     */
    public static class Category implements Comparable<Category> {
        private final String name;
        public final String code;
        @Nullable
        public final String icon;
        public boolean selected;

        public Category(String code, String icon) {
            assert code != null;
            this.code = code;
            this.name = Localization.t(code);
            // Example: "pin" becomes "pin.png", "pin.png" stays as is and null stays null.
            this.icon = icon != null ? icon + (icon.endsWith("png") ? "" : ".png") : null;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            return CodeUtils.hash(code);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Category && code.equals(((Category) o).code);
        }

        @Override
        public int compareTo(@NonNull Category another) {
            return name.compareTo(another.name);
        }
    }

    /**
     * Fills the grid with CategoryButton views that toggle their category on click.
     */
    class CategoriesAdapter extends CFArrayAdapter<Category> {
        private final CategoryIconCache categoryIconCache;

        public CategoriesAdapter(Context context, List<Category> objects) {
            super(context, objects);
            // The cache size equals the number of categories, so every icon fits without eviction.
            categoryIconCache = new CategoryIconCache(objects.size());
        }

        @Nullable
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            CategoryButton view;
            if (convertView != null) {
                //reuse it
                view = (CategoryButton) convertView;
            } else {
                // Only freshly inflated buttons get the color list and have their original right
                // drawable saved in the tag.
                view = (CategoryButton) LayoutInflater.from(getContext()).inflate(FILTER_ITEM_LAYOUT, parent, false);
                assert view != null;
                //noinspection deprecation
                view.setTextColor(createDualColorStateList(normalColor, activeColor, 2));
                // The right drawable is kept in the tag because setCompoundDrawables below removes
                // it for some positions and reused views must get it back.
                view.setTag(view.getCompoundDrawables()[2]);
            }

            final Category item = getItem(position);
            view.setText(item.name);
            TypeFaceManager.setTypeFace(FILTER_BTN_FONT, view);

            Drawable[] compoundDrawables = view.getCompoundDrawables();
            // The top icon is cached under the icon file name, or under the code when there is
            // none; the right drawable is left off in the fourth column (positions 3, 7, 11 …).
            view.setCompoundDrawables(null,
                    categoryIconCache.get(StringUtils.defaultString(item.icon, item.code)),
                    position % 4 == 3 ? null : (Drawable) view.getTag(),
                    null);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCategory(v, item);
                }
            });

            // Reused views are reset to this item's selected flag.
            view.setSelected2(item.selected);

            return view;
        }
    }

    /**
     * Flips the item's flag and button state, keeps selectedCategories in step and notifies the
     * delegate if it is still alive.
     */
    protected void setCategory(View v, Category item) {
        CategoryButton catBtn = (CategoryButton) v;
        item.selected = !item.selected;
        catBtn.setSelected2(item.selected);
        if (item.selected) {
            selectedCategories.add(item);
        } else {
            // Removal matches by code through Category.equals.
            selectedCategories.remove(item);
        }
        if (delegate != null) {
            CategoryFilter c = delegate.get();
            if (c != null) c.filter(selectedCategories);
        }
    }

    /**
     * Creates each category icon on first request and keeps it for later getView calls.
     */
    class CategoryIconCache extends LruCache<String, Drawable> {
        public CategoryIconCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected Drawable create(String key) {
            // An empty key loads nothing, which leads to the circle fallback when tinting.
            Bitmap resource = key.isEmpty() ? null : UIL.loadSync(key, 0);

            // A non-square bitmap is passed to resizeBitmapCanvas with its longer side for both
            // dimensions, e.g. 40x30 becomes 40x40.
            if (resource != null && resource.getWidth() != resource.getHeight()) {
                int maxSide = Math.max(resource.getWidth(), resource.getHeight());
                resource = resizeBitmapCanvas(resource, maxSide, maxSide);
            }

            StateListDrawable icon;
            // Tinting gives two bitmaps, normal and active colored, or plain colored circles when
            // nothing loaded, combined into a two-state drawable.
            if (iconTinting) {
                BitmapDrawable iconMain = new BitmapDrawable(getResources(), resource != null ? tintBitmap(resource, normalColor) : getCircleBitmap(ICON_SIZE_PX, normalColor));
                iconMain.setBounds(0, 0, ICON_SIZE_PX, ICON_SIZE_PX);
                BitmapDrawable iconSec = new BitmapDrawable(getResources(), resource != null ? tintBitmap(resource, activeColor) : getCircleBitmap(ICON_SIZE_PX, activeColor));
                iconSec.setBounds(0, 0, ICON_SIZE_PX, ICON_SIZE_PX);

                icon = createDualStateDrawable(iconMain, iconSec, 2);
            } else {
                BitmapDrawable iconMain = new BitmapDrawable(getResources(), resource);
                iconMain.setBounds(0, 0, ICON_SIZE_PX, ICON_SIZE_PX);
                // Without tinting the bitmap is used as loaded and DarkenDrawable greys it out; a
                // failed load gives a BitmapDrawable with no bitmap.
                icon = new DarkenDrawable(iconMain);
            }
            icon.setBounds(0, 0, ICON_SIZE_PX, ICON_SIZE_PX);
            return icon;
        }
    }

    /**
     * Shows its single drawable greyed by a translucent grey SRC_ATOP filter unless the state set
     * contains pressed or selected.
     */
    static class DarkenDrawable extends StateListDrawable {
        private static final int FILTERED_GREY = Color.argb(155, 127, 127, 127);

        public DarkenDrawable(Drawable base) {
            addState(StateSet.WILD_CARD, base);
        }

        @Override
        protected boolean onStateChange(int[] stateSet) {
            // set stays true only when neither pressed nor selected is in the state set.
            boolean set = true;
            for (int state : stateSet) {
                if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected) {
                    set = false;
                    break;
                }
            }
            if (set) {
                setColorFilter(FILTERED_GREY, PorterDuff.Mode.SRC_ATOP);
            } else {
                setColorFilter(null);
            }
            return super.onStateChange(stateSet);
        }
    }

    /**
     * Closes filter and runs the callback runnable when it's finished.
     *
     * @param callback A function that will get run after the filter closes.
     */
    public void close(@Nullable final Runnable callback) {
        // Does nothing when already closed; the flag is cleared before the animation so taps
        // during it open again.
        if (filterOpen.get()) {
            filterOpen.set(false);
            final AnimatorSet animatorSet = new AnimatorSet();
            // The Runnable passed to makeListener runs the caller's callback and then hides the
            // click grabber.
            animatorSet.addListener(AnimationUtils.makeListener(null, new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.run();
                    setGrabberVisible(false);
                }
            }));
            // Single-value ObjectAnimators read their start values through getFilterTriangleState
            // and getMarginTop and animate through the matching setters.
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(this, "filterTriangleState", 1),
                    ObjectAnimator.ofInt(this, "marginTop", topMargin)
            );
            // r is the fraction left to travel: with topMargin -300 and margin -150, r = 0.5 and
            // the close takes 250 ms; from fully open it takes 500 ms with the default
            // interpolator.
            float r = 1 - getMarginTop() * 1f / topMargin;
            if (r != 1) {
                animatorSet.setInterpolator(new DecelerateInterpolator());
            }
            animatorSet.setDuration((long) (r * FILTER_TIME)).start();
        }
    }

    /**
     * Animates to margin 0 and triangle ratio -1 and shows the grabber at once; it is hidden again
     * when a close finishes.
     */
    private void open() {
        filterOpen.set(true);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(this, "filterTriangleState", -1),
                ObjectAnimator.ofInt(this, "marginTop", 0)
        );
        // Example: closed at -300 of -300 gives r = 1 and 500 ms; dragged down to -60 gives r =
        // 0.2 and 100 ms.
        float r = getMarginTop() * 1f / topMargin;
        if (r != 1) {
            animatorSet.setInterpolator(new DecelerateInterpolator());
        }
        animatorSet.setDuration((long) (r * FILTER_TIME)).start();
        setGrabberVisible(true);
    }

    /**
     * To enable closing the filter by clicking on the area besides the filter
     *
     * @param isVisible Whether the grabber should be visible or gone.
     */
    private void setGrabberVisible(boolean isVisible) {
        // The grabber is created on first use as a full-size click target that closes the panel.
        if (clickGrabber == null) {
            clickGrabber = new View(getContext());
            clickGrabber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(null);
                }
            });
            // The parent must accept FrameLayout params; the 50dp top margin leaves the top strip
            // uncovered, and inserting at this view's index puts the grabber beneath the panel in
            // drawing order.
            ViewGroup parent = (ViewGroup) getParent();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.topMargin = ImageUtils.dp2px(50);
            parent.addView(clickGrabber, parent.indexOfChild(this), params);
        }
        clickGrabber.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public int getMarginTop() {
        // Needs the view to be attached under a parent giving MarginLayoutParams.
        return ((MarginLayoutParams) getLayoutParams()).topMargin;
    }

    public void setMarginTop(int marginTop) {
        ((MarginLayoutParams) getLayoutParams()).topMargin = marginTop;
        // The filler gets how far the panel is below its closed position.
        adjustFiller(marginTop - topMargin);
        requestLayout();
    }

    public void setMarginTopRatio(float ratio) {
        ((MarginLayoutParams) getLayoutParams()).topMargin = (int) (topMargin * ratio);
        adjustFiller((int) (topMargin * ratio - topMargin));
        requestLayout();
    }

    /**
     * Drags the panel with the finger and snaps or toggles it on release.
     */
    private View.OnTouchListener drag_action = new View.OnTouchListener() {
        private static final int SINGLE_TAP_MAX_TIME = 175;
        private static final int TAP_DRIFT_TOLERANCE = 5;
        private long time;
        private float dy;
        private float ratio;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dy = event.getRawY();
                    time = SystemClock.elapsedRealtime();
                    break;
                case MotionEvent.ACTION_UP:
                    // A release under 175 ms after touch-down, ending less than 5 px above the
                    // start point, counts as a tap and toggles the panel.
                    if (dy - event.getRawY() < TAP_DRIFT_TOLERANCE && SystemClock.elapsedRealtime() - time < SINGLE_TAP_MAX_TIME) {
                        dy = 0;
                        toggleFilter();
                        break;
                    }
                    // Any other release animates to the opposite of the state the panel was in
                    // when the touch began.
                    if (filterOpen.get()) {
                        close(null);
                    } else {
                        open();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Fraction of the filter that is still hidden, given how far it was dragged
                    float ddy = dy - event.getRawY();
                    // Example: topMargin -300, opening from closed and dragged down 150 px gives
                    // ddy -150, ratio 1 - 0.5 = 0.5 and margin -150.
                    ratio = 1 - Math.min(1, Math.max(0, (filterOpen.get() ? (topMargin + ddy) / topMargin : ddy / topMargin)));
                    setMarginTopRatio(ratio);
                    // Hidden fraction 1 maps to triangle ratio 1 (closed) and 0 maps to -1 (open).
                    setFilterTriangleState(2 * ratio - 1);
                    break;
            }
            return true;
        }
    };
    private void toggleFilter() {
        if (filterOpen.get()) {
            close(null);
        } else {
            open();
        }
    }

    /**
     * v is how far the panel is below its closed position; the filler never grows past the nav bar
     * height.
     */
    void adjustFiller(int v) {
        if (filler != null) {
            filler.getLayoutParams().height = Math.min(navbarHeight, v);
            filler.requestLayout();
        }
    }

    public void setFilterTriangleState(float ratio) {
        filterShape.setRatio(ratio);
        invalidate();
    }

    /**
     * Getter read by the close and open animators for their start value.
     */
    public float getFilterTriangleState() {
        return filterShape.ratio;
    }

    /**
     * Builds one category per distinct non-empty name code; the first point with a code supplies
     * its icon. The result comes back in HashMap order, which setCategories sorts.
     */
    public static Collection<Category> getCategoriesFromPointList(List<? extends Point> points) {
        Map<String, Category> categories = new HashMap<>();
        if (!points.isEmpty()) {
            Point.PointType type = points.get(0).getType();
            for (Point point : points) {
                // The first point's type decides for the whole list; for events every point is
                // cast to Event.
                String categoryNameCode = type == Point.PointType.event ? ((Event) point).getEventNameCode() : point.getSubTypeNameCode();
                String categoryIcon = point.icon_link;
                if (StringUtils.isNotEmpty(categoryNameCode) && !categories.containsKey(categoryNameCode)) {
                    categories.put(categoryNameCode, new Category(categoryNameCode, categoryIcon));
                }
            }
        }
        return categories.values();
    }

    public void setNavBar(NavBar navBar) {
        this.navBar = navBar;
        navBarLayoutParams = (MarginLayoutParams) navBar.getLayoutParams();
        // The panel takes the nav bar's color so the two look joined.
        setBackgroundColor(navBar.getColorInUse());
        if (sIconMoves) {
            // Fills the nav bar gap left by the filter button while the filter moves
            filler = new View(getContext());
            filler.setBackgroundColor(navBar.getColorInUse());
            // ViewGroup.addView with a width of 50dp for an image button or 80dp for a text button
            // and a height of 0, which adjustFiller grows while the panel opens.
            navBar.addView(filler, dp2px(sIconRes > 0 ? 50 : 80), 0);
        } else {
            ((ViewGroup) mFilterBtn.getParent()).removeView(mFilterBtn);
            mFilterBtn.setVisibility(VISIBLE);
            mFilterBtn.setOnTouchListener(null);
            mFilterBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filterOpen.get()) {
                        close(null);
                    } else {
                        open();
                    }
                }
            });
            ResourceUtils.setBackground(mFilterBtn, navBar.getButtonBackground());
            navBar.addView(mFilterBtn, dp2px(50), -1);
        }
        // The nav bar may not be laid out yet; a height of 0 here is replaced by the global layout
        // pass in setup.
        navbarHeight = navBar.getHeight();
    }

    public void show() {
        // When icons move, this and hide need setNavBar to have run first, because the filler is
        // only created there.
        if (sIconMoves) {
            filler.setVisibility(VISIBLE);
        } else {
            mFilterBtn.setVisibility(VISIBLE);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        if (sIconMoves) {
            filler.setVisibility(GONE);
        } else {
            mFilterBtn.setVisibility(GONE);
        }
        setVisibility(GONE);
    }

    /**
     * Draws the panel body with a triangle on its bottom edge under the filter button; ratio 1
     * points it down and -1 cuts it into the body.
     */
    static class FilterShape extends Shape {
        private final boolean mShowTriangle;
        private float ratio = 1;
        private Path path;
        /**
         * These values are shared by all shapes and set when the class loads, after setup has
         * loaded TRIANGLE_HEIGHT. marginRight centers the triangle under the button: (80dp - 30dp)
         * / 2 = 25dp.
         */
        static int triangleHeight = TRIANGLE_HEIGHT;
        static int triangleWidth = ImageUtils.dp2px(30);
        static int marginRight = (ImageUtils.dp2px(sIconRes > 0 ? 50 : 80) - triangleWidth) / 2;

        FilterShape() {
            mShowTriangle = true;
        }

        FilterShape(boolean showTriangle) {
            mShowTriangle = showTriangle;
            if (!mShowTriangle) triangleHeight = 0;
        }

        public float getRatio() {
            return ratio;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
            // Clearing the path makes the next draw rebuild it with the new ratio.
            path = null;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.drawPath(getPath(canvas), paint);
        }

        /**
         * The path is built once and reused on every draw until setRatio clears it.
         */
        private Path getPath(Canvas canvas) {
            if (path == null) {
                int xMax;
                int yMax;
                // Pre-ICS canvases are sized from their clip bounds.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    yMax = canvas.getClipBounds().bottom;
                    xMax = canvas.getClipBounds().right;
                } else {
                    yMax = canvas.getHeight();
                    xMax = canvas.getWidth();
                }
                // The body stops triangleHeight above the bottom so a downward triangle fits
                // inside the drawable.
                yMax -= (triangleHeight);

                path = new Path();
                path.moveTo(0, 0);
                path.lineTo(0, yMax);
                path.lineTo(xMax - marginRight - triangleWidth, yMax);
                // The tip's y is yMax + ratio * triangleHeight: ratio 1 reaches the canvas bottom,
                // 0 leaves a flat edge and -1 points triangleHeight up into the body.
                path.lineTo(xMax - marginRight - triangleWidth / 2, (float) (yMax + ratio * triangleHeight));
                path.lineTo(xMax - marginRight, yMax);
                path.lineTo(xMax, yMax);
                path.lineTo(xMax, 0);
                path.close();
            }
            return path;
        }
    }


}
