package pt.beware.wdaa;

import com.renleren.common.CFActivity;

/**
 * Base of the place screens: an activity with a nav bar.
 */
public class TabActivity extends CFActivity {

    protected NavBar navBar;

    /** The place screens take their colours from the theme itself, so nothing is kept here. */
    public static void setDefaultColors(int inactiveColor, int mainColor) {
    }

    public NavBar getNavBar() {
        return navBar;
    }

    /** The screen's title is shown on its nav bar. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }
}
