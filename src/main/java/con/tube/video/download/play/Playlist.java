package con.tube.video.download.play;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player with a cursor over them. Built by PlaylistExpander from a player's four
 * string arrays (files, titles, descriptions, types) and kept in a file by PlaylistStore.
 */
public class Playlist {

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum PlaybackOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * MANUAL: the user asked for the next track. COMPLETED: the current track ended.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/**
	 * The types array entry of a remote playlist (an M3U list of track URLs) to be expanded.
	 */
	static final String EXPANDABLE_TYPE = "PLAYLIST";

	private static final Random random = new Random();

	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String link;
	public int generationId;
	public long timestamp;
	/**
	 * Asset tracks are opened as folder + "/" + uri when folder is not empty.
	 */
	public String folder = "";
	public String ownerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * Called before a playlist is synced with the service. There is nothing to set up beyond
	 * loading this class.
	 */
	public static void ensureDefaults() {
	}

	/**
	 * Whether the types array holds a remote playlist entry that the manager must expand.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(trackTypesRes);
		final String[] files = resources.getStringArray(trackFilesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (EXPANDABLE_TYPE.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return items.get(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. Returns false when there is none to play: an empty list, or the end
	 * of the list reached by COMPLETED with repeat OFF.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int next;
		if (playbackOrder == PlaybackOrder.SHUFFLE && items.size() > 1) {
			if (isValidIndex(currentIndex)) {
				// any track but the current one
				next = random.nextInt(items.size() - 1);
				if (next >= currentIndex) {
					next++;
				}
			} else {
				next = random.nextInt(items.size());
			}
		} else {
			next = currentIndex + 1;
			if (next >= items.size()) {
				if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
					return false;
				}
				next = 0;
			}
		}
		currentIndex = next;
		return true;
	}

	/**
	 * Moves to the previous track, from the first one to the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		currentIndex = (currentIndex > 0 ? currentIndex : items.size()) - 1;
		return true;
	}

	/**
	 * Whether other is this very playlist object.
	 */
	public boolean matches(Object other) {
		return other == this;
	}

	/**
	 * Whether other is the same playlist (same id), possibly another copy of it.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}


	/**
	 * Builds a Playlist. Players set name, the modes and ownerClassName and add their tracks from
	 * resources; a playlist manager copies the loaded playlist's fields and expands the arrays.
	 */
	public static class PlaylistExpander {

		public String name;
		public String ownerClassName;
		public String title;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String link;
		public int generationId;
		public long timestamp;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private String id;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four arrays as they are.
		 */
		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four arrays, fetching each PLAYLIST entry over HTTP and adding the
		 * tracks it lists in its place. Runs on a worker thread; cancel() stops it.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state != PlaylistStore.LoaderState.PENDING) {
				return this;
			}
			state = PlaylistStore.LoaderState.LOADING;
			try {
				for (int i = 0; i < files.length && state == PlaylistStore.LoaderState.LOADING; i++) {
					if (EXPANDABLE_TYPE.equals(types[i])) {
						fetchTracks(files[i], titles[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
					}
				}
				if (state == PlaylistStore.LoaderState.LOADING) {
					state = PlaylistStore.LoaderState.DONE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (state == PlaylistStore.LoaderState.LOADING) {
					state = PlaylistStore.LoaderState.FAILED;
				}
			}
			return this;
		}

		/**
		 * Reads an M3U list: each line not starting with '#' is a track URL (relative ones are taken
		 * from the list's URL). "#EXTINF:seconds,title" names the next track; -1 seconds marks a live
		 * stream.
		 */
		private void fetchTracks(String playlistUrl, String defaultTitle, String description) throws IOException {
			final URL base = new URL(playlistUrl);
			final HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			connection = conn;
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + playlistUrl);
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String trackTitle = defaultTitle;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null && state == PlaylistStore.LoaderState.LOADING) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						final String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
						live = seconds.trim().startsWith("-");
						trackTitle = comma < 0 ? defaultTitle : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						final String uri = new URL(base, line).toString();
						items.add(new AudioItem(uri, trackTitle, description, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
						trackTitle = defaultTitle;
						live = false;
					}
				}
				reader.close();
			} finally {
				conn.disconnect();
				connection = null;
			}
		}

		public void cancel() {
			state = PlaylistStore.LoaderState.CANCELLED;
			final HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistStore.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStore.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStore.LoaderState.LOADING;
		}

		/**
		 * The playlist, or null if expand failed or was cancelled.
		 */
		public Playlist build() {
			if (state == PlaylistStore.LoaderState.FAILED || state == PlaylistStore.LoaderState.CANCELLED) {
				return null;
			}
			final Playlist playlist = new Playlist();
			playlist.id = id != null ? id : name;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.link = link;
			playlist.generationId = generationId;
			playlist.timestamp = timestamp;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}
	}


	/**
	 * Writes a playlist with the time of writing to a file in app storage (as JSON) and reads it
	 * back. Setting state to CANCELLED from another thread stops a read or write.
	 */
	public static class PlaylistStore {

		public enum LoaderState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		/**
		 * Throws FileNotFoundException when the file does not exist and IOException when it cannot
		 * be read or holds no playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.LOADING;
			try {
				final InputStream in = context.openFileInput(fileName);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0 && state == LoaderState.LOADING) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (state != LoaderState.LOADING) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				json.getJSONArray("tracks");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			try {
				final JSONObject out = new JSONObject();
				timestamp = System.currentTimeMillis();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("artwork", playlist.artwork);
				out.put("category", playlist.category);
				out.put("link", playlist.link);
				out.put("generationId", playlist.generationId);
				out.put("playlistTimestamp", playlist.timestamp);
				out.put("folder", playlist.folder);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("expandMode", playlist.expandMode.name());
				out.put("playbackOrder", playlist.playbackOrder.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					if (state != LoaderState.SAVING) {
						return;
					}
					final JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("tracks", tracks);
				final OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				if (state == LoaderState.SAVING) {
					state = LoaderState.DONE;
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist read by load. Throws IOException if the file's data does not make a
		 * playlist.
		 */
		public Playlist toPlaylist(Context context) throws IOException {
			try {
				final Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.artwork = json.optString("artwork", null);
				result.category = json.optString("category", null);
				result.link = json.optString("link", null);
				result.generationId = json.optInt("generationId");
				result.timestamp = json.optLong("playlistTimestamp");
				result.folder = json.optString("folder", "");
				result.ownerClassName = json.optString("ownerClassName", null);
				result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist data", e);
			}
		}
	}
}
