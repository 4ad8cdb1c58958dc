// Stand-in for the support library's android.support.v4.view.MotionEventCompat.
package android.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {

    /** The masked action (ACTION_DOWN, ACTION_MOVE, ...). */
    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
