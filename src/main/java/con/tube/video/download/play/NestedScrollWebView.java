/*
 * Makes a WebView take part in nested scrolling as the child. Each vertical drag is first offered
 * to the nested scrolling parent, then applied to the page, and any part the page cannot use is
 * offered to the parent again. The NestedScrollingChild methods forward to one
 * NestedScrollingChildHelper built in each constructor, while onTouchEvent drives the start,
 * pre-scroll, scroll and stop calls in gesture order. Between events it keeps the last finger Y
 * and a running offset that re-bases touch coordinates after the parent moves this view.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Finger Y of the previous event, corrected by how far the view itself moved, so the next
     * delta is measured against the content and not against the shifting view.
     */
    private int lastY;
    /**
     * Passed as the consumed array to the pre-scroll dispatch, so index 1 holds the Y distance the
     * parent took before the page scrolls.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Passed as offsetInWindow to both dispatches, so index 1 holds how far this view moved in its
     * window during that dispatch.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Sum of window offsets over the current gesture. It is reset on ACTION_DOWN and added to each
     * event's Y so WebView sees coordinates as if the view had not moved.
     */
    private int nestedYOffset;

    private android.support.v4.view.NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        this.initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initHelper();
    }

    private void initHelper() {
        this.childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        // The helper must exist before this call because setNestedScrollingEnabled forwards to it.
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent m) {
        boolean added = false;
        // The copy is the event WebView receives on moves and is recycled at the end, but the
        // caller's event m is also shifted in place below.
        MotionEvent event = MotionEvent.obtain(m);
        // Masked action 0 is ACTION_DOWN, the start of a new gesture.
        int action = android.support.v4.view.MotionEventCompat.getActionMasked(m);
        if(action == 0) {
            this.nestedYOffset = 0;
        }

        // Raw Y is read before any offset is applied, so deltas follow the finger on screen.
        int y = (int)m.getY();
        m.offsetLocation(0.0F, (float)this.nestedYOffset);
        event.offsetLocation(0.0F, (float)this.nestedYOffset);
        // Actions other than those listed never reach WebView and make this method return false.
        switch(action) {
            case 0:
                this.lastY = y;
                // Axis value 2 requests vertical nested scrolling.
                this.startNestedScroll(2);
                added = super.onTouchEvent(m);
                break;
            // UP, CANCEL and any extra pointer going down or up end the nested scroll.
            case 1:
            case 3:
            case 5:
            case 6:
                this.stopNestedScroll();
                added = super.onTouchEvent(m);
                break;
            case 2:
                // Let the nested scrolling parent consume the drag before and after the web view scrolls
                int deltaY = this.lastY - y;
                // Example: lastY 500 and y 480 give deltaY 20. If the parent takes 8, only 12
                // remain for the page.
                if(this.dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed)) {
                    deltaY -= this.scrollOffset[1];
                    event.offsetLocation(0.0F, (float)this.scrollConsumed[1]);
                    this.nestedYOffset += this.scrollConsumed[1];
                }

                int oldY = this.getScrollY();
                this.lastY = y - this.scrollConsumed[1];
                // Clamps only at the top. With scrollY 0 and deltaY -15, newScrollY is 0 and
                // dyConsumed is 0, so the whole -15 goes to the parent as unconsumed. No bottom
                // limit is applied here.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if(this.dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollConsumed)) {
                    this.lastY -= this.scrollConsumed[1];
                    event.offsetLocation(0.0F, (float)this.scrollConsumed[1]);
                    this.nestedYOffset += this.scrollConsumed[1];
                }

                added = super.onTouchEvent(event);
        }

        event.recycle();
        return added;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }
}
