/*
 * Linear layout that, on its first draw, stores the canvas's maximum bitmap width and height in
 * MaxTextureLimits when the canvas is hardware-accelerated, then turns off its own drawing.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so drawing is enabled here to get one call.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				MaxTextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				MaxTextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Drawing is disabled after the first pass even on a canvas that is not
		// hardware-accelerated. In that case the limits are left unchanged.
		setWillNotDraw(true);
	}
}
