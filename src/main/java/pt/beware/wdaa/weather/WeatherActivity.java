/*
 * Builds the weather screen. It sets up the nav bar with a back button and the translated,
 * upper-cased WEATHER title, then places a WeatherFragment in R.id.container on first creation
 * only.
 */
package pt.beware.wdaa.weather;

import android.os.Bundle;

import com.renleren.common.CFActivity;

import pt.beware.common.Localization;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.keys.AppTranslationKeys;

/**
 * The weather screen: a nav bar over a WeatherFragment.
 */
public class WeatherActivity extends CFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        NavBar navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();
        navBar.setDefaultColors();
        navBar.setTitle(Localization.tf(AppTranslationKeys.WEATHER).toUpperCase());

        // After recreation the fragment manager restores the existing WeatherFragment itself;
        // replacing it again would throw that one away and start another weather request.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new WeatherFragment()).commit();
        }
    }
}
