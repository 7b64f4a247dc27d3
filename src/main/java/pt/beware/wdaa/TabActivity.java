package pt.beware.wdaa;

import com.renleren.common.CFActivity;

/**
 * Base of the place screens: an activity with a nav bar, and the entity's tab colours, which the
 * theme sets once for all of them.
 */
public class TabActivity extends CFActivity {

    /** Colours of a tab when not selected and when selected. */
    protected static int inactiveColor, mainColor;

    protected NavBar navBar;

    public static void setDefaultColors(int inactiveColor, int mainColor) {
        TabActivity.inactiveColor = inactiveColor;
        TabActivity.mainColor = mainColor;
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
