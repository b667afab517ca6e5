/*
 * Set on an animation, this listener does nothing when the animation starts or repeats, and sets
 * the view GONE when it ends, so the view stops taking layout space.
 */
package com.mivorio.dev245803.app668938;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view once its hiding animation ends.
 */
class ViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    ViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
