package pt.beware.wdaa.common;

import android.animation.AnimatorListenerAdapter;

/** An android.animation listener that does nothing; subclasses override what they need. */
public class DummyAnimatorListener extends AnimatorListenerAdapter {
}
