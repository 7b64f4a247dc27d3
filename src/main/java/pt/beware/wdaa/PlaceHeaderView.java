/*
 * Header for a place screen. It inflates its layout into itself, binds the child views and tints
 * the title and button with the app's main colour. Callers can set the title, one action button,
 * one point subtitle and any number of icon subtitles in the bottom bar. The background colour
 * blends from its layout colour to the main colour as setScrollStateRatio goes from 0 to 1, using
 * the two end colours that init records.
 */
package pt.beware.wdaa;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import pt.beware.wdaa.common.Colorizer;

public class PlaceHeaderView extends RelativeLayout {

    @BindView(R.id.background) protected View backgroundView;
    @BindView(R.id.button) protected ImageButton buttonView;
    @BindView(R.id.title) protected TextView titleView;
    @BindView(R.id.bottom_bar) protected ViewGroup bottomBarView;
    @BindView(R.id.left_text) protected TextView leftTextView;
    private LayoutInflater layoutInflater;
    private int startBgColor;
    private int endBgColor;

    public PlaceHeaderView(Context context) {
        super(context);
        init();
    }

    public PlaceHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaceHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlaceHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here. Inflation must come before ButterKnife.bind, because binding
     * looks up the inflated children. In the layout editor the theme calls are skipped, and both
     * blend colours stay 0, which is fully transparent.
     */
    private void init() {
        int mainColor = BaseApp.getColor(Colorizer.ColorTypes.MAIN_COLOR);

        layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.place_header, this, true);
        ButterKnife.bind(this);

        if (!isInEditMode()) {
            titleView.setTextColor(mainColor);
            ImageUtils.tint(buttonView.getBackground(), mainColor);
            // The cast requires the layout to give the background a plain colour. Any other
            // drawable throws ClassCastException.
            startBgColor = ((ColorDrawable) backgroundView.getBackground()).getColor();
            endBgColor = mainColor;
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * A null listener replaces any listener set earlier.
     */
    public void setButton(Drawable icon, @Nullable View.OnClickListener clickListener) {
        buttonView.setImageDrawable(icon);
        buttonView.setOnClickListener(clickListener);
    }

    /**
     * Null hides the text with GONE, so it takes no space. Any other value shows it.
     */
    public void setPointSubtitle(String text) {
        if (text != null) {
            leftTextView.setVisibility(View.VISIBLE);
            leftTextView.setText(text);
        } else {
            leftTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each call adds a row to the bottom bar at once. The row is made visible and given its text
     * and icon only when the image finishes loading, so a failed load leaves the row empty.
     */
    public void addSubtitle(String url, final String text) {

        final TextView view = (TextView) layoutInflater.inflate(R.layout.place_header_subtitle, bottomBarView, false);
        bottomBarView.addView(view);

        UIL.load(url, 0, 0, 0, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                view.setVisibility(View.VISIBLE);
                view.setText(text);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
                // setCompoundDrawables uses the drawable's bounds as they are, so bounds are set
                // first from a 20dp by 12dp box.
                ImageUtils.setBoundsThatFit(drawable, ImageUtils.dp2px(20), ImageUtils.dp2px(12));
                view.setCompoundDrawables(drawable, null, null, null);
            }
        });

    }

    public int getTransparentHeight() {
        return ((ViewGroup.MarginLayoutParams) backgroundView.getLayoutParams()).topMargin;
    }


    /**
     * Example: a ratio of 0 keeps the layout colour, 1 gives the main colour, and 0.5 gives an
     * even blend of each channel.
     */
    public void setScrollStateRatio(float ratio) {
        backgroundView.setBackgroundColor(ScrollUtils.mixColors(startBgColor, endBgColor, ratio));
    }
}
