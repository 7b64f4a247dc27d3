/*
 * Shows, full screen, the image list passed in the launching intent inside a ClariceGallery. The
 * content fades in and the gallery slides to the vertical centre when the activity resumes. Back
 * press, a tap on backShadow or a swipe on the root layout all run the same exit sequence: the
 * gallery slides back, the content fades out, and the activity finishes with no window transition.
 * The animating flag makes that sequence start only once.
 */
package pt.beware.wdaa.customViews.gallery;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.DummyAnimatorListener;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.customViews.SwipeRelativeLayout;

/**
 * Opens a bigger preview of the pictures, with the ability to scroll to other images.
 */
public class ClariceDetailGallery extends FragmentActivity {

    private static final String TAG = "ClariceDetailGallery";
    /**
     * Read from the intent in onCreate and handed to the gallery as is; it must be present,
     * because its size is logged before anything else.
     */
    private ArrayList<String> filenames;
    private SwipeRelativeLayout swipeRelativeLayout;
    private ClariceGallery gallery;
    private View parent;
    private View backShadow;
    /**
     * Set by the first animateOut call and never cleared, so later back presses, taps or swipes
     * during the exit add no second animation or finish call.
     */
    private boolean animating = false;
    /**
     * Vertical translation in pixels that centres the gallery on screen; computed on each resume.
     */
    private int middle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);

        filenames = getIntent().getStringArrayListExtra(Constants.FILENAMES_LIST);

        Log.d(TAG, "Images we have: " + filenames.size());
        gallery = (ClariceGallery) findViewById(R.id.gallery);
        gallery.setFiles(filenames);

        backShadow = findViewById(R.id.backShadow);
        parent = (View) backShadow.getParent();
        // The content starts fully transparent so that onResume can fade it in.
        parent.setAlpha(0);
        backShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateOut();
            }
        });

        gallery.setArrowsAlpha(0.65f);
        gallery.setShadowVisibility(View.GONE);

        swipeRelativeLayout = (SwipeRelativeLayout) findViewById(R.id.root);
        swipeRelativeLayout.setOnSwipeListener(new SwipeRelativeLayout.OnSwipeListener() {
            @Override
            public void onSwipe() {
                animateOut();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 100 ms fade-in, run on every resume along with the slide below.
        parent.animate().alpha(1).setDuration(100).start();
        slideToMiddle();
    }

    private void slideToMiddle() {
        int screenH = Utils.getScreenHeight(this);
        int galleryH = getResources().getDimensionPixelSize(R.dimen.gallery_height);
        // Half the screen minus half the gallery height; for example a 1920 px screen and a 600 px
        // gallery give 960 - 300 = 660 px. The gallery is translated by that amount from its
        // laid-out position, and animateOut returns it to 0.
        middle = (screenH / 2) - (galleryH / 2);
        gallery.animate().translationY(middle).setDuration(300).setStartDelay(80).setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override
    public void onBackPressed() {
        animateOut();
    }

    private void animateOut() {
        if (!animating) {
            animating = true;
            // Exit chain: a 200 ms slide back to translation 0, then, only when that ends, a 300
            // ms fade of the content to alpha 0, and then finish. overridePendingTransition(0, 0)
            // stops the system adding its own window animation on top of the fade.
            gallery.animate().translationY(0).setDuration(200).setListener(new AnimationUtils.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    parent.animate().setDuration(300).setListener(new DummyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }).alpha(0).start();
                }
            });
        }
    }
}
