package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the toolbar theme's text colour for the episode screens' controls.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, 0 when the theme does not set it.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of a style, white when the style has none.
     */
    static int resolveTheme(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /**
     * The colour at alpha 0xDF, as text and icons on the toolbar are drawn.
     */
    static int getTextColor(int color) {
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
