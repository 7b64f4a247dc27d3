/*
 * Shows a four-page swipeable pager of onboarding images. Once the last page is selected, it hides
 * the page-indicator dots and grows a "Let's Go!" button into view. The inner adapter builds each
 * page from one image resource. The page listener keeps the dots in step, using mLastPos as the
 * previously highlighted dot. Tapping the button stores a "seen_onboarding" flag in shared
 * preferences and opens the splash screen.
 */
package pt.beware.wdaa.onBoarding;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.ResourceUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.customViews.SwipeDirectionViewPager;

public class OnBoardingActivity extends FragmentActivity {
    private static final String TAG = "OnBoardingActivity";
    /**
     * Index of the fourth and final page, where the button replaces the dots.
     */
    private static final int LAST_POS = 3;
    private Button mButton;
    private ViewPager mPager;
    private LinearLayout indicators;
    /**
     * Index of the dot highlighted last. It starts at 0, so the first page's dot is the one reset
     * on the first selection.
     */
    private int mLastPos;

    /**
     * One image per pager position. Its length must match PAGES in the adapter, or getItem fails
     * for positions past its end.
     */
    private int[] imagesResIds = {
            R.drawable.on_boarding_imgs_1,
            R.drawable.on_boarding_imgs_2,
            R.drawable.on_boarding_imgs_3,
            R.drawable.on_boarding_imgs_4
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        mButton = (Button) findViewById(R.id.welcomeButton);
        indicators = (LinearLayout) findViewById(R.id.indicators);

        mPager = (ViewPager) findViewById(R.id.pager);

        // Both init methods use the views looked up above, so they must run after those lookups.
        initButton();
        initViewPager();

        BaseApp.analyticsScreen("ONBOARDING_SCREEN");
    }

    private void initViewPager() {
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "Selected page " + position);
                // Nothing restores the dots or hides the button, so swiping back from the last
                // page keeps the button shown.
                if (position == LAST_POS) {
                    hideIndicators();
                    showButton();
                }
                // This runs before mLastPos is updated, so the previous dot can still be found and
                // reset.
                setIndicatorSelected(position);
                mLastPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        

        ((SwipeDirectionViewPager) mPager).setAllowedSwipeDirection(SwipeDirectionViewPager.SwipeDirection.all);

        mPager.setAdapter(adapter);
    }

    private void hideIndicators() {
        indicators.setVisibility(View.GONE);
    }

    private void initButton() {
        mButton.setVisibility(View.GONE);
        mButton.setText("Let's Go!");
        mButton.setTextColor(Color.parseColor("#ffffff"));
        // A zero scale lets showButton grow the button from nothing to full size.
        mButton.setScaleX(0f);
        mButton.setScaleY(0f);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = PreferencesManager.getSharedPreferences();
                // apply() writes the flag in the background and does not block the click.
                prefs.edit().putBoolean("seen_onboarding", true).apply();
                new OpenNewActivity(OnBoardingActivity.this, SplashScreen.class, true).go(null);
            }
        });
    }

    private void showButton() {
        if (mButton != null) {
            // A GONE view would not show the 350 ms scale-up, so visibility is switched on when
            // the animation starts.
            mButton.animate().scaleY(1f).scaleX(1f).setDuration(350).setListener(new AnimationUtils.SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void setIndicatorSelected(int pos) {
        if (indicators != null) {
            View v = indicators.getChildAt(pos);
            // The dot at pos is made active first, then the dot at mLastPos is reset. For example,
            // moving from page 1 to page 2 activates child 2 and deactivates child 1.
            ResourceUtils.setBackground(v, getResources().getDrawable(R.drawable.circle_indicator_active));
            v = indicators.getChildAt(mLastPos);
            ResourceUtils.setBackground(v, getResources().getDrawable(R.drawable.circle_indicator));
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Must equal the number of entries in imagesResIds.
         */
        private static final int PAGES = 4;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // The page receives its image resource id under the "image_res_id" key.
            args.putInt("image_res_id", imagesResIds[position]);
            return OnBoardingFragment.newInstance(args);
        }

        @Override
        public int getCount() {
            return PAGES;
        }
    }
}
