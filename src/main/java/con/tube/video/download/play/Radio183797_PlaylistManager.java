/*
 * Background service that loads, expands and saves playlists. It handles one LOAD, EXPAND or SAVE
 * intent at a time on the IntentService worker thread and reports each outcome by broadcast.
 * Progress is recorded by setStatus in a volatile field and in a private preferences file, so
 * other components can poll it through getStatus and its helpers. The loaded or expanded playlist
 * is kept in a static field shared with callers, and EXPAND works on whatever that field holds, so
 * it needs a prior LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand, which marks the running store or expander cancelled while the worker is busy.
 */
package con.tube.video.download.play;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183797_PlaylistManager extends IntentService {

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been written. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrap) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctxWrap.getSharedPreferences("con.tube.video.download.play.Radio183797.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(Radio183797_PlaylistManager.Settings.STATUS)) {
			ret = PlaylistStatus.valueOf(sharedPrefs.getString(Radio183797_PlaylistManager.Settings.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper ctxWrap) {
		return (getStatus(ctxWrap) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctxWrap) {
		PlaylistStatus status = getStatus(ctxWrap);
		// EXPANDING counts as both loading and saving, so this check and isSaving both report true
		// during an expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctxWrap) {
		PlaylistStatus status = getStatus(ctxWrap);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static field shared by every instance and by callers of the static accessors. It is replaced
	 * after each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and not reset anywhere in this class, so later intents handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio183797_PlaylistManager() {
		super("Radio183797_PlaylistManager");
	}

	/**
	 * Returns null unless the file loaded and is fresh. With the default maxAge of 86400000 ms
	 * (one day), a file stamped two days ago gives STALE and null. A maxAge of 0 or less disables
	 * the age check, and a timestamp later than now counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTime - playlistLoader.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						ret = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Writes through a new store that onDestroy and CANCEL can also reach. Success sets SAVED and
	 * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends
	 * in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					Intent intentOut = new Intent();
					intentOut.setAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentOut.addCategory(Intent.CATEGORY_DEFAULT);
					intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentOut);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is not marked cancelled. Otherwise a running load or
		// save is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("con.tube.video.download.play.Radio183797.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day in milliseconds.
				long maxAge = intent.getLongExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over a result, so a playlist that finished
					// loading just before CANCEL is not published.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentOut = new Intent();
							intentOut.setAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentOut);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra
						// tells the receiver which one.
						Intent intentOut = new Intent();
						intentOut.setAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentOut.addCategory(Intent.CATEGORY_DEFAULT);
						intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS", status.name());
						intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentOut);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("con.tube.video.download.play.Radio183797.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Each array id defaults to 0. getStringArray throws for an id that is not a
					// string-array resource, so all four ids must be supplied.
					int filesResId = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
					// True only when SAVE_AFTER_EXPANDING is set and the filename is not empty. A
					// missing (null) filename still passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfter = (("".equals(filename) ? false : true) && intent.getBooleanExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpander.link = playlistToExpand.link;
								playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// The expander's own cancel state is checked first, because CANCEL can arrive
					// while expand is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intentOut = new Intent();
							intentOut.setAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentOut);
						}
						// Saving happens after the PLAYLIST_EXPANDED broadcast, so the status then
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("con.tube.video.download.play.Radio183797.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the static field holds, which can be null and then ends
				// in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("con.tube.video.download.play.Radio183797.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs only after the current intent
			// finishes. The intent is still passed to super and later reaches onHandleIntent,
			// which ignores it.
			if ("con.tube.video.download.play.Radio183797.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * the preferences file holds the new status when this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("con.tube.video.download.play.Radio183797.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(Radio183797_PlaylistManager.Settings.STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The extras carry the current status name and, when given, the filename and the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentOut = new Intent();
		intentOut.setAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.ERROR");
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intentOut.putExtra("con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intentOut);
	}

	/**
	 * Holds the key of the status entry in the manager's private preferences file.
	 */
	private static class Settings {

		private static final String STATUS = "STATUS";
	}

}
