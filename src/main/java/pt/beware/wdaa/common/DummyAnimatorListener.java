package pt.beware.wdaa.common;

import android.animation.Animator;

/** An android.animation listener that does nothing; subclasses override what they need. */
public class DummyAnimatorListener implements Animator.AnimatorListener {
    @Override public void onAnimationStart(Animator animation) {}
    @Override public void onAnimationEnd(Animator animation) {}
    @Override public void onAnimationCancel(Animator animation) {}
    @Override public void onAnimationRepeat(Animator animation) {}
}
