/*
 * Shows the track info dialog with only the item's title and description, used when an asset file
 * cannot be opened. It closes the progress dialog, clears the pending fetch, blanks artist, album,
 * year and stats so those sections hide, then shows dialog 2.
 */
package con.tube.video.download.play;

final class Radio183798AssetFallback implements Runnable {
    final Radio183798 owner;
    final AudioItem item;

    Radio183798AssetFallback(final Radio183798 radioApp,
                             final AudioItem track) {
        owner = radioApp;
        item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Make sure we start at the top of the description text
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
