/*
 * Checks small app helpers under Robolectric: a bit test on an int, a repeating task on the main
 * looper, focus reporting of a text view, nested vertical scrolling of a web view, and the app
 * name string resource. Looper time moves only when the test idles the main looper's shadow, so
 * scheduled callbacks run just then.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flagIsTheBitOfEightAlone() {
        // 12 is binary 1100, which has the 8 bit; 7 is 0111, which lacks it.
        assertTrue(FlagUtils.isFlagSet(12));
        assertFalse(FlagUtils.isFlagSet(7));
    }

    @Test
    public void periodicTaskRepeatsUntilStopped() {
        final int[] runs = {0};
        PeriodicTask task = new PeriodicTask(() -> runs[0]++);
        task.start();
        // The task is started a second time while running, and the count of 3 below still has to
        // hold.
        task.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs[0]);
        task.stop();
        // After stop, another 2000 ms of looper time adds no runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs[0]);
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(context);
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onWindowFocusChanged(false);
        // Both focus-loss callbacks ran, yet the view still reports itself focused.
        assertTrue(view.isFocused());
    }

    @Test
    public void webViewOffersVerticalDragToNestedParent() {
        final int[] offered = {0};
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Accepting only the vertical axis is what lets the web view start a nested scroll
                // with this parent.
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                offered[0] += dy;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        long t = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        // The finger moved from y 100 to y 60, so the drag offers dy = 100 - 60 = 40 to the
        // parent.
        assertEquals(40, offered[0]);
    }

    @Test
    public void appStringsReachR() {
        assertEquals("Podcasts", context.getString(R.string.app_name));
    }
}
