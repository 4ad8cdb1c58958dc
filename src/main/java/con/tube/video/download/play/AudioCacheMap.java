/*
 * Keeps the audio cache in memory as one CacheItem per URI and turns it into a parcel and back.
 * Writes go through obtain(), which creates an entry on first use. Reads go through getItem(),
 * which hands back a fresh empty item for an unknown URI without storing it. A StatusListener set
 * on the map hears setStatus() only when the state actually changes. writeToParcel() and CREATOR
 * must keep the same field order: the count, then for each entry the URI, path, downloaded flag as
 * an int, progress and state name.
 */
package con.tube.video.download.play;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore that holds the entries in a map keyed by URI. It travels as a parcelable extra to
 * AudioCacheSaver and back from AudioCacheLoader. Files go in the audio folder of the cache
 * directory (java.io.tmpdir, which Android sets to the app's cache directory).
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener statusListener;

	public AudioCacheMap() {
	}

	/**
	 * Creates and stores an entry for an unseen URI; it is synchronized so two threads cannot
	 * create two entries for one URI.
	 */
	private synchronized CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A missing URI gets a new default item that is not added, so writing to the returned item
		// changes nothing in the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheItem.CacheState status) {
		CacheItem item = obtain(uri);
		// Setting the same state twice fires no callback, so the listener hears only real
		// transitions, such as QUEUED to DOWNLOADING.
		if (item.state != status) {
			item.state = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setFilePath(String uri, String path) {
		obtain(uri).filePath = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).downloaded = downloaded;
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	@Override
	public String generateFileName(String uri) {
		// The hex hash of the whole URI keeps two links ending in the same file name apart unless
		// their hashes collide. For example, two ".../track.mp3" links on different hosts get
		// different prefixes.
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.state.name());
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap cache = new AudioCacheMap();
			// An unknown state name makes valueOf throw IllegalArgumentException, a
			// RuntimeException that AudioCacheLoader turns into its ERROR broadcast.
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = cache.obtain(source.readString());
				item.filePath = source.readString();
				item.downloaded = source.readInt() != 0;
				item.progress = source.readInt();
				item.state = CacheItem.CacheState.valueOf(source.readString());
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
