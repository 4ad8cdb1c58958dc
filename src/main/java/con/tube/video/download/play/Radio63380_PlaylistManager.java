/*
 * Runs playlist work on a queued background worker. LOAD reads a stored playlist and judges its
 * age, EXPAND builds a larger playlist from the current one and four string-array resources, and
 * SAVE writes the current playlist to a file. Every outcome is announced by a broadcast. Loaded or
 * expanded playlists are kept in a static field read through getCurrentPlaylist. Each status
 * change is committed to shared preferences for the static query helpers, and a CANCEL intent is
 * handled on the main thread to stop the worker's store or expander.
 */
package con.tube.video.download.play;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63380_PlaylistManager extends IntentService {

	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and can be read by
	 * other components for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the most recent status. broadcastError and the NOT_LOADED broadcast send this value,
	 * so it must be set before they run. It and the fields below are volatile because they are
	 * shared between the main thread (onStartCommand, onDestroy) and the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store of the current load or save, so a cancel can mark it CANCELLED while it is
	 * working.
	 */
	private volatile Playlist.PlaylistStore playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by CANCEL and never reset, so every later intent handled by this instance sees it.
	 */
	private volatile boolean cancelled = false;

	public Radio63380_PlaylistManager() {
		super("Radio63380_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist only if the store finished without being cancelled or failing
	 * and its timestamp is within maxAge. Otherwise it returns null, with STALE, NOT_FOUND or
	 * ERROR_LOADING in status. A store that was cancelled without failing sets no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before the load starts. With the default maxAge of 86,400,000
				// ms, a timestamp taken three hours earlier gives an age of 10,800,000, which
				// counts as FRESH. A future timestamp gives a negative age and counts as STALE
				// unless maxAge is 0 or less.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;

					// a non-positive maximum age disables the staleness check
					if ((maxAge <= 0L) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the persisted status, or UNKNOWN if none was stored. Working from shared preferences
	 * lets any context ask, even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = ctx.getSharedPreferences(
				"con.tube.video.download.play.Radio63380.PlaylistManager", 0);
		if ((sp != null) && sp.contains("STATUS")) {
			String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success, broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException all lead to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// success is set only after save returns normally, so every other path falls
					// through to the failure report.
					success = true;

					Intent broadcast = new Intent();
					broadcast
							.setAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							"con.tube.video.download.play.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the synchronous commit, so readStatus elsewhere sees the new status
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(
				"con.tube.video.download.play.Radio63380.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the status field as an extra, so callers must set the error status before calling
	 * this. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String sessionId) {
		Intent error = new Intent();
		error.setAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			error.putExtra(
					"con.tube.video.download.play.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (sessionId != null) {
			error.putExtra(
					"con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID",
					sessionId);
		}

		sendBroadcast(error);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * outside the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store is not marked cancelled while the status is SAVING, so an ongoing save is
		// allowed to finish. A pending or running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null)
					&& (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("con.tube.video.download.play.Radio63380.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding is true for the whole run even
				// when the filename turns out to be missing. maxAge defaults to 86,400,000 ms,
				// which is one day.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra(
								"con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24L * 60L * 60L *1000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist, which leaves the status
					// unchanged for a cancelled store. The flag, the store and a leftover expander
					// all count.
					if (cancelled
							|| ((playlistStore != null) && playlistStore.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before broadcasting so receivers can read
							// it at once through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast
									.putExtra(
											"con.tube.video.download.play.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("con.tube.video.download.play.Radio63380.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String sessionId = null;
				// Works from a snapshot of the static playlist. If there is none, the result is
				// ERROR_EXPANDING with no playlist id in the broadcast.
				Playlist source = currentPlaylist;
				
				if (source != null) {
					sessionId = source.id;
					
					// Each id names a string-array resource and defaults to 0 when the extra is
					// absent. The arrays are passed to expand as files, titles, descriptions,
					// track types.
					int filesResId = intent
							.getIntExtra(
									"con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descrResId = intent
							.getIntExtra(
									"con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String savePlaylistFilename = intent
							.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename still reads
					// SAVE_AFTER_EXPANDING, and if that flag is true, savePlaylist ends in
					// ERROR_SAVING.
					boolean overwritePlaylist = ("".equals(savePlaylistFilename) ? false
							: intent
									.getBooleanExtra(
											"con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));

					// Records that an early cancel has already been broadcast, so the outcome
					// checks below do not report it again.
					boolean cancelReported = false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						cancelReported = true;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field before expanding so that a CANCEL on the main
							// thread can stop it. It copies the source's id, title, description,
							// artwork, author and category.
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descrResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.author = source.author;
								expander.category = source.category;
								playlist = expander
										.expand(files, titles,
												descriptions, trackTypes).build();
							}
						}
					}

					if (cancelReported) {
						// the cancel has already been reported above
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sessionId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the static playlist before PLAYLIST_EXPANDED goes out. Any
							// save happens after this broadcast, so its SAVED or ERROR broadcast
							// comes second.
							setCurrentPlaylist(playlist);
							broadcast
									.putExtra(
											"con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(broadcast);
						}

						if (overwritePlaylist) {
							savePlaylist(playlist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sessionId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("con.tube.video.download.play.Radio63380.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves the static playlist as it stands when this intent runs. A null playlist or
				// filename becomes ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent
						.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("con.tube.video.download.play.Radio63380.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// do nothing here
			}
		}
	}

	/**
	 * Handles CANCEL on the main thread as soon as it arrives, rather than after the running
	 * intent finishes. Passing the intent to super still queues it, so it later reaches the empty
	 * CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "con.tube.video.download.play.Radio63380.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
