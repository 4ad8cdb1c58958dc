/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through broadcasts. A LOAD reads a stored
 * playlist and, if it is not older than the requested age, puts it in the static loadedPlaylist.
 * An EXPAND builds a new playlist from that one plus four string-array resources and replaces it,
 * and a SAVE writes loadedPlaylist to a file. Each status change is also written to private
 * SharedPreferences, so the static helpers can answer from any component. A CANCEL is caught in
 * onStartCommand on the main thread, where it sets volatile flags that the worker checks after
 * loading or expanding.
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

public class Radio183798_PlaylistManager  extends IntentService
{
	// Instance variables
	private volatile Playlist.PlaylistStore storage;
	/**
	 * Like storage, this is replaced on each request and cancelled from the main thread by
	 * onStartCommand or onDestroy while the worker thread is using it, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so once it is set every later LOAD
	 * or EXPAND in this service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status written by updateStatus. broadcastError and PLAYLIST_NOT_LOADED send its name,
	 * and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist shared by all instances of the service
	private static Playlist loadedPlaylist;

	
	public Radio183798_PlaylistManager()
	{
		super("Radio183798_PlaylistManager");
	}
	
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	/**
	 * Reads fileName into a fresh PlaylistStore and returns a Playlist only when the load
	 * succeeded, was not cancelled and passed the age test. A failure leaves NOT_FOUND, STALE or
	 * ERROR_LOADING in status, while a cancelled load returns null without changing status.
	 */
	private Playlist loadPlaylist(final String fileName,final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistStore();
		
		if (storage != null)
		{
			try {
				// The time is taken before load, so the load's own duration does not count toward
				// the age.
				final long current_time = System.currentTimeMillis();
					
				storage.load(this,fileName);
				
				if (storage.isCancelled() == false && storage.hasFailed() == false)
				{
					final long age = current_time - storage.timestamp;
					
					// A maxAgeMillisecs of 0 or less turns the age test off. With the default
					// 86400000 (24 hours), a file stamped 90,000,000 ms before now has age
					// 90,000,000 > 86,400,000 and is STALE. A timestamp later than now gives a
					// negative age, which is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Instantiate the Playlist.
						playlist = storage.toPlaylist(this);
						
						updateStatus(PlaylistStatus.FRESH);
					}
				}			
				else if (storage.isCancelled() == false)
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	/**
	 * Returns the status last persisted by updateStatus in any instance, or UNKNOWN when none has
	 * been written. The stored string always comes from status.name(), so valueOf maps it back to
	 * the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("con.tube.video.download.play.Radio183798.PlaylistManager",Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	

	/**
	 * onHandleIntent also calls this after a load or expand. Whatever is set here becomes the
	 * input of the next EXPAND or SAVE.
	 */
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	
	/**
	 * Writes playlist to fileName and broadcasts PLAYLIST_SAVED. If the playlist or name is
	 * missing, or save throws IOException, it sets ERROR_SAVING and broadcasts ERROR instead.
	 */
	private void savePlaylist(final Playlist playlist,final String fileName)
	{
		boolean error = false;
		
		// A null or empty name is treated as a failed save rather than skipped silently.
		if ( playlist != null && fileName != null && "".equals(fileName) == false )
		{
			updateStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistStore(playlist);
			
			if (storage != null)
			{
				try {
					storage.save(this,fileName);
					
					// Reached only when save returned without throwing.
					updateStatus(PlaylistStatus.SAVED);
					
					// Broadcast that Playlist has been saved
					final Intent broadcast_intent = new Intent();				
					broadcast_intent.setAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast_intent);
				} catch (IOException e) {
					e.printStackTrace();
					
					error = true;
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			error = true;
		}
		
		if (error)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName,null);
		}
	}
	

	/**
	 * Keeps the in-memory status and the shared preference in step. commit() writes synchronously,
	 * so a readStatus call made after this returns sees the new value.
	 */
	private void updateStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.Radio183798.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
	
				editor.commit();
			}
		}		
	}

	
	/**
	 * Sends ERROR with the current status name, so callers run updateStatus first to record the
	 * reason. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String playlistFileName,final String playlistID)
	{
		// Broadcast an error with the current status
		final Intent error_intent = new Intent();				
		error_intent.setAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS", status.name());

		if (playlistFileName != null)
		{
			error_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", playlistFileName);
		}

		if (playlistID != null)
		{
			error_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		sendBroadcast(error_intent);		
	}

	
	/**
	 * These three helpers read the persisted status, so they work from any context without a
	 * reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	@Override 
	public void onCreate()
	{
		super.onCreate();
	}

	
	/**
	 * A store that is loading or saving is marked cancelled, except while status is SAVING, so a
	 * save in progress is left to finish. A pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{		
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
		{
			storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED; 
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, in arrival order. A null intent or
	 * an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ( "con.tube.video.download.play.Radio183798.PlaylistManager.action.LOAD".equals(action) )
			{
				Playlist playlist = null;
				
				updateStatus(PlaylistStatus.LOADING);
				
				final String fileName =  intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used when the caller supplies no age.
				final long maxAgeMillisecs = intent.getLongExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);

				if (fileName != null && "".equals(fileName) == false)
				{
					playlist = loadPlaylist(fileName,maxAgeMillisecs);
								
					// Any cancellation overrides the load's result: the service flag, the store
					// state, or an expander left over from an earlier EXPAND in this instance.
					if (cancelled == false && (storage == null || storage.isCancelled() == false) && (expander == null || expander.isCancelled() == false) )
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast Playlist is loaded
								final Intent broadcast_intent = new Intent();				
								broadcast_intent.setAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The playlist is published before the broadcast is sent, so
								// receivers that call getLoadedPlaylist see it.
								setLoadedPlaylist(playlist);
								
								broadcast_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast_intent);
							}
						}
						else
						{
							// Broadcast Playlist is not loaded
							final Intent broadcast_intent = new Intent();				
							broadcast_intent.setAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS", status.name());
							broadcast_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast_intent);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName,null);
					}
				}
				else
				{
					// A null or empty name reaches this branch. broadcastError omits the FILENAME
					// extra when the name is null.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				}
			}
			else if ( "con.tube.video.download.play.Radio183798.PlaylistManager.action.EXPAND".equals(action) )
			{
				Playlist playlist = null;
				
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so the rest of this branch works on one playlist even if
				// loadedPlaylist is replaced meanwhile.
				final Playlist unexpandedPlaylist = loadedPlaylist;

				if (unexpandedPlaylist != null)
				{				
					// Each resource id defaults to 0 when its extra is absent.
					final int filesRes = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesRes =  intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionRes = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesRes = intent.getIntExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String fileName = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
					
					final boolean saveExpanded;
					// A null name passes this test, so the save flag is still read; savePlaylist
					// then reports ERROR_SAVING for it.
					if ( "".equals(fileName) == false )
					{
						saveExpanded = intent.getBooleanExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					else
					{
						saveExpanded = false;
					}
	
					// Kept so that the error broadcasts below can name the playlist that was being
					// expanded.
					final String unexpandedPlaylistID = unexpandedPlaylist.id;
					
					if (cancelled)
					{
						// Reported below as CANCELLED_EXPANDING.
					}
					else if (unexpandedPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// Instantiate the PlaylistExpander.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,unexpandedPlaylist.name);
							
							if (expander != null)
							{
								final String files[] = resources.getStringArray(filesRes);
								
								final String titles[] = resources.getStringArray(titlesRes);
								
								final String descriptions[] = resources.getStringArray(descriptionRes);
								
								final String trackTypes[] = resources.getStringArray(trackTypesRes);
				
								expander.title = unexpandedPlaylist.title;
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.artwork = unexpandedPlaylist.artwork;
								
								// expand runs on this worker thread, and a CANCEL from
								// onStartCommand calls cancel on this same expander object.
								playlist = expander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					
					// The service or the expander may have been cancelled from onStartCommand
					// before or while expand ran. That takes priority over a returned playlist.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
						broadcastError(null,unexpandedPlaylistID);
					}
					else if (playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							// Broadcast Playlist is expanded
							final Intent broadcast_intent = new Intent();				
							broadcast_intent.setAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the unexpanded playlist, so a later EXPAND or SAVE starts
							// from the expanded one.
							setLoadedPlaylist(playlist);
							
							broadcast_intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast_intent);
						}
						
						// Saving happens after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveExpanded)
						{
							savePlaylist(playlist,fileName);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
							
						broadcastError(null,unexpandedPlaylistID);
					}
				}
				else
				{
					// No playlist has been loaded, so there is nothing to expand and no id to
					// report.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null,null);
				}
			}
			else if ( "con.tube.video.download.play.Radio183798.PlaylistManager.action.SAVE".equals(action) )
			{
				// Set here as well because savePlaylist sets SAVING only when its arguments are
				// valid.
				updateStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME");
			
				// Save the Playlist
				savePlaylist(loadedPlaylist,fileName);
			}
			else if ( "con.tube.video.download.play.Radio183798.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent,final int flags, final int startID)
    {		
		if (intent != null)
		{
			if ( "con.tube.video.download.play.Radio183798.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
			{
				cancelled = true;
				
				if (storage != null)
				{
					storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// A CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startID);
    }
	}
