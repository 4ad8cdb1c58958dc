package con.tube.video.download.play;

/**
 * A live stream's statistics as its server reports them. empty() is the one value meaning "no
 * statistics"; callers compare it by reference.
 */
public class StreamStats {
	private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the stream is online. */
	public final int status;
	public final int currentListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
