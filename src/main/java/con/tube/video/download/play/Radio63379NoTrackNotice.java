/*
 * Posted when progress dialog 3 is prepared without a pending track: it closes that dialog and
 * shows the unable_to_get_track_info toast.
 */
package con.tube.video.download.play;

import android.widget.Toast;

final class Radio63379NoTrackNotice implements Runnable
{
    final Radio63379 radio;

    Radio63379NoTrackNotice(Radio63379 activity)
    {
        super();

        this.radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
