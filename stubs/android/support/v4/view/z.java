// Stand-in for the support library's ViewCompat (shrunk to android.support.v4.view.z).
package android.support.v4.view;

import android.view.View;

public class z {

    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
