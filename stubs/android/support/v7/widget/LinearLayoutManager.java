// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (vertical):
// asks the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Adapter position of the first row wholly on screen, or RecyclerView.NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisiblePosition();
    }

    /** Scrolls the row at the position to the top (after the next layout if one is pending). */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }
}
