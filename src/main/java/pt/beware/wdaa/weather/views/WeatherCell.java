/*
 * Shows one weather cell, a vertical LinearLayout that inflates its layout into itself and
 * displays either a current temperature or a max/min pair, plus a subtitle and a tinted icon.
 * Every constructor runs init, which caches the child views. The setters return the cell so calls
 * can be chained. setColor recolors the texts at once, but the icon takes the color only when icon
 * is called, so setColor should come first.
 */
package pt.beware.wdaa.weather.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;

import pt.beware.wdaa.R;

public class WeatherCell extends LinearLayout {

    private TextView current;
    @Nullable private TextView min;
    @Nullable private TextView max;
    @Nullable private ViewGroup maxmin;
    private TextView subtitle;
    ImageView icon;

    /**
     * Used for texts and icon tint; black until setColor runs.
     */
    private int color = Color.BLACK;

    public WeatherCell(Context context) {
        super(context);
        init();
    }

    public WeatherCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WeatherCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WeatherCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
        setOrientation(VERTICAL);
        // Attaching the inflated children directly to this cell lets the findViewById calls below
        // find them.
        LayoutInflater.from(getContext()).inflate(getLayout(), this /*parent*/, true);

        setPadding(ImageUtils.dp2px(5), 0, ImageUtils.dp2px(5), 0);

        icon = (ImageView) findViewById(R.id.icon);
        current = (TextView) findViewById(R.id.current);
        // These three stay null when the layout from getLayout lacks those ids, hence the null
        // checks below.
        max = (TextView) findViewById(R.id.max);
        min = (TextView) findViewById(R.id.min);
        maxmin = (ViewGroup) findViewById(R.id.maxminwrapper);
        subtitle = (TextView) findViewById(R.id.subtitle);
    }

    /**
     * init calls this from the constructor, so an override picks the layout before any view is
     * cached.
     */
    protected int getLayout() {
        return R.layout.weather;
    }

    public WeatherCell icon(int res) {
        // Uses the color held at call time; a later setColor does not retint the icon.
        icon.setImageBitmap(ImageUtils.tintBitmap(getResources(), res, color));
        return this;
    }

    public WeatherCell current(String temp) {
        current.setVisibility(VISIBLE);
        if (maxmin != null) maxmin.setVisibility(GONE);

        current.setText(temp);
        return this;
    }

    public WeatherCell minMax(String min, String max) {
        // The current and max/min displays are exclusive, since each call hides the other's views.
        current.setVisibility(GONE);
        if (maxmin != null) maxmin.setVisibility(VISIBLE);

        if (this.max != null) this.max.setText(max);
        if (this.min != null) this.min.setText(min);
        return this;
    }

    public WeatherCell subtitle(@Nullable String subtitle) {
        this.subtitle.setText(subtitle);
        return this;
    }

    public void setColor(int color) {
        this.color = color;
        current.setTextColor(color);
        subtitle.setTextColor(color);
        if (max != null) max.setTextColor(color);
        if (min != null) min.setTextColor(color);
    }

    public int getColor() {
        return color;
    }
}
