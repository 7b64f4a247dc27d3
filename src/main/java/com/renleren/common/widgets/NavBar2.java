/*
 * A custom LinearLayout that inflates a navigation-bar layout with a title TextView and six
 * ImageButtons, then lets callers show, hide, restyle and attach listeners to them. Construction
 * runs getXmlProperties first, which reads XML attributes into instance fields and falls back to
 * class-wide static defaults. It then runs viewSetup, which inflates the layout, looks up the
 * child views and applies those fields to them; the order matters because viewSetup reads what
 * getXmlProperties filled. Static setters hold process-wide defaults shared by every instance:
 * drawables, text color, typeface and translator are read only while a bar is being constructed,
 * whereas the default colors are read each time a color getter runs. Most instance setters return
 * this so calls can be chained.
 */
package com.renleren.common.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.R;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.ViewUtils;

import org.lucasr.twowayview.TwoWayView;

/**
 * Button setters and accessors use the child references bound in viewSetup without null checks, so
 * the inflated layout must contain every id looked up there.
 */
@SuppressWarnings("UnusedDeclaration")
public class NavBar2 extends LinearLayout {
    private static final String TAG = CodeUtils.getTag(NavBar2.class);
    public static int screenFlag = 0;
    /**
     * Zero doubles as "no color set", so fully transparent black cannot be chosen as an explicit
     * color; it is treated as unset wherever a color is compared with NO_COLOR.
     */
    public static final int NO_COLOR = 0;

    /**
     * Applied to each bar's title in viewSetup when non-null; changing it later affects only bars
     * built afterwards unless setTypeface is called on existing ones.
     */
    static Typeface typeface;
    /**
     * Factor handed to ResourceUtils.computeDarkerColor to derive a pressed color, both for an
     * instance's XML color and for setDefaultColor.
     */
    public static final double DARKNESS = 0.25;
    /**
     * Zero means no default; the color getters fall back to it only when the instance color is
     * NO_COLOR.
     */
    private static int defaultNormalColor = 0;
    private static int defaultPressedColor = 0;
    private static int defaultTextColor = 0;
    private static Drawable defaultBackDrawable;
    private static Drawable defaultCenterDrawable;
    private static Drawable defaultConciergeDrawable;
    private static Drawable defaultexitDrawable;
    private static Drawable defaultrightdownDrawable;
    private static Drawable defaultleftdownDrawable;
    private static Drawable defaultMenuDrawable;
    private static Drawable defaultTitleDrawable;

    /**
     * Optional hook; when set, the XML title string is passed through it before display, except in
     * the layout editor.
     */
    private static Translator translator;
    private LinearLayout navSub;
    private LinearLayout lnlBtTxtSear;
    private TwoWayView filterNav;
    private EditText searchNav;
    /**
     * inflate is given this as the parent, so the returned view is this bar itself.
     */
    private LinearLayout root;

    @TargetApi(11)
    public NavBar2(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are parsed before viewSetup so it can apply the title, colors and drawables;
        // with null attrs the drawable fields stay null and only the text color falls back to a
        // static default.
        if (attrs != null)
            getXmlProperties(attrs);
        viewSetup(context);
    }

