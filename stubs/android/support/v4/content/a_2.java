// Stand-in for the support library's android.support.v4.content.ContextCompat under the short name
// a code shrinker gave it in some callers.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

    /** PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
