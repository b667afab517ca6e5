/*
 * Inflates a promo layout chosen by the subclass into a root ViewGroup. Subclasses decide whether
 * it may show (canShow), supply the layout (getLayoutId) and fill the view (bindView). show
 * returns true only once the view has been added. For TOP or BOTTOM placement with auto-hide
 * enabled, it also schedules a slide-out animation 20 seconds later.
 */
package com.mivorio.dev245803.app668938;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class PromoView {
    PromoListener listener;
    boolean shown = false;
    private boolean animating = false;

    protected abstract boolean canShow();

    protected abstract boolean bindView(final Activity activity, final View promoView);

    protected abstract int getLayoutId();

    protected void onAttached(Activity activity) {}
    protected void onDetached(Activity activity) {}
    protected void onResume(Activity activity) {}

    public boolean show(final Activity activity, final ViewGroup root, final int position) {
        if ((activity == null) || (root == null)) return false;

        final LayoutInflater inflater = activity.getLayoutInflater();
        final int layoutId = getLayoutId();
        View promoView = null;

        if (canShow() && (inflater != null)) {
            // Inflated with no parent, so the view is not attached until addView below.
            promoView = inflater.inflate(layoutId, null);
            if (promoView != null) {
                bindView(activity, promoView);
            }
        }
        // Reached when canShow() is false, the inflater is null or inflation gave no view;
        // bindView's result is not checked.
        if (promoView == null) return false;

        root.addView(promoView);

        // Positions other than BOTTOM and TOP add the view with no auto-hide.
        if (position == PromoConfig.Position.BOTTOM) {
            if (PromoConfig.AutoHide.isEnabled(activity)) {
                final Handler handler = new Handler();
                // Y moves from 0 to 1.0 of the view's own height, sliding the bottom promo down
                // out of view.
                final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                // The slide lasts 500 ms and speeds up as it goes.
                animation.setDuration(500);
                animation.setInterpolator(new AccelerateInterpolator(1.0f));
                animation.setAnimationListener(new ViewAnimationListener(promoView));
                // Use a Handler to delay the hide
                handler.postDelayed(new ViewAnimationRunnable(promoView, animation), 20000);
            }
        } else if (position == PromoConfig.Position.TOP) {
            if (PromoConfig.AutoHide.isEnabled(activity)) {
                final Handler handler = new Handler();
                // Y moves to -1.0 of its own height, so the top promo slides upward.
                final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                animation.setDuration(500);
                animation.setInterpolator(new AccelerateInterpolator(1.0f));
                animation.setAnimationListener(new ViewAnimationListener(promoView));
                // Use a Handler to delay the hide
                handler.postDelayed(new ViewAnimationRunnable(promoView, animation), 20000);
            }
        }
        return true;
    }
}
