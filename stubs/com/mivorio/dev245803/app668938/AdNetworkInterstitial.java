/*
 * Stand-in for the ad network's interstitial, which can't be had here: it never has an ad, so
 * InterstitialHelperBase.show runs the waiting action at once.
 */
package com.mivorio.dev245803.app668938;

import android.app.Activity;

class AdNetworkInterstitial extends InterstitialHelperBase {

    @Override
    protected boolean isReadyToShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean shouldShowAd() {
        return false;
    }

    @Override
    protected int getAdState() {
        return InterstitialState.NOT_READY;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
