// Stand-in for FloatingText's ScaleFloatingAnimator (com.ufreedom.uikit.effect): the text pops up
// from nothing, overshooting a little, then floats up by twice its height and fades out.
package com.ufreedom.uikit.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class ScaleFloatingAnimator {

    private final long duration;

    public ScaleFloatingAnimator(long duration) {
        this.duration = duration;
    }

    /**
     * Runs the effect on the view from where it stands now; onEnd runs when it is over.
     */
    public void applyFloatingAnimation(final View view, final Runnable onEnd) {
        final float startY = view.getTranslationY();
        final float rise = Math.max(view.getMeasuredHeight(), 1) * 2F;
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // First fifth: scale 0 -> 1.2 -> 1. Then rise and fade.
                float scale;
                if (f < 0.1F) {
                    scale = f / 0.1F * 1.2F;
                } else if (f < 0.2F) {
                    scale = 1.2F - (f - 0.1F) / 0.1F * 0.2F;
                } else {
                    scale = 1F;
                }
                view.setScaleX(scale);
                view.setScaleY(scale);
                float move = f < 0.2F ? 0F : (f - 0.2F) / 0.8F;
                view.setTranslationY(startY - rise * move);
                view.setAlpha(1F - move);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.run();
            }
        });
        animator.start();
    }
}
