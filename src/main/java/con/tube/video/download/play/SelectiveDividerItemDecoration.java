/*
 * Reserves space before RecyclerView items and draws a divider in it, letting each view holder opt
 * in or out. getItemOffsets adds the divider size plus padding above (vertical) or left of
 * (horizontal) each child. onDraw paints the divider into that space. Both skip position 0 and ask
 * shouldDrawDivider, so the space and the painting match. The divider is the theme's listDivider.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A selectively showing divider between items in a RecyclerView.
 *
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    // 0 = horizontal, 1 = vertical
    private int orientation;
    /**
     * Extra space before the first real item and after the last item; the constructor sets it to
     * the divider padding.
     */
    private int edgePadding;
    private int dividerPadding;

    /**
     * Used for holders that do not implement DividerFilter; nothing assigns it, so it stays false
     * and those holders get no divider.
     */
    private boolean showByDefault;
    /**
     * The constructor sets this true, making position 1 the first item for edge padding and
     * treating position 0 as a header.
     */
    private boolean hasHeader;

    public interface DividerFilter {
        boolean isDividerEnabled();
    }

    /**
     * Any orientation other than 0 or 1 throws IllegalArgumentException.
     */
    public SelectiveDividerItemDecoration(final Context context, final AttributeSet attrs, final int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        if (orientation != 0 && orientation != 1) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgePadding = this.dividerPadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        // A holder's own filter decides; other holders fall back to showByDefault.
        return viewHolder instanceof DividerFilter ? ((DividerFilter)viewHolder).isDividerEnabled() : this.showByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example, vertical with hasHeader, both paddings 16, divider height 2, ten items.
        // Position 0 gets no offsets. Position 1 gets start 16 as an edge, plus 16 with a divider,
        // so top is 34. Position 9 gets top 18 and bottom 16. An item that is both first and last
        // gets only the start padding, because of the else-if.
        final int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int start = 0;
        int end = 0;
        if (position == (this.hasHeader ? 1 : 0)) {
            start = this.edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            end = this.edgePadding;
        }
        if (position > 0 && this.shouldDrawDivider(view, parent)) {
            start += this.dividerPadding;
            // leave space for divider
            if (this.orientation == 1) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);
            }
        } else {
            if (this.orientation == 1) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0,end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left, top, right, bottom, height;
        if (this.orientation == 1) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            height = this.divider.getIntrinsicHeight();
            // The child at adapter position 0 gets no divider above it, matching getItemOffsets.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && this.shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    final int translation = (int)(child.getTranslationY() + 0.5f);
                    top = child.getTop() - params.topMargin - height + translation;
                    bottom = top + height;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            // In horizontal mode the height variable holds the divider's intrinsic width, and
            // dividers span the parent's padded height.
            height = this.divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && this.shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    final int translation = (int)(child.getTranslationX() + 0.5f);
                    left = child.getLeft() - params.leftMargin - height + translation;
                    right = left + height;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }
            }
        }
    }
}
