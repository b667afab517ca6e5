/*
 * Robolectric tests for the app's custom views, a list decoration, the promo view and Glide setup,
 * each built from an attribute set the way layout inflation would build it. TestCanvas stands
 * between the views and real drawing: it keeps a copy of every rectangle drawn and reports fixed
 * texture limits. Holder lets each row decide whether it gets a divider. The field helper reads
 * private state by reflection where no getter shows it.
 */
package com.mivorio.dev245803.app668938;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layout controls and library parts, each built the way a layout or host would (the README's examples).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the rectangles drawn; reports itself hardware-accelerated with set bitmap limits. */
    static class TestCanvas extends Canvas {
        /**
         * Copies are kept, since a caller may reuse the same Rect for its next draw.
         */
        final List<Rect> rects = new ArrayList<>();

        TestCanvas() {
            // 100 by 400, the same size as the list laid out below.
            super(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 8192;
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerCondition {
        boolean divide;

        Holder(View view) {
            super(view);
        }

        @Override
        public boolean shouldDivide() {
            return divide;
        }
    }

    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * type must be the class that declares the field, since getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void slidingPanelFadesForItsXmlDurationAndIsGoneWhenTheFadeEnds() throws Exception {
        // The duration attribute, "500", becomes the fade's length in milliseconds.
        SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.duration, "500"));
        Animation fade = (Animation) field(panel, SlidingPanel.class, "animation");
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(500, fade.getDuration());

        panel.startAnimation(fade);
        Transformation t = new Transformation();
        // The start time is unset until the first frame, so this call fixes it at 1000, and 1500
        // is the fade's end.
        fade.getTransformation(1000, t);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1500, t);
        // The panel is hidden only once the fade has ended.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromXmlFollowsStateAndClears() {
        // Only a color is given in XML, and the filter uses SRC_IN with it.
        TintableImageView view = new TintableImageView(context, attrs(R.attr.tint, "#ff00ff00"));
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Pressed maps to red and every other state to blue, with MULTIPLY as the mode.
        view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.MULTIPLY);
        // Not pressed, so the default entry, blue, is used.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null list removes the filter rather than keeping the last color.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void scrimInsetsLayoutDrawsItsScrimOverTheInsetsAndReportsThem() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs(R.attr.insetForeground, "#80000000"));
        List<Rect> reported = new ArrayList<>();
        layout.setOnInsetsCallback(reported::add);
        layout.layout(0, 0, 100, 200);
        // With no insets yet there is nothing to draw.
        assertTrue(layout.willNotDraw());

        // Insets of 24 at the top and 48 at the bottom.
        layout.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertEquals(Collections.singletonList(new Rect(0, 24, 0, 48)), reported);
        assertFalse(layout.willNotDraw());

        TestCanvas canvas = new TestCanvas();
        layout.draw(canvas);
        // The top strip runs from 0 to 24, across the full width of 100.
        assertEquals(new Rect(0, 0, 100, 24), canvas.rects.get(0));
        // The bottom strip runs from 200 - 48 = 152 down to 200.
        assertEquals(new Rect(0, 152, 100, 200), canvas.rects.get(1));
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheCanvasLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        assertFalse(layout.willNotDraw());
        // The limits go into static fields, shared by every layout and test.
        layout.onDraw(new TestCanvas());
        assertEquals(4096, MaxTextureLimits.maxWidth);
        assertEquals(8192, MaxTextureLimits.maxHeight);
        // After one draw it turns drawing off, so the limits are recorded only once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void selectiveDividerDrawsOnlyWhereTheItemAllows() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Four rows of 50 fill 200 of the 400 pixels, so all four are laid out.
                row.setMinimumHeight(50);
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                // Only the row at position 2 asks for a divider.
                holder.divide = position == 2;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration divider = new SelectiveDividerItemDecoration(context,
                attrs(android.R.attr.listDivider, "@android:color/black"), LinearLayoutManager.VERTICAL);
        list.addItemDecoration(divider);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);
        assertEquals(4, list.getChildCount());

        TestCanvas canvas = new TestCanvas();
        divider.onDraw(canvas, list, null);
        // One rectangle, for the one row that allows it.
        assertEquals(1, canvas.rects.size());
        // The divider's bottom meets row 2's top, so it is drawn above that row.
        assertEquals(list.getChildAt(2).getTop(), canvas.rects.get(0).bottom);
    }

    @Test
    public void promoViewAtTheBottomIsAddedAndSlidesOutWithAutoHide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        PromoView promo = new PromoView() {
            @Override
            protected boolean canShow() {
                return true;
            }

            @Override
            protected boolean bindView(Activity activity, View promoView) {
                ((TextView) promoView).setText("promo");
                return true;
            }

            @Override
            protected int getLayoutId() {
                return android.R.layout.simple_list_item_1;
            }
        };
        // BOTTOM places the promo in the root that is passed in, as its only child.
        assertTrue(promo.show(activity, root, PromoConfig.Position.BOTTOM));
        assertEquals(1, root.getChildCount());
        View view = root.getChildAt(0);
        // At 19 seconds the promo is still shown and no animation has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(shadowOf(view).getAnimations().isEmpty());
        // One second more, 20 in all, hides it and starts the slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, view.getVisibility());
        Animation slide = shadowOf(view).getAnimations().get(0);
        // it slid down by its own height
        slide.initialize(100, 40, 100, 400);
        Transformation t = new Transformation();
        slide.getTransformation(slide.getStartTime() + 500, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // A translation of 40 equals the view's height, so it slid fully out.
        assertEquals(40f, m[Matrix.MTRANS_Y], 0f);
    }

    @Test
    public void nestedScrollWebViewHandsADownwardDragAtItsTopToItsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NestedScrollView parent = new NestedScrollView(activity);
        NestedScrollWebView page = new NestedScrollWebView(activity, null);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // The page is 300 tall, and the 1000-tall view below it makes the column taller than the
        // 500-tall parent, so the parent can scroll.
        column.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        parent.addView(column);
        activity.setContentView(parent, new ViewGroup.LayoutParams(400, 500));
        // Runs layout before scrolling, so scrollTo has content to move.
        shadowOf(Looper.getMainLooper()).idle();
        // The parent is scrolled 100 down, while the page itself stays at its top.
        parent.scrollTo(0, 100);

        // straight to onTouchEvent: Robolectric's WebView takes no DOWN, so dispatching would end the nested scroll
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        // A 40-pixel drag down, from y 200 to 240.
        page.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 240, 0));
        // The parent takes the whole drag, 100 - 40 = 60, and the page does not scroll.
        assertEquals(60, parent.getScrollY());
        assertEquals(0, page.getScrollY());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(context);
        // The configuration from the manifest sets ARGB_8888, which is read from Glide's private
        // field.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(glide, Glide.class, "decodeFormat"));
    }
}
