// Stand-in for the support library's MotionEventCompat (shrunk to android.support.v4.view.n).
package android.support.v4.view;

import android.view.MotionEvent;

public class n {

    /** The masked action (ACTION_DOWN, ACTION_MOVE, ...). */
    public static int a(MotionEvent event) {
        return event.getActionMasked();
    }
}
