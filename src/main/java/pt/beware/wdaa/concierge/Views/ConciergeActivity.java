/*
 * Hosts the concierge screen. It builds a themed navigation bar and places a single
 * ConciergeFragment in the container under its class-name tag. It also keeps a static reference to
 * the running instance from onResume to onStop, so static callers can use updateActiveInstance to
 * push a refresh into the visible fragment. Back presses go first to an optional listener, which
 * can consume them before the default handling runs.
 */
package pt.beware.wdaa.concierge.Views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;

import com.renleren.common.utils.Log;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;

public class ConciergeActivity extends FragmentActivity {

    /**
     * Set in onResume and cleared in onStop, so it is non-null only from resume until stop;
     * updateActiveInstance and isActive read it.
     */
    @Nullable
    private static ConciergeActivity activeInstance;
    private static final String TAG = "ConciergeActivity";
    private static boolean isActive;
    /**
     * Optional hook checked by onBackPressed; only one listener is kept, and a later setListener
     * replaces the earlier one.
     */
    private OnBackPressedListener mListener;
    @Nullable
    private ConciergeFragment fragment;
    private NavBar mNavBar;

    /**
     * Does nothing when no instance is started, so calls made while the screen is stopped are
     * dropped rather than queued.
     */
    public static void updateActiveInstance() {
        if (activeInstance != null) {
            activeInstance.update();
        }
    }

    private void update() {
        if (fragment != null) {
            fragment.update();
        }
    }

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    public void setListener(OnBackPressedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concierge);
        initNavBar();
        //Add fragment only in the first activity creation
        if (savedInstanceState == null) {
            setupFragment();
        } else {
            // After recreation the fragment manager has already restored the fragment, so only the
            // reference is recovered, using the same class-name tag that setupFragment commits it
            // under.
            fragment = (ConciergeFragment) getSupportFragmentManager()
                    .findFragmentByTag(ConciergeFragment.class.getName());
        }
        BaseApp.analyticsScreen("CONCIERGE_SCREEN");
    }

    private void setupFragment() {
        Log.d(TAG, "Init fragment");
        FragmentManager fm = getSupportFragmentManager();
        fragment = (ConciergeFragment) fm.findFragmentByTag(ConciergeFragment.class.getName());
        if (fragment == null) {
            fragment = ConciergeFragment.newInstance(new Bundle());
            Log.d(TAG, "Instantiate new fragment");
        }
        // replace rather than add keeps one fragment in the container, even when an existing one
        // was found by tag.
        fm.beginTransaction()
          .replace(R.id.container, fragment, ConciergeFragment.class.getName())
          .commit();
    }

    private void initNavBar() {
        Log.d(TAG, "Init NavBar");
        mNavBar = (NavBar) findViewById(R.id.navbar);

        mNavBar.setBackgroundColor(EntityTheme.colorB2BorB2C(Colorizer.ColorTypes.BACKGROUND,
                Colorizer.ColorTypes.MAIN_COLOR));

        mNavBar.noLeftDownButton();
        mNavBar.noInnerRightButton();
        mNavBar.noSearchNav();
        mNavBar.noFilterNav();
        mNavBar.noCenterBtNav();
        mNavBar.noMenuButton();
        mNavBar.noExitButton();
        // INVISIBLE hides the button but keeps its layout space, unlike the no... calls above.
        mNavBar.getOuterRightButton().setVisibility(View.INVISIBLE);
        mNavBar.setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.BACK));
        mNavBar.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mNavBar.setTextColor(EntityTheme.colorB2BorB2C(Colorizer.ColorTypes.MAIN_COLOR,
                Colorizer.ColorTypes.SUBTITLE_COLOR));
        mNavBar.getTitleView().setGravity(Gravity.CENTER);
        mNavBar.setTitle(Localization.tf("Label_wdaa_concierge_screen_title")
                                     .toUpperCase());
    }

    @Override
    public void onBackPressed() {
        // A listener returning true consumes the press; with no listener, or when it returns
        // false, the default behaviour runs.
        if (mListener == null || !mListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        activeInstance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = false;
        activeInstance = this;
    }

    /**
     * Reads activeInstance, so this is true from onResume until onStop.
     */
    public static boolean isActive() {
        return activeInstance != null;
    }

}
