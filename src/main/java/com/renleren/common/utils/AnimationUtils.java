package com.renleren.common.utils;

import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

public class AnimationUtils {

    /**
     * An Animator listener that does nothing; override what is needed.
     */
    public static class SimpleAnimatorListener extends AnimatorListenerAdapter {
    }

    /**
     * A NineOldAndroids listener that runs onStart when the animation starts and onEnd when it
     * ends; either may be null.
     */
    public static com.nineoldandroids.animation.Animator.AnimatorListener makeListener(@Nullable final Runnable onStart, @Nullable final Runnable onEnd) {
        return new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                if (onStart != null) onStart.run();
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                if (onEnd != null) onEnd.run();
            }
        };
    }

    /**
     * Cross-fades the view's background from the current one to the drawable.
     */
    public static void setBackgroundDrawableWithXFade(View view, Drawable drawable, int ms) {
        TransitionDrawable transition = xFade(view.getBackground(), drawable);
        view.setBackground(transition);
        transition.startTransition(ms);
    }

    /**
     * Cross-fades the image view from its current image to the bitmap.
     */
    public static void setImageBitmapWithXFade(ImageView imageView, Bitmap bitmap, int ms) {
        TransitionDrawable transition = xFade(imageView.getDrawable(), new BitmapDrawable(imageView.getResources(), bitmap));
        imageView.setImageDrawable(transition);
        transition.startTransition(ms);
    }

    /** A cross-fade from what is shown now (the end of a cross-fade still running) to next. */
    private static TransitionDrawable xFade(Drawable current, Drawable next) {
        if (current instanceof TransitionDrawable) current = ((TransitionDrawable) current).getDrawable(1);
        if (current == null) current = new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, next});
        transition.setCrossFadeEnabled(true);
        return transition;
    }
}
