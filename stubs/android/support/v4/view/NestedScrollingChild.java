// Stand-in for the support library's android.support.v4.view.NestedScrollingChild: the nested
// scrolling methods of a child view that the code calls.
package android.support.v4.view;

public interface NestedScrollingChild {

    void setNestedScrollingEnabled(boolean enabled);

    boolean startNestedScroll(int axes);

    void stopNestedScroll();

    boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow);

    boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow);
}
