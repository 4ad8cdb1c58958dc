/*
 * An Android service that owns an in-memory audio cache map and answers CacheStore calls by
 * delegating to it. It also coordinates three helper services through intents: FileDownloader
 * fetches files, AudioCacheSaver writes the map and AudioCacheLoader reads one back. Requests
 * arrive either through onStartCommand actions or through calls from bound clients. The helpers
 * report back by broadcast to three inner receivers registered in onCreate, which update item
 * state and re-broadcast AudioCache events. Switching to another cache file first saves the loaded
 * one, remembers the target in deferredLoadName, and starts that load only once the saver reports
 * SAVED, CANCELLED or ERROR.
 */
package con.tube.video.download.play;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Set only when the loader reports LOADED for the pending name. While it is empty, switchCache
	 * loads at once, and the saveCache call in onDestroy does nothing.
	 */
	private String loadedName = ""; // Filename of the loaded cache
	// The filename to be loaded after the current cache is saved. It's an empty String ("")
	// if there is no pending load.
	private String deferredLoadName = "";
	/**
	 * Starts as a fresh map and is replaced wholesale by the parcelable received on LOADED.
	 * onDestroy sets it to null, which is why every delegating method checks it first.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Optional outside listener, called after the STATUS_CHANGE broadcast for every status change
	 * reported by the current map.
	 */
	private CacheStore.StatusListener statusListener;
	private final Handler handler = new Handler();

	/**
	 * On API 33 and above the receiver is registered as not exported, so only broadcasts from this
	 * app reach it; older versions have no such flag and use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	/**
	 * Hands the whole map, as an AudioCacheMap parcelable, and the target filename to
	 * AudioCacheSaver. It does nothing for a null or empty name, a null cache, or a name equal to
	 * pendingSaveName, so asking twice to save "a.dat" starts only one save until the saver
	 * answers.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("con.tube.video.download.play.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("con.tube.video.download.play.extra.FILENAME", filename);
			// These are set before startService so that AudioCacheSaverReceiver can match the
			// result broadcast against pendingSaveName.
			saving = true;
			pendingSaveName = filename;
			startService(intent);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String uri) {
	    // Once onDestroy has nulled cache, lookups fall back to an empty item, an empty string,
	    // false or NONE instead of delegating.
	    if (cache != null) {
	        return cache.getItem(uri);
	    }
		return CacheItem.empty();
	}
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory() {
	    if (cache != null) {
	        return cache.getCacheDirectory();
	    }
		return "";
	}
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#setStatusListener(con.tube.video.download.play.CacheStore.StatusListener)
	 */
    @Override
    public final void setStatusListener(CacheStore.StatusListener listener) {
        statusListener = listener;
    }
    /**
     * Like the other setters below, this silently drops the update while cache is null.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }
    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }
    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }
    @Override
    public final void setFilePath(String uri, String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }
    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }
    /**
     * Returns true if the file is already on disk or a download was handed to FileDownloader.
     * Returns false for a null cache, a null or empty uri, or when CachePreferences forbids
     * downloads. For example, with overwrite false, isCached true and an existing file, it sets
     * READY, broadcasts ALREADY_IN_CACHE and never contacts the downloader.
     */
    public final boolean requestDownload(final String uri, boolean overwrite, boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // An item marked cached whose file is missing from disk falls through to a fresh download,
        // as does any request with overwrite true.
        if (!overwrite && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            final File file = new File(path);
            if (file.exists()) {
                cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("con.tube.video.download.play.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("con.tube.video.download.play.extra.FROM_URI", uri);
                intent.putExtra("con.tube.video.download.play.extra.TO_PATH", path);
                intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (CachePreferences.isDownloadAllowed()) {
            // QUEUED is set before the downloader starts, so cancelDownload, which only acts on
            // QUEUED or DOWNLOADING, can cancel the item straight away.
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            // Ensure the cache directory has been created
            new File(cache.getCacheDirectory()).mkdirs();
            // Ensure the item has a valid path
            final String path = cache.generateFileName(uri);
            // The generated name is stored and then read back through getFilePath when TO_PATH is
            // filled in, so the downloader writes where the map expects the file.
            cache.setFilePath(uri, path);
    		// Download the file
    		Intent intent = new Intent(this, FileDownloader.class);
    		intent.putExtra("con.tube.video.download.play.extra.FROM_URI", uri);
    		intent.putExtra("con.tube.video.download.play.extra.TO_PATH", cache.getFilePath(uri));
    		// FileDownloader receives the accepted type together with a list of MIME types it is
    		// told are unacceptable.
    		intent.putExtra("con.tube.video.download.play.extra.ACCEPT_HEADER", "audio/*");
    		intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", autoplay);
    		intent.putExtra("con.tube.video.download.play.extra.OVERWRITE", overwrite);
    		ArrayList<String> unacceptables = new ArrayList<String>();
    		unacceptables.add("text/html");
    		intent.putStringArrayListExtra(
				"con.tube.video.download.play.extra.UNACCEPTABLE_MIME_TYPES", unacceptables
    		);
    		startService(intent);
    		return true;
        }
		return false;
	}
    /**
     * A generic error: the FILE extra is empty and no ERROR_MESSAGE is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("con.tube.video.download.play.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("con.tube.video.download.play.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum constant name, so receivers must compare against CacheState
     * names.
     */
    final void broadcastStatus(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("con.tube.video.download.play.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("con.tube.video.download.play.extra.STATUS", status.name());
        intent.putExtra("con.tube.video.download.play.extra.FILE", filename);
        sendBroadcast(intent);
    }
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#contains(java.lang.String)
	 */
    @Override
    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#isCached(java.lang.String)
	 */
    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#getStatus(java.lang.String)
	 */
    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#getFilePath(java.lang.String)
	 */
    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#getFileName(java.lang.String)
	 */
    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return ""; 
    }
	/*
	 * (non-Javadoc)
	 * @see con.tube.video.download.play.CacheStore#generateFileName(java.lang.String)
	 */
    @Override
    public final String generateFileName(String uri) {
        if (cache != null) {
            return cache.generateFileName(uri);
        }
        return "";
    }

	/**
	 * The file of the load awaiting a result. It is null until onCreate sets it to "", and ""
	 * means no load is pending.
	 */
	private String pendingLoadName;
	final void startLoad(String filename) {
        // A name equal to the pending load is ignored, so repeated LOAD_CACHE requests for one
        // file start one load.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(pendingLoadName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("con.tube.video.download.play.extra.FILENAME", filename);
        loading = true;
        pendingLoadName = filename;
        startService(intent);
        // Clearing a matching deferred name stops the saver receiver from starting the same load a
        // second time once its save finishes.
        if (filename.equals(deferredLoadName)) {
            deferredLoadName = "";
        }
	}
	/**
	 * Handles three cases. With nothing loaded it loads directly. With another file loaded it
	 * defers the load and saves first: loaded "a.dat" and a switch to "b.dat" set deferredLoadName
	 * to "b.dat" and save "a.dat", and the saver receiver then calls startLoad("b.dat").
	 */
	public final void switchCache(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (loadedName == null || loadedName.length() == 0) {
	        startLoad(filename);
		}
		else if (!filename.equals(loadedName)) {
		    // Wait until the cache is completely saved before loading
			deferredLoadName = filename;
			saveCache(loadedName);
		}
		else { // The loadedName is the same, so it is already loaded
			// Switching back to the loaded file drops an earlier queued switch. For example,
			// loaded "a", switch to "b", then switch to "a" leaves nothing to load after the save
			// of "a" completes.
			deferredLoadName = "";
		}
	}
	// Requests cancellation of the download associated with the uri by sending an intent
	// to the FileDownloader, so it may not cancel immediately.
	public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() <= 0) {
		    return;
		}
		// Requests are sent only for items in QUEUED or DOWNLOADING; every other state is a no-op.
		CacheItem.CacheState status = cache.getStatus(uri);
		// A QUEUED or DOWNLOADING item gets a cancel request sent to FileDownloader. Every other
		// state is a no-op.
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			// The cancel request carries the CANCEL action and is addressed directly to
			// FileDownloader by component.
			Intent intent = new Intent(
                "con.tube.video.download.play.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class
            );
			intent.putExtra("con.tube.video.download.play.extra.FROM_URI", uri);
			startService(intent);
		}
	}
    /**
     * Returns false when downloads are disallowed or the item is not cached, and true otherwise,
     * even though the deletion itself finishes later. Its outcome is reported through a DELETED or
     * an ERROR broadcast from the callback.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CachePreferences.isDownloadAllowed()) {
            return false;
        }
        if (!cache.isCached(uri)) {
            return false; // Not cached, file is not deleted
        }
        // This item is cached, make sure the file exists, then delete it
        final String path = cache.getFilePath(uri);
        if (path == null || path.length() <= 0) {
            // A cached item with no stored path counts as deleted, without any change to its
            // state.
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // The callback runs after FileDeleteTask finishes; uri and path are final so this
            // anonymous class can capture them.
            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (success) {
                        cache.setDownloaded(uri, false);
                        // A deleted item keeps its entry: it is marked not downloaded and its
                        // status becomes READY rather than being removed.
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        // Broadcast a deletion notification
                        Intent intent = new Intent();
                        intent.setAction("con.tube.video.download.play.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("con.tube.video.download.play.extra.FROM_URI", uri);
                        intent.putExtra("con.tube.video.download.play.extra.TO_PATH", path);
                        AudioCacheService.this.sendBroadcast(intent);
                    }
                    else {
                        // The error text is built from a string resource with the path filled in,
                        // while the FILE extra carries the uri.
                        String message = getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction("con.tube.video.download.play.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("con.tube.video.download.play.extra.ERROR_MESSAGE", message);
                        intent.putExtra("con.tube.video.download.play.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(intent);
                    }
                }
            };
            FileDeleteTask task = new FileDeleteTask(callback);
            task.execute(new String[] { path });
        }
        else { // For whatever reason the file is already deleted
            // The file is already gone, so the state is updated without any DELETED broadcast.
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Shared by the saver and loader receivers to announce a cancelled save or load under the
     * FILENAME extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("con.tube.video.download.play.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("con.tube.video.download.play.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

	/*
	 * Receivers
	 */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Turns FileDownloader broadcasts into item states and AudioCache broadcasts. Any uri not
     * present in the current map is ignored, for instance one requested before a cache switch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		// This branch stands apart from the chain below, but an intent has one action, so at
    		// most one branch runs.
    		if ("con.tube.video.download.play.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
    	        String uri = intent.getStringExtra("con.tube.video.download.play.extra.FROM_URI");
    	        if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
    	        	return;
                }
                String path = intent.getStringExtra("con.tube.video.download.play.extra.TO_PATH");
    	        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
    	        Intent broadcast = new Intent();
    	        broadcast.setAction("con.tube.video.download.play.AudioCache.broadcast.DOWNLOADING");
    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        broadcast.putExtra("con.tube.video.download.play.extra.FROM_URI", uri);
    	        broadcast.putExtra("con.tube.video.download.play.extra.TO_PATH", path);
    	        AudioCacheService.this.sendBroadcast(broadcast);
    		}
            if ("con.tube.video.download.play.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("con.tube.video.download.play.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                String path = intent.getStringExtra("con.tube.video.download.play.extra.TO_PATH");
                // The downloaded flag is set before the status, so the status change is reported
                // after the flag is already true.
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                // The autoplay flag travels from requestDownload through FileDownloader and back,
                // so the final DOWNLOADED broadcast can tell listeners to start playback.
                boolean autoplay = intent.getBooleanExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("con.tube.video.download.play.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("con.tube.video.download.play.extra.FROM_URI", uri);
                broadcast.putExtra("con.tube.video.download.play.extra.TO_PATH", path);
                broadcast.putExtra("con.tube.video.download.play.extra.AUTOPLAY", autoplay);
                AudioCacheService.this.sendBroadcast(broadcast);
            }
            else if ("con.tube.video.download.play.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("con.tube.video.download.play.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            }
    		else if ("con.tube.video.download.play.FileDownloader.broadcast.ERROR".equals(action)) {
    	        String uri = intent.getStringExtra("con.tube.video.download.play.extra.FROM_URI");
    	        if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
    	        	return;
                }
    	        cache.setStatus(uri, CacheItem.CacheState.ERROR);
    	        // The downloader's ERROR_MESSAGE is forwarded in the FILE extra of the outgoing
    	        // ERROR broadcast. When it is missing or empty, broadcastError sends an empty FILE
    	        // instead.
    	        String filename = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
    	        if (filename != null && filename.length() > 0) {
    	            Intent broadcast = new Intent();
    	            broadcast.setAction("con.tube.video.download.play.AudioCache.broadcast.ERROR");
    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadcast.putExtra("con.tube.video.download.play.extra.FILE", filename);
    	            AudioCacheService.this.sendBroadcast(broadcast);
    	        }
    	        else {
        			broadcastError();
    	        }
    		}
    	}
    	
    }
    
    
    // Will be set to true when a request to save is made and will be set to false no matter
    // what happens when the current request is closed. That would be after the save completes,
    // or if it is cancelled, or if an error occurs.
    private boolean saving;
    /**
     * Holds the name of the save awaiting a result, or "" when none is pending. It is null until
     * onCreate runs.
     */
    private String pendingSaveName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Every outcome (saved, cancelled or failed) ends the pending save and then starts any
     * deferred load, so a cache switch goes ahead even when saving the old cache fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("con.tube.video.download.play.AudioCacheSaver.broadcast.SAVED".equals(action)) {
    			String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
    			// Results for other names are ignored, including results for saves this instance
    			// never asked for.
    			if (filename == null || !filename.equals(pendingSaveName)) {
    				return; // This is not the save we requested
    			}
    	        Intent broadcast = new Intent();
    	        broadcast.setAction("con.tube.video.download.play.AudioCache.broadcast.SAVED");
    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        broadcast.putExtra("con.tube.video.download.play.extra.FILENAME", filename);
    	        AudioCacheService.this.sendBroadcast(broadcast);
    	        // The save state is cleared before startLoad. startLoad already empties a deferred
    	        // name equal to the one it loads, and the reset after the call also covers the
    	        // case where startLoad returned early.
    	        saving = false;
    	        pendingSaveName = "";
    	        // If there is a pending load, handle it now
    	        if (deferredLoadName != null && deferredLoadName.length() > 0) {
    	            startLoad(deferredLoadName);
    	            deferredLoadName = "";
    	        }
            }
            else if ("con.tube.video.download.play.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
    			String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
    			if (filename == null || !filename.equals(pendingSaveName)) {
    				return; // This is not the save we requested
    			}
        		broadcastCancelled(filename);
    	        saving = false;
    	        pendingSaveName = "";
    	        // If there is a pending load, handle it now
                if (deferredLoadName != null && deferredLoadName.length() > 0) {
                    startLoad(deferredLoadName);
                    deferredLoadName = "";
                }
            }
            else if ("con.tube.video.download.play.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveName)) {
                    return; // This is not the save we requested
                }
                broadcastError();
                saving = false;
                pendingSaveName = "";
                // If there is a pending load, handle it now
                if (deferredLoadName != null && deferredLoadName.length() > 0) {
                    startLoad(deferredLoadName);
                    deferredLoadName = "";
                }
            }
		}
    }
    
    
    // Set to true while a load request is pending.
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * On LOADED the received map becomes the cache and loadedName is updated. On CANCELLED or
     * ERROR the loaded cache and its name stay as they were, and only the pending load state is
     * cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("con.tube.video.download.play.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
                if (filename == null || !filename.equals(pendingLoadName)) {
                    return; // This is not the load we requested
                }
                // Otherwise we got a loaded audio cache!
                loadedName = filename;
                // Whatever map was in cache is replaced here; only switchCache saves it first,
                // whereas a LOAD_CACHE action leads straight to startLoad.
                cache = (AudioCacheMap) intent.getParcelableExtra("con.tube.video.download.play.extra.AUDIO_CACHE");
                if (filename.equals(deferredLoadName)) {
                    deferredLoadName = "";
                }
                // The listener is installed on the received map so that its status changes keep
                // reaching broadcastStatus and statusListener.
                cache.setStatusListener(new CacheStore.StatusListener() {
                    public void onStatusChanged(String uri, CacheItem.CacheState status) {
                        broadcastStatus(uri, status);
                        if (statusListener != null) {
                            statusListener.onStatusChanged(uri, status);
                        }
                    }
                });
                // Broadcast a load notification with the filename
                Intent broadcast = new Intent();
                broadcast.setAction("con.tube.video.download.play.AudioCache.broadcast.LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("con.tube.video.download.play.extra.FILENAME", filename);
                AudioCacheService.this.sendBroadcast(broadcast);
                loading = false;
                pendingLoadName = "";
            }
            else if ("con.tube.video.download.play.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
                if (filename == null || !filename.equals(pendingLoadName)) {
                    return; // This is not the load we requested
                }
                broadcastCancelled(filename);
                loading = false;
                pendingLoadName = "";
            }
            else if ("con.tube.video.download.play.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
                if (filename == null || !filename.equals(pendingLoadName)) {
                    return; // This is not the load we requested
                }
                broadcastError();
                loading = false;
                pendingLoadName = "";
            }
        }
    }
    
	/*
	 * Lifecycle
	 */
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service through a ServiceBinder typed as CacheStore.
        return new ServiceBinder<CacheStore>(this);
    }
    @Override
    public void onCreate() {
    	// A missing map, or the shared EMPTY_CACHE, is replaced with a new map before the listener
    	// is attached to it.
    	if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
    	    cache = new AudioCacheMap();
    	}
    	// Each status change is first broadcast as STATUS_CHANGE and then passed to the outside
    	// listener, if one is set.
    	cache.setStatusListener(new CacheStore.StatusListener() {
            public void onStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, status);
                }
            }
    	});
    	// Each receiver is created and registered only while its field is null, so it cannot be
    	// registered twice.
    	if (downloaderReceiver == null) {
	    	IntentFilter filter = new IntentFilter("con.tube.video.download.play.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("con.tube.video.download.play.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("con.tube.video.download.play.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("con.tube.video.download.play.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) {
	    		registerAppReceiver(downloaderReceiver, filter);
	    	}
    	}
    	if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("con.tube.video.download.play.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("con.tube.video.download.play.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The save and load state starts from a known "" and false at the moment each
                // receiver begins listening.
                saving = false;
                pendingSaveName = "";
            }
    	}
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("con.tube.video.download.play.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("con.tube.video.download.play.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }
    @Override
    public void onDestroy() {
    	// Receivers are unregistered before the cache is nulled, so no broadcast handler can reach
    	// a null cache.
    	if (downloaderReceiver != null) {
	        unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Resetting pendingSaveName to "" before the saveCache call below keeps that save from
            // being skipped as a duplicate of an earlier pending save.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // This must run before cache is set to null, because saveCache needs the map to put in its
        // intent. With loadedName empty it does nothing, and its result broadcast will not be
        // received because saverReceiver is already unregistered.
        saveCache(loadedName);
        if (cache != null) {
            cache.setStatusListener((CacheStore.StatusListener) null);
        }
        cache = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Dispatches on the action string; START and SET_ITEM are accepted but do nothing.
    	String action = intent.getAction();
    	if (action.equals("con.tube.video.download.play.AudioCache.action.START")) {
    	    // Nothing to do
    	}
        else if (action.equals("con.tube.video.download.play.AudioCache.action.SAVE_CACHE")) {
		    String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
		    if (filename == null || filename.length() == 0) {
		        // A missing or empty name falls back to a fixed default file, so SAVE_CACHE and
		        // LOAD_CACHE without a name act on the same file.
		        filename = "con.tube.video.download.play_cache.dat";
		    }
		    saveCache(filename);
		}
		else if (action.equals("con.tube.video.download.play.AudioCache.action.LOAD_CACHE")) {
		    String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
		    if (filename == null || filename.length() == 0) {
		        filename = "con.tube.video.download.play_cache.dat";
		    }
		    startLoad(filename);
		}
        else if (action.equals("con.tube.video.download.play.AudioCache.action.SET_ITEM")) {
    	    // Nothing to do
        }
    	else if (action.equals("con.tube.video.download.play.AudioCache.action.DOWNLOAD")) {
    	    String uri = intent.getStringExtra("con.tube.video.download.play.extra.FROM_URI");
    	    boolean overwrite = intent.getBooleanExtra("con.tube.video.download.play.extra.OVERWRITE", false);
    	    boolean autoplay = intent.getBooleanExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
    	    // The boolean result is discarded here; callers learn the outcome only from the
    	    // broadcasts.
    	    requestDownload(uri, overwrite, autoplay);
    	}
    	else if (action.equals("con.tube.video.download.play.AudioCache.action.DELETE")) {
    	    String uri = intent.getStringExtra("con.tube.video.download.play.extra.FROM_URI");
    	    deleteCachedFile(uri);
    	}
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
}
