// Stand-in for the support library's android.support.v7.content.res.AppCompatResources.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public class AppCompatResources {

    /** The color state list (or plain color) resource, resolved against the context's theme. */
    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
