package con.tube.video.download.play;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as shown in the track info dialog.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags from a retriever whose data source is set; null when the file has none. */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (artist == null && album == null && year == null) return null;
		return new TrackInfo(artist, album, year);
	}
}
