/*
 * Receives tag info for a non-live track and replaces progress dialog 3 with info dialog 2.
 * Artist, album and year come from the TrackInfo and are blank when it is null; title and
 * description come from the item, and the stats section is emptied.
 */
package con.tube.video.download.play;

final class Radio63379TrackInfoCallback implements TrackInfoCallback
{
    final Radio63379 radio;
    final AudioItem item;

    Radio63379TrackInfoCallback(Radio63379 radio, AudioItem audioitem)
    {
        super();

        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.pendingTrack = null;

        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        // Shown only after every field is set, because onPrepareDialog reads the fields to fill
        // the view.
        radio.showDialog(2);
    }
}
