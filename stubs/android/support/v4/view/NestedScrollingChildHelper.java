// Stand-in for the support library's android.support.v4.view.NestedScrollingChildHelper: does a
// child view's nested scrolling with the framework's ViewParent nested scrolling callbacks.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    private final View view;
    private ViewParent parent;

    /** Whether nested scrolling is enabled. */
    private boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /** Whether nested scrolling is enabled. */
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /** Enables or disables nested scrolling; disabling stops a running one. */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            stopNestedScroll();
        }
        nestedScrollingEnabled = enabled;
    }

    /** Whether a parent takes part in the current nested scroll. */
    public boolean hasNestedScrollingParent() {
        return parent != null;
    }

    /** Starts a nested scroll along the axes with the first ancestor that accepts it. */
    public boolean startNestedScroll(int axes) {
        if (hasNestedScrollingParent()) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent ancestor = view.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
                if (ancestor.onStartNestedScroll(child, view, axes)) {
                    parent = ancestor;
                    ancestor.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (ancestor instanceof View) {
                    child = (View) ancestor;
                }
            }
        }
        return false;
    }

    /** Stops the nested scroll. */
    public void stopNestedScroll() {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    /** Offers a scroll step to the parent; offsetInWindow gets how far the view moved. */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int[] start = location(offsetInWindow);
                parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                moved(offsetInWindow, start);
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /** Offers a scroll step to the parent first; consumed gets what it took. */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null) {
            if (dx != 0 || dy != 0) {
                int[] start = location(offsetInWindow);
                if (consumed == null) {
                    consumed = new int[2];
                }
                consumed[0] = 0;
                consumed[1] = 0;
                parent.onNestedPreScroll(view, dx, dy, consumed);
                moved(offsetInWindow, start);
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] location(int[] offsetInWindow) {
        if (offsetInWindow == null) {
            return null;
        }
        view.getLocationInWindow(offsetInWindow);
        return new int[] {offsetInWindow[0], offsetInWindow[1]};
    }

    private void moved(int[] offsetInWindow, int[] start) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }
}
