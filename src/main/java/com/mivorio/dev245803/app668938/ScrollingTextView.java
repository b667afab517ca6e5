/*
 * TextView that always claims to have focus, so TextView behaviour that depends on focus, such as
 * marquee scrolling, keeps running without real focus. Focus and window-focus losses are never
 * passed to the superclass, only gains.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gains reach the superclass, so TextView never handles losing focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window-focus losses are dropped in the same way; only gains are forwarded.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
