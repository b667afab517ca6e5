/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can take part of
 * each vertical drag. Every NestedScrollingChild call goes straight to one
 * NestedScrollingChildHelper made in init. onTouchEvent starts a vertical nested scroll on
 * ACTION_DOWN. On each move it offers the drag to the parent before and after the WebView scrolls
 * itself, and it stops the nested scroll when the gesture ends or a second pointer goes down or
 * up. Window shifts the parent reports are added up and put back into later events, so WebView
 * scrolls from steady coordinates.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Y of the previous event. After each nested dispatch it is lowered by what the parent took,
	 * so the next delta starts from where the content now sits.
	 */
	private int lastMotionY;
	/**
	 * Running total of the window shifts the parent reported during one gesture. It is added to
	 * every incoming event and reset to zero on each ACTION_DOWN.
	 */
	private int nestedOffsetY;
	private NestedScrollingChildHelper childHelper;
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];

	public NestedScrollWebView (final Context context, final AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public NestedScrollWebView (final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	private void init (){
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed){
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(final float velocityX, final float velocityY){
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow){
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed,
										final int[] offsetInWindow){
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent(){
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled(){
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent (final MotionEvent event){
		boolean returnValue = false;
		// Copy used only on ACTION_MOVE: its shifts are passed to WebView without changing the
		// caller's event. It is recycled before returning on every path.
		final MotionEvent vtev = MotionEvent.obtain(event);
		final int actionMasked = MotionEventCompat.getActionMasked(event);

		if (actionMasked == MotionEvent.ACTION_DOWN)
			nestedOffsetY = 0;

		// Read before the offset below, so y and lastMotionY stay raw positions and deltas do not
		// include the gesture's window shift.
		final int y = (int) event.getY();
		event.offsetLocation(0, nestedOffsetY);

		switch (actionMasked){
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;
				// start NestedScroll
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive means the finger moved up: last 500 and now 480 give deltaY 20, a
				// request to scroll the content down by 20.
				int deltaY = lastMotionY - y;
				// NestedPreScroll
				if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)){
					deltaY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollConsumed[1]);
					nestedOffsetY += scrollConsumed[1];
				}
				final int oldY = getScrollY();
				lastMotionY = y - scrollConsumed[1];
				// Scroll can't go below zero, and the rest goes to the parent: oldY 10 and deltaY
				// -30 give newScrollY 0, dyConsumed -10 and dyUnconsumed -20.
				final int newScrollY = Math.max(0, oldY + deltaY);
				final int dyConsumed = newScrollY - oldY;
				final int dyUnconsumed = deltaY - dyConsumed;
				// NestedScroll
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)){
					lastMotionY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollConsumed[1]);
					nestedOffsetY += scrollConsumed[1];
				}
				returnValue = super.onTouchEvent(vtev);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// stop NestedScroll
				stopNestedScroll();
				returnValue = super.onTouchEvent(event);
				break;
		}

		vtev.recycle();
		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled (final boolean enabled){
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll (final int axes){
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll (){
		childHelper.stopNestedScroll();
	}
}
