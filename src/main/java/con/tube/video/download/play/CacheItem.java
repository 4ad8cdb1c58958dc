package con.tube.video.download.play;

/**
 * One cache entry: where the track's file is, whether it has been downloaded, the playback
 * progress and the entry's state.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	public String filePath = "";
	public boolean downloaded;
	public int progress;
	public CacheState state = CacheState.NONE;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
