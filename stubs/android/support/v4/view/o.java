// Stand-in for the support library's NestedScrollingChild (shrunk to android.support.v4.view.o):
// the nested scrolling methods of a child view that the code calls.
package android.support.v4.view;

public interface o {

    void setNestedScrollingEnabled(boolean enabled);

    boolean startNestedScroll(int axes);

    void stopNestedScroll();

    boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow);

    boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow);
}
