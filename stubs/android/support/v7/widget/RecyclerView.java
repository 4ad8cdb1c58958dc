// Stand-in for the support library's android.support.v7.widget.RecyclerView: a vertical list over
// a framework ViewGroup. It creates and binds one row per adapter position through the Adapter,
// rebinds them on notifyDataSetChanged, lays them out with their margins and the ItemDecorations'
// offsets, lets the decorations draw under the rows, and scrolls by drag or by the LinearLayoutManager.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final State state = new State();
    private final Rect tempRect = new Rect();
    private int contentHeight;
    private int pendingPosition = NO_POSITION;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
        }
        this.adapter = adapter;
        holders.clear();
        if (adapter != null) {
            adapter.views.add(this);
        }
        populate();
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
    }

    /** Every row is laid out anyway, so the hint changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public ViewHolder getChildViewHolder(View child) {
        return ((LayoutParams) child.getLayoutParams()).holder;
    }

    public int getChildLayoutPosition(View child) {
        return getChildViewHolder(child).position;
    }

    /** (Re)binds a row for each adapter position, reusing the rows it has. */
    void populate() {
        ArrayList<ViewHolder> old = new ArrayList<ViewHolder>(holders);
        holders.clear();
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // Every adapter position gets a row here, including positions off screen, and
            // onCreateViewHolder is always passed view type 0; the library RecyclerView creates
            // rows only for the visible range and passes the adapter's getItemViewType value.
            ViewHolder holder = i < old.size() ? old.get(i) : adapter.onCreateViewHolder(this, 0);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (!(params instanceof LayoutParams)) {
                params = params == null ? generateDefaultLayoutParams() : generateLayoutParams(params);
            }
            ((LayoutParams) params).holder = holder;
            holders.add(holder);
            addView(holder.itemView, params);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthSpec);
        int height = getPaddingTop() + getPaddingBottom();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            insets.set(0, 0, 0, 0);
            for (ItemDecoration decoration : decorations) {
                tempRect.set(0, 0, 0, 0);
                decoration.getItemOffsets(tempRect, child, this, state);
                insets.left += tempRect.left;
                insets.top += tempRect.top;
                insets.right += tempRect.right;
                insets.bottom += tempRect.bottom;
            }
            int horizontal = getPaddingLeft() + getPaddingRight() + params.leftMargin + params.rightMargin
                    + insets.left + insets.right;
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            horizontal, params.width),
                    getChildMeasureSpec(unspecified, 0, params.height));
            height += child.getMeasuredHeight() + params.topMargin + params.bottomMargin + insets.top + insets.bottom;
        }
        contentHeight = height;
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            int left = getPaddingLeft() + params.leftMargin + insets.left;
            top += insets.top + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + params.bottomMargin + insets.bottom;
        }
        if (pendingPosition != NO_POSITION) {
            scrollToPendingPosition();
        } else {
            scrollToY(getScrollY());
        }
    }

    /** Scrolls the row at the position to the top, as far as the list can scroll. */
    void scrollToPosition(int position) {
        if (position < 0 || adapter == null || position >= adapter.getItemCount()) {
            return;
        }
        pendingPosition = position;
        if (!isLayoutRequested() && position < getChildCount()) {
            scrollToPendingPosition();
        } else {
            requestLayout();
        }
    }

    private void scrollToPendingPosition() {
        if (pendingPosition < getChildCount()) {
            View child = getChildAt(pendingPosition);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            scrollToY(child.getTop() - params.topMargin - params.decorInsets.top - getPaddingTop());
        }
        pendingPosition = NO_POSITION;
    }

    private void scrollToY(int y) {
        int max = Math.max(0, contentHeight - getHeight());
        super.scrollTo(0, Math.max(0, Math.min(y, max)));
    }

    int findFirstCompletelyVisiblePosition() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return getChildLayoutPosition(child);
            }
        }
        return NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    /**
     * Only dragging scrolls this stub; lifting the finger leaves the list where it stopped, with
     * none of the fling the library RecyclerView does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollToY(getScrollY() + (int) (lastY - event.getY()));
            lastY = event.getY();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
    }

    public static abstract class Adapter<VH extends ViewHolder> {

        final ArrayList<RecyclerView> views = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds every row of the lists showing this adapter. */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : views) {
                view.populate();
            }
        }
    }

    public static abstract class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The adapter position this row is bound to, or NO_POSITION. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * Holds only the list it was set on; in the library the LayoutManager measures, lays out and
     * scrolls the rows, which this stub does in RecyclerView itself.
     */
    public static abstract class LayoutManager {
        RecyclerView recyclerView;
    }

    public static class LayoutParams extends MarginLayoutParams {

        final Rect decorInsets = new Rect();
        ViewHolder holder;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Passed to the decorations; holds nothing the callers read. */
    public static class State {
    }

    public static abstract class ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        /** Draws under the rows. */
        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
        }
    }
}
