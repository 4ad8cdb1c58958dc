/*
 * Runs playlist work one intent at a time on a background worker. LOAD reads a stored playlist and
 * checks how old it is, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as broadcasts. A
 * playlist produced by a load or an expansion is kept in a static field that other components read
 * through getCurrentPlaylist. Each status change is also committed to shared preferences so the
 * static helpers can report progress, and CANCEL is handled on the main thread in onStartCommand.
 */
package con.tube.video.download.play;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63379_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances of the service, so a playlist loaded or expanded by one run stays
	 * available after the service is destroyed, for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the last status written by setStatus. broadcastError and the NOT_LOADED broadcast read
	 * this field, so setStatus must run before them. It and the fields below are volatile because
	 * onStartCommand and onDestroy use them on the main thread while onHandleIntent runs on the
	 * worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store of the running load or save, so a cancel or onDestroy can mark it CANCELLED
	 * while it works.
	 */
	private volatile Playlist.PlaylistStore playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by a CANCEL intent and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;

	public Radio63379_PlaylistManager() {
		super("Radio63379_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load succeeded and the data is young enough. Otherwise it
	 * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled
	 * store sets no status here, so the caller checks for cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The clock is read before loading, so age counts from the start of the load. With
				// the default maxAge of 86,400,000 ms, a store stamped two hours earlier has an
				// age of 7,200,000 and is FRESH. A store stamped two days earlier is STALE, and so
				// is one stamped in the future, because its age is negative.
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
				} else if (!playlistStore.isCancelled()) {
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
	 * Reads the status last committed by setStatus and works from any context. It returns UNKNOWN
	 * when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = ctx.getSharedPreferences(
				"con.tube.video.download.play.Radio63379.PlaylistManager", 0);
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
	 * Saves the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException from the store all end in ERROR_SAVING and an ERROR
	 * broadcast.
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

					// success turns true only after save returns without throwing, so the failure
					// report below covers every other path.
					success = true;

					Intent broadcast = new Intent();
					broadcast
							.setAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * Sets the field first and then commits synchronously, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(
				"con.tube.video.download.play.Radio63379.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the error status before calling this.
	 * filename and sessionId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String sessionId) {
		Intent error = new Intent();
		error.setAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.ERROR");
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
	 * These helpers test the persisted status, not the instance field, so code outside the service
	 * can call them.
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
		// During SAVING the store is left alone, so an ongoing save is not marked cancelled when
		// the service is destroyed. A pending or running expander is cancelled whatever the
		// status.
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

			if ("con.tube.video.download.play.Radio63379.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole run. maxAge defaults to one day (86,400,000 ms).
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra(
								"con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24L * 60L * 60L *1000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns because loadPlaylist sets no
					// status for a cancelled store. The service flag, the store, and an expander
					// left from an earlier EXPAND all count.
					if (cancelled
							|| ((playlistStore != null) && playlistStore.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so a
							// receiver can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast
									.putExtra(
											"con.tube.video.download.play.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The status sent here is the reason set by loadPlaylist, so a receiver
						// can tell a missing file from a stale or unreadable one.
						Intent broadcast = new Intent();
						broadcast.setAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
			} else if ("con.tube.video.download.play.Radio63379.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String sessionId = null;
				// EXPAND works on a snapshot of the static playlist. Without one, it ends in
				// ERROR_EXPANDING and the ERROR broadcast carries no playlist id.
				Playlist source = currentPlaylist;
				
				if (source != null) {
					sessionId = source.id;
					
					// Each extra names a string-array resource, and a missing extra gives 0. The
					// four arrays are passed to expand in this order: files, titles, descriptions,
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
					// An empty filename turns saving off. A null filename still reads
					// SAVE_AFTER_EXPANDING, and if that flag is true, savePlaylist then reports
					// ERROR_SAVING.
					boolean overwritePlaylist = ("".equals(savePlaylistFilename) ? false
							: intent
									.getBooleanExtra(
											"con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before it runs, so a CANCEL on
							// the main thread can stop it mid-run. It takes its id, title,
							// description, artwork, author and category from the source.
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

					// Only this worker thread calls setStatus, so CANCELLED_EXPANDING here can
					// only come from the cancel branch above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// a cancel seen before expanding has already been reported above
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sessionId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the static one before PLAYLIST_EXPANDED is
							// sent. The optional save runs afterwards, so its SAVED or ERROR
							// broadcast follows EXPANDED.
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
			} else if ("con.tube.video.download.play.Radio63379.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whichever static playlist is current when this intent is handled.
				// savePlaylist reports a null playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent
						.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("con.tube.video.download.play.Radio63379.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// do nothing here
			}
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread at once, while
	 * onHandleIntent would see it only after the running intent finished. The intent still goes to
	 * super, which queues it, so it later reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "con.tube.video.download.play.Radio63379.PlaylistManager.action.CANCEL"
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
