package pt.beware.wdaa.old_stuff;

import android.support.annotation.Nullable;

import pt.beware.wdaa.BaseApp;

/** A support Fragment that reports its screen name, if it has one, each time it is resumed. */
public class Fragment extends android.support.v4.app.Fragment {

    /** The name reported to analytics; null reports nothing. */
    @Nullable
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApp.analyticsScreen(getScreenName());
    }
}
