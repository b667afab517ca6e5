package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A class that divides {@link RecyclerView} items.
 */
public class SelectiveDividerItemDecoration  extends RecyclerView.ItemDecoration {
    private Drawable divider;              // Drawn between each pair of items.
    private boolean defaultShowDivider;     // Should a divider be shown unless DividerCondition.shouldDivide() is defined.
    private int orientation;                // RecyclerView orientation, either LinearLayoutManager.VERTICAL or LinearLayoutManager.HORIZONTAL.
    private boolean skipFirst;              // Item 0 header, leaves gap otherwise set in dividerOffset.
    private int dividerPadding;             // Divider padding.
    private int dividerOffset;              // Divider end offset.

    /**
     * Creates a new ItemDecoration that divides the rows.
     *
     * @param   context         Context to access resources.
     * @param   attr            Attributes
     * @param   orientation	    Orientation of the layout.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attr, int orientation) {
        // Reads the theme's listDivider drawable at index 0 of the one-attribute array, which is
        // recycled as soon as the drawable is read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attr, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // Only the two LinearLayoutManager orientations are accepted, and any other value throws
        // before the orientation field is set.
        if ((orientation != LinearLayoutManager.HORIZONTAL) && (orientation != LinearLayoutManager.VERTICAL)) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Item 0 is treated as a header, so the leading offset goes to item 1 instead of item 0.
        this.skipFirst = true;
        final Resources resources = context.getResources();
        dividerPadding = resources.getDimensionPixelOffset(R.dimen.material_padding);
        // The end offset and the divider padding both come from material_padding, so they start
        // out equal.
        dividerOffset = dividerPadding;
    }

    /**
     * A ViewHolder that implements DividerCondition decides for its own item, and every other
     * holder falls back to defaultShowDivider.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        boolean showDivider;
        if (vh instanceof DividerCondition) {
            final DividerCondition dc = (DividerCondition)vh;
            showDivider = dc.shouldDivide();
        } else {
            showDivider = defaultShowDivider;
        }
        return showDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        // first
        int leftMargin = 0;
        int rightMargin = 0;
        // The first counted item gets the offset at its leading edge and the last item at its
        // trailing edge. Because this is else-if, an item that is both first and last gets only
        // the leading offset.
        if (itemPosition == (skipFirst ? 1 : 0)) {
            leftMargin = dividerOffset;
            // last
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            rightMargin = dividerOffset;
        }

        // Position 0, and -1 for a view without a layout position, never get room for a divider
        // and keep only their margins.
        if ((itemPosition <= 0) || (!shouldDrawDivider(view, parent))) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leftMargin, 0, rightMargin);
            } else {
                outRect.set(leftMargin, 0, rightMargin, 0);
            }

        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
            // The leading gap is the margin plus the padding plus the divider size. For example,
            // item 1 with a 16px offset, 16px padding and a 2px divider gets a 34px top inset.
            outRect.set(0, leftMargin + dividerPadding + divider.getIntrinsicHeight(), 0, rightMargin);
        } else {
            outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
            outRect.set(leftMargin + dividerPadding + divider.getIntrinsicWidth(), 0, rightMargin, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int padding = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Skip header
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                if ((parent.getChildLayoutPosition(child) <= 0) || !shouldDrawDivider(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Rounds the translation to the nearest pixel so the divider follows items while
                // they animate. For example, 2.6 becomes 3.
                final int translation = (int) (child.getTranslationY() + 0.5f);
                // The divider ends at the top of the child's margin box and extends
                // dividerHeight pixels upward.
                final int bottom = child.getTop() - params.topMargin + translation;
                final int top = bottom - dividerHeight;
                divider.setBounds(padding, top, right, bottom);
                divider.draw(c);
            }
        } else {
            final int padding = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            // Skip header
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                if ((parent.getChildLayoutPosition(child) <= 0) || !shouldDrawDivider(child, parent)) {
                    continue;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int translation = (int) (child.getTranslationX() + 0.5f);
                // The divider ends at the left of the child's margin box and extends
                // dividerWidth pixels to the left.
                final int right = child.getLeft() - params.leftMargin + translation;
                final int left = right - dividerWidth;
                divider.setBounds(left, padding, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by ViewHolders to choose, item by item, whether a divider appears before them.
     */
    public interface DividerCondition {
        /**
         * Whether the item should have a divider drawn before it.
         * @return  Whether item should show a divider.
         */
        boolean shouldDivide();
    }
}
