/*
 * An ImageView that tints its image with the color a ColorStateList gives for the view's current
 * drawable state. The tint is applied as a color filter with a PorterDuff mode, SRC_IN by default.
 * It comes from the TintableImageView styleable at construction or from setTint. It is applied
 * again when the drawable state changes and the list is stateful.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledTint(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyledTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // getColorForState returns 0 when no state in the list matches.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadStyledTint(Context context, AttributeSet attrs, int defStyle) {
        // If a referenced resource is missing, the exception is swallowed, tintList keeps its
        // earlier value and construction still completes.
        try {
            if (context != null) {
                final TintTypedArray values = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                final int resource = values.getResourceId(0, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read directly as a color state list.
                if (resource != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resource);
                } else {
                    tintList = values.getColorStateList(0);
                }
                values.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {}
    }

    @SuppressWarnings("UnusedDeclaration")
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tintList = tint;
        this.tintMode = mode;
        // A null tint clears the filter, and because tintList is then null, later state changes
        // apply nothing.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives one color for every state, so it is not applied again.
        if ((tintList != null) && (tintList.isStateful())) {
            applyTint();
        }
    }
}
