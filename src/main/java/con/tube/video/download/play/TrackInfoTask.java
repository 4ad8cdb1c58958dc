package con.tube.video.download.play;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks, kept by the players so that they can cancel the one
 * running.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