    @TargetApi(21)
    public NavBar2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (attrs != null)
            getXmlProperties(attrs);
        viewSetup(context);
    }

    /**
     * Resolves the bar color in three steps: the XML color, else the static default, else the
     * title view's background if it is a ColorDrawable. For example, with no XML color and
     * setDefaultColor(0xFF2196F3) it returns 0xFF2196F3. When none applies it logs a warning
     * carrying a new exception for its stack trace and returns NO_COLOR.
     */
    @TargetApi(11)
    public int getColorForStatusBar() {
        int color;
        if (this.color != NavBar2.NO_COLOR) {
            color = this.color;
        } else if (defaultNormalColor != NO_COLOR) {
            color = defaultNormalColor;
        } else {
            final Drawable background1 = titleView.getBackground();
            // getCurrent picks the drawable currently shown by a container such as a
            // StateListDrawable, so a state list of color drawables still yields a color.
            if (background1 != null && background1.getCurrent() instanceof ColorDrawable) {
                color = ((ColorDrawable) (background1.getCurrent())).getColor();
            } else {
                Log.w(TAG, new RuntimeException("Don't know what color to return."));
                color = NO_COLOR;
            }
        }
        return color;
    }

    private Drawable titleDrawable;
    private TextView subtitleView;
    private int transpColor;

    public static void setDefaultTitleDrawable(Drawable t) {
        defaultTitleDrawable = t;
    }

    /**
     * Hides the title; when the bar has exactly two direct children the title's horizontal padding
     * is also zeroed.
     */
    public void noTitle() {
        titleView.setVisibility(View.GONE);
        if (getChildCount() == 2) {
            ViewUtils.setPaddingLeft(titleView, 0);
            ViewUtils.setPaddingRight(titleView, 0);
        }
    }

    public void showSearchNav() {
    }

    public void showFilterNav() {
    }


    public void showLeftDownNav() {
        leftDownBt.setVisibility(View.VISIBLE);
    }

    public void showTitleNav() {
        titleView.setVisibility(View.VISIBLE);
    }

    public void noSearchNav() {
    }

    public void noCenterBtNav() {
    }

    public void noFilterNav() {
    }

    public void noLeftDownButton() {
        leftDownBt.setVisibility(View.GONE);
    }

    public void noOuterRightButton() {
        outerRightButton.setVisibility(View.GONE);
    }

    /**
     * Returns the button so the caller can set its image or listener in the same expression.
     */
    public ImageButton showOuterRightButton() {
        outerRightButton.setVisibility(VISIBLE);
        return outerRightButton;
    }

    public void noBackButton() {
        backBt.setVisibility(View.GONE);
    }

    public void noExitButton() {
        exitBt.setVisibility(View.GONE);
    }

    public void noMenuButton() {
        menuBt.setVisibility(View.GONE);
    }

    public void noInnerRightButton() {
        innerRightButton.setVisibility(View.GONE);
    }


    /**
     * Hides the six ImageButtons by delegating to their no* methods; the title's visibility is
     * left as it is.
     */
    public void noButtons() {
        noBackButton();
        noCenterBtNav();
        noInnerRightButton();
        noExitButton();
        noFilterNav();
        noLeftDownButton();
        noMenuButton();
        noOuterRightButton();
        noSearchNav();
    }

    /**
     * Maps an XML title string to the displayed text; called at most once per bar, inside
     * getXmlProperties.
     */
    public interface Translator {
        String translate(String id);
    }

    public interface CustomChromeColorDelegate {
        int getColor();
    }

    public NavBar2(Context context) {
        this(context, null);
    }

    /**
     * Chains to the three-argument constructor with defStyle 0, which is how inflation from XML
     * reaches getXmlProperties.
     */
    public NavBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private String xmlTitle;
    private Drawable backDrawable;
    private Drawable exitDrawable;
    private Drawable rightDownDrawable;
    private Drawable leftDownDrawable;
    private Drawable conciergeDrawable;
    private Drawable menuDrawable;
    private Drawable centerDrawable;

    /**
     * Stays NO_COLOR unless an XML color attribute is read; getXmlProperties is its only writer.
     */
    private int color = NO_COLOR;
    private int textColor = NO_COLOR;
    /**
     * Read only when color is non-zero, as getButtonBackground checks color first, so its zero
     * initial value is never used for a bar without an XML color.
     */
    private int pressedColor;

    /**
     * Copies the NavBar styleable attributes into fields, falling back per drawable to static
     * defaults, then recycles the TypedArray.
     */
    private void getXmlProperties(AttributeSet attrs) {
        assert getContext() != null;
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NavBar);
        if (a != null) {
            // attribute indices within R.styleable.NavBar
            xmlTitle = a.getString(1);
            // The raw string is kept in edit mode or when no translator is set.
            if (xmlTitle != null && !isInEditMode() && translator != null) {
                xmlTitle = translator.translate(xmlTitle);
            }
            textColor = a.getColor(0, NO_COLOR);

            color = a.getColor(4, NO_COLOR);
            // The pressed shade is derived only for an explicit color; otherwise
            // getButtonBackground uses the static pressed default.
            if (color != NO_COLOR) {
                pressedColor = computeDarkerColor(color);
            }

            // Each drawable falls back to its static default when the attribute is absent; the
            // default is captured now, so later static setters do not change this bar.
            centerDrawable = a.getDrawable(2);
            if (centerDrawable == null)
                centerDrawable = getDefaultCenterDrawable();

            leftDownDrawable = a.getDrawable(2);
            if (leftDownDrawable == null)
                leftDownDrawable = getDefaultLeftDownDrawable();


            rightDownDrawable = a.getDrawable(2);
            if (rightDownDrawable == null)
                rightDownDrawable = getDefaultRightDownDrawable();

            backDrawable = a.getDrawable(2);
            if (backDrawable == null)
                backDrawable = getDefaultBackDrawable();

            exitDrawable = a.getDrawable(3);
            if (exitDrawable == null)
                exitDrawable = getDefaultExitDrawable();

            conciergeDrawable = a.getDrawable(3);
            if (conciergeDrawable == null)
                conciergeDrawable = getDefaultConciergeDrawable();

            menuDrawable = a.getDrawable(3);
            // The menu default is read from the field directly because it has no getter.
            if (menuDrawable == null)
                menuDrawable = defaultMenuDrawable;

            // Returns the TypedArray to the shared pool; it must come after every read above.
            a.recycle();
        }
    }

    /**
     * setTitle tolerates this being null, the other title methods do not.
     */
    protected TextView titleView;
    private ImageButton backBt;
    private ImageButton menuBt;
    private ImageButton innerRightButton;
    private ImageButton exitBt;
    private ImageButton leftDownBt;
    private ImageButton outerRightButton;

    /**
     * Inflates the layout into this bar, binds the title and buttons, then applies text color,
     * title, drawables, default click listeners and typeface in that order.
     */
    private void viewSetup(final Context context) {
        root = (LinearLayout) inflate(getContext(), R.layout.nav_bar_new, this);

        titleView = (TextView) findViewById(R.id.nav_title);
        // An XML text color wins; otherwise the static default is used, and if that is also
        // NO_COLOR the layout's own text color stays.
        if (textColor == NO_COLOR) {
            textColor = defaultTextColor;
        }
        if (textColor != NO_COLOR) {
            titleView.setTextColor(textColor);
        }
        if (xmlTitle != null) {
            setTitle(xmlTitle);
        }

        backBt = (ImageButton) findViewById(R.id.back_bt);
        innerRightButton = (ImageButton) findViewById(R.id.concierge_bt);
        exitBt = (ImageButton) findViewById(R.id.exit_bt);
        menuBt = (ImageButton) findViewById(R.id.menu_bt);
        leftDownBt = (ImageButton) findViewById(R.id.leftdown_bt);
        outerRightButton = (ImageButton) findViewById(R.id.rightdown_bt);


        // CENTER_INSIDE keeps each icon within its button, scaling large images down but never
        // small ones up.
        backBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        innerRightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        exitBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        menuBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        leftDownBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        outerRightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // A button whose drawable field is null keeps the image given by the layout.
        if (backDrawable != null) {
            setBackButtonDrawable(backDrawable);
        }
        if (centerDrawable != null) {
            setBackButtonDrawable(centerDrawable);
        }
        if (conciergeDrawable != null) {
            setConciergeButtonDrawable(conciergeDrawable);
        }
        if (menuDrawable != null) {
            setMenuButtonDrawable(menuDrawable);
        }
        if (exitDrawable != null) {
            setExitButtonDrawable(exitDrawable);
        }
        if (leftDownDrawable != null) {
            setLeftDownButtonDrawable(leftDownDrawable);
        }
        if (rightDownDrawable != null) {
            setOuterRightButtonDrawable(rightDownDrawable);
        }

        // These listeners cast the context to Activity and are skipped in the layout editor;
        // outside it the bar needs an Activity context or a click throws ClassCastException.
        // setBackButtonClickListener and setExitButtonClickListener replace them.
        if (!isInEditMode())
            backBt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });

        if (!isInEditMode())
            exitBt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });

        // The shared typeface is applied last, overriding any typeface from the layout.
        if (typeface != null) {
            titleView.setTypeface(typeface);
        }

        Log.d("NAVBAR", "View setup done");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setTitleDrawable(Drawable v) {
        titleDrawable = v;
        ResourceUtils.setBackground(titleView, titleDrawable);
    }

    public void setLeftDownButtonDrawable(Drawable v) {
        leftDownBt.setImageDrawable(v);
    }

    public void setOuterRightButtonDrawable(Drawable v) {
        outerRightButton.setImageDrawable(v);
    }

    public void setBackButtonDrawable(Drawable v) {
        backBt.setImageDrawable(v);
    }

    public void setExitButtonDrawable(Drawable v) {
        exitBt.setImageDrawable(v);
    }

    /**
     * Acts on the same button as setInnerRightButtonDrawable.
     */
    public void setConciergeButtonDrawable(Drawable v) {
        innerRightButton.setImageDrawable(v);

    }

    public void setMenuButtonDrawable(Drawable v) {
        menuBt.setImageDrawable(v);
    }

    /**
     * Affects only bars whose attributes are parsed after the call.
     */
    public static void setTranslator(Translator translator) {
        NavBar2.translator = translator;
    }

    public static Typeface getDefaultTypeface() {
        return typeface;
    }

    /**
     * Used by viewSetup for bars created later; existing bars need setTypeface.
     */
    public static void setDefaultTypeface(Typeface typeface) {
        NavBar2.typeface = typeface;
    }

    public void setTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }

    /**
     * Changes only the view background; the color field read by getColor, getColorInUse,
     * getButtonBackground and getColorForStatusBar keeps its XML value.
     */
    public void setColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }


    /**
     * Stores the value too, so getTextColor reports it.
     */
    public NavBar2 setTextColor(int color) {
        textColor = color;
        titleView.setTextColor(textColor);
        return this;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public EditText getSearchView() {
        return searchNav;
    }

    public TwoWayView getFilterView() {
        return filterNav;
    }

    /**
     * Returns the exit drawable resolved during construction, not the button's current image; it
     * is null for a bar built without attributes.
     */
    public Drawable getExitView() {
        return exitDrawable;
    }

    private static int computeDarkerColor(int color) {
        return ResourceUtils.computeDarkerColor(color, DARKNESS);
    }

    /**
     * The XML color or NO_COLOR; unlike getColorInUse it applies no default.
     */
    public int getColor() {
        return color;
    }

    /**
     * Reads the static default at call time, so a later setDefaultColor changes the result.
     */
    public int getColorInUse() {
        return color != 0 ? color : defaultNormalColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setBackgroundOnView(View v) {
        ResourceUtils.setBackground(v, getButtonBackground());
    }

    /**
     * Normal and pressed colors travel as a pair: an explicit color uses its derived pressedColor,
     * otherwise both come from the static defaults. For example, with no XML color after
     * setDefaultColors(0xFF3F51B5, 0xFF303F9F), those two values are passed.
     */
    public StateListDrawable getButtonBackground() {
        return ResourceUtils.createDualStateDrawable(
                color != 0 ? color : defaultNormalColor,
                color != 0 ? pressedColor : defaultPressedColor, 0);
    }


    /**
     * Only makes the back button visible; its image and listener are untouched.
     */
    public void setBackButton() {
        backBt.setVisibility(View.VISIBLE);
    }

    public void setMenuButton() {
        menuBt.setVisibility(View.VISIBLE);
    }

    /**
     * A null text clears the title rather than passing null to setText.
     */
    public NavBar2 setTitle(CharSequence text) {
        if (titleView != null) titleView.setText(text != null ? text : "");
        return this;
    }

    public NavBar2 setBackButtonClickListener(OnClickListener clickListener) {
        backBt.setOnClickListener(clickListener);
        return this;
    }

    public NavBar2 setExitButtonClickListener(OnClickListener clickListener) {
        exitBt.setOnClickListener(clickListener);
        return this;
    }

    public NavBar2 setMenuButtonClickListener(OnClickListener clickListener) {
        menuBt.setOnClickListener(clickListener);
        return this;
    }
    /**
     * Acts on the same button as setInnerRightButtonClickListener; either call replaces the
     * previous listener.
     */
    public NavBar2 setConciergeButtonClickListener(OnClickListener clickListener) {
        innerRightButton.setOnClickListener(clickListener);
        return this;
    }

    public NavBar2 setLeftDownButtonClickListener(OnClickListener clickListener) {
        leftDownBt.setOnClickListener(clickListener);
        return this;
    }

    public NavBar2 setOuterRightButtonClickListener(OnClickListener clickListener) {
        outerRightButton.setOnClickListener(clickListener);
        return this;
    }

    public ImageButton getOuterRightButton() {
        return outerRightButton;
    }

    /**
     * These getters supply the fallbacks used by getXmlProperties.
     */
    public static Drawable getDefaultCenterDrawable() {
        return defaultCenterDrawable;
    }
    public static Drawable getDefaultBackDrawable() {
        return defaultBackDrawable;
    }
    public static Drawable getDefaultConciergeDrawable() {
        return defaultConciergeDrawable;
    }
    public static Drawable getDefaultExitDrawable() {
        return defaultexitDrawable;
    }
    public static Drawable getDefaultLeftDownDrawable() {
        return defaultleftdownDrawable;
    }
    public static Drawable getDefaultRightDownDrawable() {
        return defaultrightdownDrawable;
    }


    /**
     * Reaches only bars whose attributes are parsed after the call; bars built without attributes
     * ignore drawable defaults.
     */
    public static void setDefaultCentralDrawable(Drawable defaultCentralDrawable) {
        NavBar2.defaultCenterDrawable = defaultCentralDrawable;
    }

    public static void setDefaultLeftDownDrawable(Drawable defaultLeftDownDrawable) {
        NavBar2.defaultleftdownDrawable = defaultLeftDownDrawable;
    }

    public static void setDefaultRightDownDrawable(Drawable defaultrightdownDrawable) {
        NavBar2.defaultrightdownDrawable = defaultrightdownDrawable;
    }

    public static void setDefaultBackDrawable(Drawable defaultBackDrawable) {
        NavBar2.defaultBackDrawable = defaultBackDrawable;
    }

    public static void setDefaultConciergeDrawable(Drawable defaultConciergeDrawableDrawable) {
        NavBar2.defaultConciergeDrawable = defaultConciergeDrawableDrawable;
    }

    public static void setDefaultExitDrawable(Drawable exitDrawable) {
        NavBar2.defaultexitDrawable = exitDrawable;
    }

    public static void setDefaultMenuDrawable(Drawable menuDrawable) {
        NavBar2.defaultMenuDrawable = menuDrawable;
    }


    public static int getDefaultNormalColor() {
        return defaultNormalColor;
    }


    /**
     * Stores normalColor and its shade darkened by DARKNESS as the default pair, e.g.
     * setDefaultColor(c) stores c and computeDarkerColor(c).
     */
    public static void setDefaultColor(int normalColor) {
        setDefaultColors(normalColor, computeDarkerColor(normalColor));
    }


    /**
     * Read at call time by getColorInUse, getButtonBackground and getColorForStatusBar for bars
     * without an XML color.
     */
    public static void setDefaultColors(int normalColor, int pressedColor) {
        NavBar2.defaultNormalColor = normalColor;
        NavBar2.defaultPressedColor = pressedColor;
    }


    /**
     * Read only in viewSetup, so it affects bars constructed afterwards and only those without an
     * XML text color.
     */
    public static void setDefaultTextColor(int defaultTextColor) {
        NavBar2.defaultTextColor = defaultTextColor;
    }

    public NavBar2 setInnerRightButtonClickListener(OnClickListener clickListener) {
        innerRightButton.setOnClickListener(clickListener);
        return this;
    }


    public void setInnerRightButtonDrawable(Drawable v) {
        innerRightButton.setImageDrawable(v);
    }


    /**
     * The same button the concierge setters act on.
     */
    public ImageButton getInnerRightButton() {
        return innerRightButton;
    }


    public ImageView getBackButton() {
        return backBt;
    }
}
