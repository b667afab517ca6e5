package com.mivorio.dev245803.app668938;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screen an interstitial stands in front of, once the ad is done.
 */
class AdLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    AdLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
