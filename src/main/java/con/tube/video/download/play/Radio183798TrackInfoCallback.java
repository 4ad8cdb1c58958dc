/*
 * Fills the owner's track info fields from a fetched TrackInfo and shows dialog 2: title and
 * description come from the item, and artist, album and year from the result, or blank when the
 * result is null so those sections hide.
 */
package con.tube.video.download.play;

final class Radio183798TrackInfoCallback implements TrackInfoCallback {
    final Radio183798 owner;
    final AudioItem item;

    Radio183798TrackInfoCallback(final Radio183798 radioApp,
                                 final AudioItem track) {
        owner = radioApp;
        item = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;

        // A null result is treated as having no tags, not as an error.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Make sure we start at the top of the description text
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
