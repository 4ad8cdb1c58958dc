/*
 * Posted to the UI handler when an asset track cannot be opened for info. It closes progress
 * dialog 3, clears the fetch state, fills the info fields with only the item's title and
 * description, and opens info dialog 2.
 */
package con.tube.video.download.play;

final class Radio63379AssetFallback implements Runnable
{
    final Radio63379 radio;
    final AudioItem item;

    Radio63379AssetFallback(Radio63379 radio, AudioItem audioitem)
    {
        super();

        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTrack = null;
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
