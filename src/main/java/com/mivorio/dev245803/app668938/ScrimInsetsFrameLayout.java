/*
 * FrameLayout that, once the system reports window insets, paints a drawable over the top, bottom,
 * left and right inset strips above its children. It consumes the insets and passes them to an
 * optional callback. The drawable comes from index 0 of R.styleable.ScrimInsetsFrameLayout.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout which draws a scrim (like the status bar background) over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Drawing starts disabled; fitSystemWindows turns it back on only if a drawable was found.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(0);

            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the scrim is painted over the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Top
            canvas.translate(getScrollX(), getScrollY());
            // For example, a 1080×1920 view with insets top 63, bottom 126 and sides 0 gets a top
            // strip of 0,0–1080,63 and a bottom strip of 0,1794–1080,1920, with zero-width side
            // strips.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy, independent of the Rect it was given.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null)
            insetsCallback.onInsetsChanged(insets);
        // Returning true consumes the insets, so they are not passed down to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered as the drawable's callback only while attached, so the drawable can request
        // redraws; the callback is cleared again on detach.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface InsetsCallback {
        void onInsetsChanged(Rect insets);
    }
}
