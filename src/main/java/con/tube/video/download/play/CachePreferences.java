package con.tube.video.download.play;

/**
 * The audio cache switches read by AudioCacheService and the players' cache refresh.
 */
public class CachePreferences {
	/**
	 * Whether tracks may be downloaded to, and deleted from, the cache.
	 */
	public static boolean isDownloadAllowed() {
		return true;
	}

	/**
	 * Whether a downloaded entry is kept when its file is found on disk. Otherwise every
	 * downloaded entry is unmarked.
	 */
	public static boolean shouldVerifyFiles() {
		return true;
	}

	/**
	 * Whether entries left QUEUED are requested again.
	 */
	public static boolean isAutoDownload() {
		return true;
	}
}
