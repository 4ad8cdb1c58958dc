package con.tube.video.download.play;

/**
 * The audio cache: one CacheItem per track URI, with its file path, downloaded flag, playback
 * progress and state.
 */
public interface CacheStore {
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	CacheItem getItem(String uri);
	String getCacheDirectory();
	void setStatusListener(StatusListener listener);
	void setProgress(String uri, int progress);
	void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);
	void setStatus(String uri, CacheItem.CacheState status);
	void setFilePath(String uri, String path);
	void setDownloaded(String uri, boolean downloaded);
	boolean contains(String uri);
	boolean isCached(String uri);
	CacheItem.CacheState getStatus(String uri);
	String getFilePath(String uri);
	String getFileName(String uri);
	String generateFileName(String uri);
}
