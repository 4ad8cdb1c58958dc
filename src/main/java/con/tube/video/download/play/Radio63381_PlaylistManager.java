/*
 * Runs as a background IntentService that loads a playlist from a named file, expands the current
 * playlist from string-array resources, or saves it, handling one queued intent at a time on the
 * worker thread. Each step records its progress as a PlaylistStatus, both in a field and in
 * private SharedPreferences, so other components can poll it through readStatus and its helpers.
 * Results go out as broadcasts carrying filename, playlist id or status extras. The loaded or
 * expanded playlist itself is held in a static field read through getPlaylist. Cancellation
 * arrives through onStartCommand on the main thread, and the worker checks for it after each load
 * or expansion.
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

public class Radio63381_PlaylistManager extends IntentService
{
	/**
	 * setStatus persists the status name under this preference file and key, and readStatus reads
	 * the same pair, so the two must stay in step.
	 */
	public static final String PREF_NAME = "con.tube.video.download.play.Radio63381.PlaylistManager";
	public static final String PREF_STATUS_KEY = "STATUS";
	/**
	 * Actions and broadcast names carry this service's own prefix, whereas the extra keys used
	 * below share one prefix without the service number.
	 */
	public static final String ACTION_LOAD = "con.tube.video.download.play.Radio63381.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "con.tube.video.download.play.Radio63381.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "con.tube.video.download.play.Radio63381.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "con.tube.video.download.play.Radio63381.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.ERROR";
	// one day
	private static final long defaultMaxAgeMillis = 86400000L;
	/**
	 * onStartCommand writes this on the main thread and onHandleIntent reads it on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store of the latest load or save so that onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with any caller of
	 * getPlaylist or setPlaylist; expansion reads its input from here and replaces it with the
	 * result.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a Playlist only when the read was neither cancelled nor failed and its timestamp is
	 * within maxAgeMillis; every other outcome returns null and leaves the reason in status. A
	 * maxAgeMillis of zero or below turns off the age check. Example: with the one-day default of
	 * 86400000 and a timestamp 90000000 ms before now, age is 90000000, above the limit, so status
	 * becomes STALE and null is returned. A timestamp later than now gives a negative age and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistStore();

		if (playlistLoader != null)
		{
			try
			{
				// now is taken before load, so time spent reading does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent notices the cancellation
				// afterwards and records CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;

					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!playlistLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * With no stored key the result is UNKNOWN; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new store, then sets SAVED and broadcasts the filename. A null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);

			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the final status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);

		if (playlistID != null)
			broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID", playlistID);

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio63381_PlaylistManager()
	{
		super("Radio63381_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Marks an unfinished load as cancelled, but skips the store while status is SAVING so a save
	 * in progress is not flagged this way; a pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * LOAD, EXPAND and SAVE each run to completion here and end with a status and a broadcast,
	 * while CANCEL needs no work on this thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				// A missing extra gives the one-day default; zero or below disables the staleness
				// check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMillis);
				Playlist playlist = null;

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load returns, because a cancel can arrive from
					// onStartCommand while it runs; an already cancelled expander left on the
					// field from an earlier intent also makes this load report CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so a receiver calling getPlaylist sees
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// loadPlaylist returned null, so the STATUS extra carries its reason, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				// The id is captured before expansion so that later error broadcasts can still
				// name the playlist.
				String id = (unexpandedPlaylist != null) ? unexpandedPlaylist.id : null;
				Playlist expandedPlaylist = null;

				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Each id is 0 when its extra is absent; 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesID = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesID = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsID = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesID = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so save can be true with no
					// name; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else
					{
						if (unexpandedPlaylist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesID);
									String[] titles = resources.getStringArray(titlesID);
									String[] descriptions = resources.getStringArray(descriptionsID);
									String[] trackTypes = resources.getStringArray(trackTypesID);
									// Copying these onto the expander before building keeps the
									// description, artwork, author and category of the unexpanded
									// playlist in the result.
									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.artwork = unexpandedPlaylist.artwork;
									playlistExpander.author = unexpandedPlaylist.author;
									playlistExpander.category = unexpandedPlaylist.category;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expansion, since a cancel can arrive while it runs on the
					// worker thread.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so a
							// receiver calling getPlaylist sees the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast and moves status on to SAVED or
						// ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
					else if (!cancelled)
					{
						// Reached only when expansion produced nothing and no cancel was seen;
						// when cancelled is set, the earlier branch has already broadcast
						// CANCELLED_EXPANDING, so no second error goes out.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * running on the worker thread. It sets the flag, marks the current store cancelled, cancels
	 * the expander and stops the service; the cancel intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
