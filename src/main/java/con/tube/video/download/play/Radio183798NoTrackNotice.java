/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package con.tube.video.download.play;

import android.widget.Toast;

final class Radio183798NoTrackNotice implements Runnable {
    final Radio183798 owner;

    Radio183798NoTrackNotice(final Radio183798 radioApp) {
        owner = radioApp;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
