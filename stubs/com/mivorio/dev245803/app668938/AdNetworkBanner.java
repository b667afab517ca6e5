/*
 * Stand-in for the ad network's banner, which can't be had here: an empty view that shows
 * nothing.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.view.View;

class AdNetworkBanner extends View {

    AdNetworkBanner(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
