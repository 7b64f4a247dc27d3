/*
 * Shows one AppScreen, read from the intent extras, as a pager with one fragment per AppView. The
 * navigation bar is titled with the screen's localized name. The tab row appears only when there
 * is more than one page. The pager adapter is kept in a field so that the page listener and the
 * tab list work on the same tabs. Opening the screen and selecting a page both report analytics
 * events.
 */
package pt.beware.wdaa.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.CFActivity;

import java.util.ArrayList;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.b2b.View.B2BNearbyListFragment;
import pt.beware.wdaa.common.Requests.RequestsFormFragment;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Views.WebViewFragment;
import pt.beware.wdaa.customViews.tabs.SlidingTabLayout;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.entity.ContactsFragment;
import pt.beware.wdaa.entity.FacilitiesFragment;
import pt.beware.wdaa.entity.InfoFragment;
import pt.beware.wdaa.entity.RequestsEntityFragment;

public class GenericActivity extends CFActivity {

    @BindView(R.id.navbar) NavBar navBar;

    public NavBar getNavBar() {
        return navBar;
    }

    public ViewPager getPager() {
        return pager;
    }

    @BindView(R.id.pager) ViewPager pager;
    @BindView(R.id.tabRow) SlidingTabLayout tabBar;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_screen);
        // Binding has to follow setContentView and come before initNavBar and initPager, since
        // both use the bound fields.
        ButterKnife.bind(this);

        AppScreen appScreen = Utils.getAppScreen(getIntent().getExtras());
        // Without a readable screen in the extras, the activity closes at once and sets nothing
        // else up.
        if (appScreen == null) {
            finish();
            return;
        }

        initNavBar(appScreen.getName());

        initPager(appScreen);
        // The event name is built from the screen id; screen id 7 gives "CUSTOM_SCREEN_7".
        BaseApp.analyticsScreen("CUSTOM_SCREEN_" + appScreen.getId());
    }

    private void initNavBar(String screenName) {
        navBar.noButtons();
        navBar.setDefaultColors();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();
        // The overridden setTitle below also writes the title into the navigation bar.
        setTitle(screenName);
        Utils.setElevation(true, navBar);
    }

    private void initPager(AppScreen appScreen) {

        // getAdapter stores the adapter in a field, and the page listener below reads that field
        // when a page is selected.
        pager.setAdapter(getAdapter(appScreen));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                AppView appView = adapter.get(position).getAppView();
                StatisticConstants.Custom.openTab(appView);
            }
        });

        // A single page hides the tab row. Any other count, including zero, attaches the tab row
        // to the pager and applies the theme colors to it.
        if (pager.getAdapter().getCount() == 1) {
            tabBar.setVisibility(View.GONE);
        } else {
            tabBar.setViewPager(pager);

            tabBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
            tabBar.setTextColor(BaseApp.theme().getNavBarTextColor());
            tabBar.setSelectedIndicatorColors(BaseApp.theme().getNavBarTextColor());
            tabBar.setPageSelectedListener(onPageSelected);
            tabBar.distributeEvenlyIfFits();
            Utils.setElevation(true, tabBar);
        }
    }

    /**
     * A null screen gives an empty list. Otherwise the result has one tab per view, in the order
     * the views are stored.
     */
    @NonNull public static ArrayList<AppViewTab> tabsFromScreen(@Nullable AppScreen appScreen) {
        ArrayList<AppViewTab> tabs;
        if (appScreen == null) {
            tabs = new ArrayList<>();
        } else {
            ArrayList<AppView> views = appScreen.getViews();
            tabs = new ArrayList<>();
            for (AppView view : views) {
                tabs.add(new AppViewTab(view));
            }
        }
        return tabs;
    }

    /**
     * Last position reported by the tab row's listener; it starts at 0.
     */
    private int currentPos;

    private SlidingTabLayout.OnPageSelected onPageSelected = new SlidingTabLayout.OnPageSelected() {
        @Override
        public void onPageSelected(int pos, SlidingTabStrip root) {
            // Selecting the position that is already current changes nothing.
            if (currentPos == pos) return;
            currentPos = pos;
        }
    };
    private ScreenPagerAdapter adapter;

    /**
     * Builds the adapter only on the first call. Later calls ignore their argument and return the
     * first adapter.
     */
    public ScreenPagerAdapter getAdapter(AppScreen appScreen) {
        if (adapter == null) {
            ArrayList<AppViewTab> tabs = tabsFromScreen(appScreen);
            adapter = new ScreenPagerAdapter(getSupportFragmentManager(), tabs);
        }
        return adapter;
    }

    /**
     * Page adapter over a fixed tab list. As a FragmentStatePagerAdapter it calls getItem whenever
     * it needs a fragment for a page.
     */
    public static class ScreenPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<AppViewTab> tabs;

        public ScreenPagerAdapter(FragmentManager fm, ArrayList<AppViewTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        public AppViewTab get(int index) {
            return tabs.get(index);
        }

        @Override
        public Fragment getItem(int position) {
            AppViewTab appView = tabs.get(position);
            return getFragmentForView(appView.getAppView());
        }

        private Fragment getFragmentForView(AppView appView) {
            Fragment fragment;
            switch (appView.getType()) {
                case FACILITIES:
                    fragment = new FacilitiesFragment();
                    break;
                case ENTITY_INFO:
                    fragment = new InfoFragment();
                    break;
                case WEBVIEW:
                    fragment = WebViewFragment.newInstance(appView.getWebViewURL());
                    break;
                case CONTACTS:
                    fragment = new ContactsFragment();
                    break;
                case NEARBY:
                    fragment = B2BNearbyListFragment.newInstance();
                    break;
                case REQUESTS:
                    fragment = new RequestsEntityFragment();
                    break;
                case FORM:
                    // The view's request type id is passed as it is and may be null.
                    fragment = RequestsFormFragment.builder().requestTypeId(appView.getRequestTypeId()).instantiate();
                    break;
                case GENERIC_CONTENT:
                    fragment = GenericContentFragment.instantiate(appView);
                    break;
                default:
                    // Unhandled types get a placeholder page. It shows the view name, two line
                    // breaks, the raw content type code and a "not yet supported" note.
                    fragment = UnknownTypeFragment.instantiate(appView.getName() + "\n\n" + appView.getViewContentTypeCode() + " is not yet supported.");
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getName();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * Reports the tab through the Accommodation statistics, while the page listener in
         * initPager reports through the Custom statistics.
         */
        public void analytics(int position) {
            StatisticConstants.Accommodation.openTab(this.get(position).getAppView());
        }
    }

    /**
     * Keeps the navigation bar title and the activity title in step.
     */
    @Override public void setTitle(CharSequence title) {
        navBar.setTitle(title);
        super.setTitle(title);
    }

    /**
     * Reflects the choice made in initPager: false when the screen has a single page, because the
     * tab row was hidden.
     */
    public boolean isTabBarVisible() {
        return tabBar.getVisibility() == View.VISIBLE;
    }
}
