package pt.beware.wdaa.common;

import com.nineoldandroids.animation.AnimatorListenerAdapter;

/** A NineOldAndroids listener that does nothing; subclasses override what they need. */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
