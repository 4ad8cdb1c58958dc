package con.tube.video.download.play;

/**
 * Receives, on the UI thread, the tags read by MetadataFetchTask or AssetInfoTask: null when the
 * file has none or could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
