/*
 * Accepts load, expand and save requests as intents and processes them serially on an
 * IntentService worker thread. It announces each result by broadcast and persists the current
 * status name in private shared preferences so it can be polled. LOAD reads a file through a
 * PlaylistStore and checks its age, EXPAND rebuilds the in-memory playlist from four string-array
 * resources, and SAVE writes the in-memory playlist to a file. The static currentPlaylist is
 * shared between these steps and is replaced just before LOADED or EXPANDED is sent. CANCEL is
 * intercepted in onStartCommand on the main thread, where it raises a volatile flag and cancels
 * the active store or expander.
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

public class Radio68227_PlaylistManager extends IntentService {

    // Broadcast actions/intent filter actions
    private final static String BROADCAST_ACTION_PLAYLIST_LOADED = "con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = "con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ACTION_PLAYLIST_SAVED = "con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ACTION_ERROR = "con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.ERROR";
    /**
     * Each broadcast adds this category, and Android matches an intent only when every one of its
     * categories is in the receiver's filter.
     */
    private final static String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Actions named after this class; CANCEL is handled in onStartCommand because the worker may
     * be occupied with an earlier request.
     */
    private static final String ACTION_LOAD = "con.tube.video.download.play.Radio68227.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "con.tube.video.download.play.Radio68227.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "con.tube.video.download.play.Radio68227.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "con.tube.video.download.play.Radio68227.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "con.tube.video.download.play.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * STATUS carries a PlaylistStatus name on NOT_LOADED and ERROR; PLAYLIST_ID carries the new id
     * on EXPANDED and the original id on expansion errors.
     */
    private static final String EXTRA_STATUS = "con.tube.video.download.play.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "con.tube.video.download.play.Radio68227.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // Default maximum age of a loaded playlist in millisecs; older ones are marked as stale
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24*60*60*1000;
    /**
     * The default below equals 24*60*60*1000 = 86,400,000 ms, one day, small enough for int
     * arithmetic; LOAD intents can override it through this extra.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The single playlist held in memory
    private static Playlist currentPlaylist;
    /**
     * Static, so one playlist per process outlives each service instance; the worker replaces it
     * after a successful LOAD or EXPAND, and other code can read or set it through these
     * accessors.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; status is the value each broadcast reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this and nothing clears it, so it stays in force for every later
     * LOAD and EXPAND on this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio68227_PlaylistManager() {
        super("Radio68227_PlaylistManager");
    }

    /**
     * Reads the persisted status so callers need neither a binding nor a receiver; gives UNKNOWN
     * before any write, and valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The field is set before persisting so a broadcastError right after reports the new value;
     * commit writes synchronously on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Also stored in shared prefs so the status can be read without receiving broadcasts
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            //noinspection ConstantConditions
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a Playlist only when the store reports no cancellation or failure and the timestamp
     * is within the limit; otherwise null, with NOT_FOUND, STALE or ERROR_LOADING recorded, or
     * LOADING left in place on cancellation for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Published to the field before load begins so a CANCEL on the main thread can flag this
        // very store while it reads.
        loader = new Playlist.PlaylistStore();

         if (loader != null) {
             try {
                 long startTime = System.currentTimeMillis();
                 loader.load(this, filename);
                 // When the store reports cancellation without throwing, no new status is set
                 // here; a reported failure without throwing sets ERROR_LOADING.
                 if (!loader.isCancelled() && !loader.hasFailed()) {
                     // Measured from the start of loading. Example: startTime 100,000,000 and
                     // timestamp 20,000,000 give 80,000,000, within 86,400,000, so FRESH;
                     // timestamp 10,000,000 gives 90,000,000, so STALE.
                     long ageMillis = startTime - loader.timestamp;
                     // A limit of zero or below accepts any age; a timestamp ahead of startTime
                     // makes the age negative and is marked stale, and a stale load yields null.
                     if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                         // Loaded OK and is not too old
                         playlist = loader.toPlaylist(this);
                         setStatus(PlaylistStatus.FRESH);
                     } else {
                         // Loaded but is too old, mark as stale
                         setStatus(PlaylistStatus.STALE);
                     }
                 } else if (!loader.isCancelled()) {
                     setStatus(PlaylistStatus.ERROR_LOADING);
                 }
             } catch (FileNotFoundException e) {
                 // FileNotFoundException is an IOException subclass, so catching it first is what
                 // lets NOT_FOUND differ from ERROR_LOADING.
                 setStatus(PlaylistStatus.NOT_FOUND);
             } catch (IOException e) {
                 e.printStackTrace();
                 setStatus(PlaylistStatus.ERROR_LOADING);
             }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a store built from it and broadcasts SAVED; a null playlist, a
     * null or empty filename, or an IOException each produce ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; with status SAVING, onDestroy does not mark this store
            // cancelled.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;

                // Broadcast that playlist was saved
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(BROADCAST_CATEGORY);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses the status field, so callers set the failure status beforehand; filename and id extras
     * appear only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(BROADCAST_CATEGORY);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save store is allowed to finish; only a load store still loading or pending is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // Clean up in case we are loading and are aborted
            if (loader != null && (loader.isLoading() || loader.isPending())) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, a single queued intent at a time, so requests
     * never overlap here; an action matching none of the four is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //
        // Check for closed, unlikely or impossible cases
        //

        if (intent == null) {
            // IntentService can hand over a null intent when the system restarts the service.
            return;
        }

        String action = intent.getAction();

        //
        // Do the requested work
        //
        if (ACTION_CANCEL.equals(action)) {
            return; // Cancellation is handled in onStartCommand(), but we have an unused case here for clarity
        }

        else if (ACTION_LOAD.equals(action)) {
            // Load a playlist
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);  // maxAgeMilliSecs<=0 skips the age check

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the loader field that the next check reads; that check also counts
            // the flag and any expander left from an earlier EXPAND, and any cancellation drops
            // the result and reports CANCELLED_LOADING.
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Broadcast result
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Has been cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else {
                // Was not cancelled
                if (playlist == null) {
                    // Broadcast that playlist could not be loaded for some reason
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(BROADCAST_CATEGORY);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcast);
                }
                else {
                    // Broadcast that playlist has been loaded
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(BROADCAST_CATEGORY);
                        // Assigned before sending so receivers calling getCurrentPlaylist get the
                        // fresh playlist; the broadcast carries only the filename.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            // Expand the current playlist
            setStatus(PlaylistStatus.EXPANDING);

            // Get the playlist to expand from current playlist
            Playlist playlist2Expand = getCurrentPlaylist();

            // EXPAND starts from the in-memory playlist, so a prior LOAD or setCurrentPlaylist is
            // required; otherwise the error carries no filename or id.
            if (playlist2Expand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Remember the id of the original for broadcasting
            String originalPlaylistId = playlist2Expand.id;

            // Get expansion data
            int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpand = false;
            // Only an empty string turns saving off; a null filename still reads the flag, and
            // savePlaylist then sets ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist playlistExpanded;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist2Expand.id);
                playlistExpanded = null;
            }
            else if (playlist2Expand != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // Built from the original id and title and kept in the field so CANCEL or
                    // onDestroy can stop it mid-expand.
                    expander = new Playlist.PlaylistExpander(playlist2Expand.id, playlist2Expand.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(fileArrayResId);
                        String[] titles = resources.getStringArray(titleArrayResId);
                        String[] descriptions = resources.getStringArray(descriptionArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypeArrayResId);

                        // Copy the remaining attributes of the current playlist
                        expander.generationId = playlist2Expand.generationId;
                        // These copies, with generationId, carry the original's timestamp, author
                        // and category into the expander before build.
                        expander.timestamp = playlist2Expand.timestamp;
                        expander.author = playlist2Expand.author;
                        expander.category = playlist2Expand.category;
                        playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        playlistExpanded = null;
                    }
                }
                else {
                    playlistExpanded = null;
                }
            }
            else {
                playlistExpanded = null;
            }

            // Broadcast result
            if (expander != null && expander.isCancelled()) {
                // Expander cancellation beats any result, so a just-built playlist is discarded
                // and currentPlaylist keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
            else if (playlistExpanded != null) {
                // Update status and broadcast that playlist has been expanded
                setStatus(PlaylistStatus.EXPANDED);

                if (playlistExpanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(BROADCAST_CATEGORY);
                    currentPlaylist = playlistExpanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                    sendBroadcast(broadcast);
                }

                // The save happens after the EXPANDED broadcast, so receivers get EXPANDED first,
                // followed by SAVED or an ERROR with ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(playlistExpanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // Save current playlist to the given file
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again only when its arguments are valid; with no current
            // playlist or filename the status moves straight to ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    // A cancel request sets the cancelled flag and stops any running load or expansion
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread before the intent is queued, so CANCEL acts immediately even
        // while the worker is busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf without an id stops the service regardless of queued requests and leads to
            // onDestroy; super still queues this CANCEL, which onHandleIntent ignores.
            stopSelf();  // Stop this service
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
