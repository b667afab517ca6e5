package com.mivorio.dev245803.app668938;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Puts the banner into a screen's ad layout and opens episode screens behind an interstitial.
 * The ad network keeps its own session, so the session calls have nothing to do here.
 */
final class AdManager {
    private static InterstitialHelperBase interstitial;

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.addView(new AdNetworkBanner(activity));
        }
    }

    static void launch(Activity activity, AdLauncher launcher) {
        if (interstitial == null) {
            interstitial = new AdNetworkInterstitial();
        }
        interstitial.show(activity, launcher);
    }

    /** A list screen restarts: a new ad session. */
    static void resume() {
    }

    static void onActivityStopped(Activity activity) {
    }

    static void onInterstitialFinished() {
    }
}
