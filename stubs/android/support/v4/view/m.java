// Stand-in for the support library's android.support.v4.view.MenuItemCompat under the short name a
// code shrinker gave it in some callers: a(item, view) and b(item, layout) set the action view.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class m {

    public static MenuItem a(MenuItem item, View view) {
        return MenuItemCompat.setActionView(item, view);
    }

    public static MenuItem b(MenuItem item, int resId) {
        return MenuItemCompat.setActionView(item, resId);
    }
}
