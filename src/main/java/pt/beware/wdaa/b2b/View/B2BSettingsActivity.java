/*
 * Hosts the settings screen. It places a B2BSettingsFragment in the container and sets up the
 * navigation bar with a back button and an upper-cased title from the configuration. reload()
 * swaps in a fresh fragment and refreshes the title. The overridden setTitle writes to both the
 * nav bar and the activity, so navBar must be assigned first, which initNavbar does.
 */
package pt.beware.wdaa.b2b.View;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.services.Configuration;

public class B2BSettingsActivity extends FragmentActivity {

    private NavBar navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b2b_settings);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            setupFragment();
        }
        initNavbar();
        BaseApp.analyticsScreen("SETTINGS_SCREEN");
    }

    void reload() {
        setupFragment();
        setTitle();
    }

    private void setupFragment() {
        // replace removes any fragment already in the container, so reload() leaves a single
        // settings fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new B2BSettingsFragment()).commit();
    }

    private void initNavbar() {
        navBar = (NavBar) findViewById(R.id.navbar);
        Utils.setElevation(true, navBar);
        navBar.noButtons();
        navBar.setDefaultColors();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();
        setTitle();
    }

    private void setTitle() {
        setTitle(Configuration.getConfiguration().getSettingsLabel("Label_wdaa_settings").toUpperCase());
    }

    @Override
    public void setTitle(CharSequence title) {
        navBar.setTitle(title);
        super.setTitle(title);
    }
}
