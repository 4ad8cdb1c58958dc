/*
 * Abstract ContentProvider base holding a per-thread Boolean inTransaction flag.
 */
package con.tube.video.download.play;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
