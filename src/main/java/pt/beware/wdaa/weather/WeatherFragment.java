/*
 * Fetches the current weather once its view exists and shows it in a single centred WeatherCell.
 * onCreateView builds the cell hidden. onViewCreated takes a request from Utils.getWeatherBuilder
 * and runs it; on the UI thread the answer fills in icon, temperature and description. It shows
 * "Weather unavailable" instead when there is no builder, the task faulted or no temperature came
 * back. onDestroyView clears the cell field, and the callback checks it, so an answer that arrives
 * after the view is gone changes nothing.
 */
package pt.beware.wdaa.weather;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.util.Locale;

import bolts.Continuation;
import bolts.Task;

import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.weather.views.WeatherCell;

/**
 * The current weather at the entity's coordinates.
 */
public class WeatherFragment extends Fragment {
    private static final String TAG = "WeatherFragment";

    private WeatherCell cell;

    /**
     * The drawable for a weather service icon name, or 0 when there is none.
     */
    @DrawableRes
    public static int getIconForName(@Nullable String name) {
        // A null name gives 0, which callers treat as no icon.
        if (name == null) return 0;
        // Lowercased with Locale.US so that "Clouds" and "CLOUDS" both match, whatever the device
        // locale's casing rules.
        switch (name.toLowerCase(Locale.US)) {
            case "clear":
                return R.drawable.weather_clear;
            case "clouds":
                return R.drawable.weather_clouds;
            case "rain":
                return R.drawable.weather_rain;
            default:
                return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        cell = new WeatherCell(getActivity());
        cell.setColor(Configuration.getMainTextColor());
        // Kept invisible until a result or the unavailable message is set, so an empty cell is not
        // seen while loading.
        cell.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        params.topMargin = ImageUtils.dp2px(48);
        root.addView(cell, params);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Meteo.Builder builder = Utils.getWeatherBuilder();
        // Without a builder no request is made, and the message is shown at once.
        if (builder == null) {
            showUnavailable();
            return;
        }
        // continueWith runs the callback whether or not the task faulted; UI_THREAD_EXECUTOR runs
        // it on the main thread so the cell may be touched.
        builder.currentWeather().continueWith(new Continuation<Meteo.Weather, Void>() {
            @Override
            public Void then(Task<Meteo.Weather> task) throws Exception {
                // The view was destroyed before the answer came back.
                if (cell == null) return null;
                Meteo.Weather weather = task.getResult();
                // isFaulted is tested first: a faulted task's result is null, and the
                // short-circuit keeps weather.getCurrent() from being called on it.
                if (task.isFaulted() || weather.getCurrent() == null) {
                    showUnavailable();
                } else {
                    int icon = getIconForName(weather.getIcon());
                    // With 0 the cell keeps whatever icon it already had.
                    if (icon != 0) cell.icon(icon);
                    cell.current(pt.beware.wdaa.concierge.Utils.Utils.formatTemperature(weather.getCurrent(), weather.system))
                            .subtitle(weather.getMain());
                    cell.setVisibility(View.VISIBLE);
                }
                // The error is logged after the unavailable text is shown, so faults appear in the
                // log as well as on screen.
                if (task.isFaulted()) Log.w(TAG, task.getError());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a pending callback sees that the view is gone and the fragment does not hold
        // on to the old cell.
        cell = null;
    }

    private void showUnavailable() {
        // An empty current text clears any temperature. Reached only while cell is non-null: after
        // the early return in onViewCreated, or in the callback after its null check.
        cell.current("").subtitle("Weather unavailable");
        cell.setVisibility(View.VISIBLE);
    }
}
