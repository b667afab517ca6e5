package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;

/**
 * Where a PromoView sits in its root and whether it hides itself after a while.
 */
public class PromoConfig {
    public static class Position {
        public static final int TOP = Gravity.TOP;
        public static final int BOTTOM = Gravity.BOTTOM;
    }

    public static class AutoHide {
        /**
         * On unless the app's default preferences turn "promo_auto_hide" off.
         */
        public static boolean isEnabled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("promo_auto_hide", true);
        }
    }
}
