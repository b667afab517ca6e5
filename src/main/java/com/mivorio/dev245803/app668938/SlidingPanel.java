/*
 * A LinearLayout that can fade out and then become GONE. Its constructor reads a duration from the
 * SlidingPanel styleable (300 ms if unset) and loads the fade animation with that duration. It
 * attaches hideListener, so the view is hidden when the animation ends. SavedState carries a
 * visibility int through a Parcel.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation animation = null;

    @SuppressWarnings("UnusedDeclaration")
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the styleable is read as the duration; recycle must come after the last read.
        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = values.getInt(0, 300);
        values.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        animation.setDuration(duration);
        // Field initializers run before the constructor body, so hideListener is already set here.
        animation.setAnimationListener(hideListener);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // The view becomes GONE only after the fade has played, so the fade stays visible
            // until its end.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }
    };

    static class SavedState extends View.BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the order writeToParcel uses: superclass state first, then
            // visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel in) {return new SavedState(in);}
            public final SavedState[] newArray(int size) {return new SavedState[size];}
        };
    }
}
