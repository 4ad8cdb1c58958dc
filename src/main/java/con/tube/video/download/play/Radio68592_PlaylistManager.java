/*
 * Playlist work from intents runs on the worker thread, while CANCEL is caught earlier in
 * onStartCommand on the main thread. There it marks the service, the active store and the active
 * expander as cancelled, so the running job sees it. The actions share results through the static
 * currentPlaylist: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it. The
 * broadcasts carry the filename, playlist id and status name. getSavedStatus and its helpers let
 * any component read the last status without binding to the service.
 */
package con.tube.video.download.play;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports
 * each outcome by broadcast. It also saves the latest PlaylistStatus to shared preferences so that
 * other components can read it through getSavedStatus.
 */
public class Radio68592_PlaylistManager extends IntentService {

    /**
     * Intent actions dispatched in onHandleIntent. CANCEL is acted on in onStartCommand instead,
     * so it takes effect while an earlier intent is still being handled.
     */
    private static final String ACTION_LOAD = "con.tube.video.download.play.Radio68592.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "con.tube.video.download.play.Radio68592.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "con.tube.video.download.play.Radio68592.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "con.tube.video.download.play.Radio68592.PlaylistManager.action.CANCEL";

    /**
     * Result broadcast actions; every broadcast carries CATEGORY_DEFAULT plus the filename,
     * playlist id or status extras that fit the outcome.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent by broadcastError for invalid, failed or cancelled requests; the status extra tells
     * receivers which of these happened.
     */
    private static final String BROADCAST_ERROR = "con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "con.tube.video.download.play.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "con.tube.video.download.play.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "con.tube.video.download.play.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio68592_PlaylistManager() {
        super("Radio68592_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes the status on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Store of the current LOAD or SAVE. Each loadPlaylist and savePlaylist call replaces it, and
     * CANCEL or onDestroy may mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;

    /**
     * Expander of the current EXPAND, kept in a field so cancel() from the main thread reaches it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and never cleared in this instance. LOAD and EXPAND check it;
     * savePlaylist does not.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it belongs to the process rather than to one service instance and survives the
     * service being destroyed.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return Radio68592_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio68592_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, a pending or running store is left alone so the write can finish; an
        // active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING with the error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag overrides the loaded result; the playlist, if one was
                    // loaded, is dropped and currentPlaylist stays unchanged.
                    if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that call getCurrentPlaylist
                                // on this broadcast see the new playlist.
                                setCurrentPlaylist(playlist);
                                bcIntent.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(bcIntent);
                            }
                        } else {
                            // A null result without a cancel means NOT_FOUND, STALE or
                            // ERROR_LOADING, and the status extra tells which.
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(bcIntent);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by the last LOAD or EXPAND; with none it reports
                // ERROR_EXPANDING with no filename or id.
                Playlist inPlaylist = getCurrentPlaylist();
                if (inPlaylist != null) {
                    final String playlistId = inPlaylist.id;
                    Playlist outPlaylist = null;
                    // Each id must name a string-array resource. The four arrays are passed to
                    // expand together.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename other than "". A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before this point skips the resource reads and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                    } else if (inPlaylist != null) {
                        final Resources resources = this.getResources();
                        // Stored in the field before expand runs, so a CANCEL that arrives in
                        // the meantime can reach it.
                        if (resources != null && (this.playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name)) != null) {
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no array, including the default 0 when an extra is missing.
                            final String[] filenamesTmp = resources.getStringArray(filesId);
                            final String[] titlesTmp = resources.getStringArray(titlesId);
                            final String[] descriptionsTmp = resources.getStringArray(descriptionsId);
                            final String[] trackTypesTmp = resources.getStringArray(trackTypesId);
                            final Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Timestamp, artwork, description and category come from the input
                            // playlist; id and name went in through the constructor.
                            expander.timestamp = inPlaylist.timestamp;
                            expander.artwork = inPlaylist.artwork;
                            expander.description = inPlaylist.description;
                            expander.category = inPlaylist.category;
                            // A null result from build is reported below as ERROR_EXPANDING.
                            outPlaylist = expander.expand(filenamesTmp, titlesTmp, descriptionsTmp, trackTypesTmp).build();
                        }
                    }
                    // A cancel during expand takes priority over a built result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (outPlaylist != null) {
                            final Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so a later SAVE writes the expanded
                            // version.
                            setCurrentPlaylist(outPlaylist);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                            this.sendBroadcast(bcIntent);
                        }
                        if (save) {
                            // Runs on this worker thread right after the EXPANDED broadcast, so
                            // the final status is SAVED or ERROR_SAVING rather than EXPANDED.
                            this.savePlaylist(outPlaylist, filename);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a CANCEL does not
        // wait behind the job it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // IntentService's onDestroy quits its worker looper, so intents still queued are
                // dropped; onDestroy here also cancels an active store or expander.
                this.stopSelf();
            }
        }
        // CANCEL is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the stored playlist only when the load was not cancelled, did not fail, and is
     * within maxAgeMillisecs. Example with the default one-day limit: a store stamped 25 hours ago
     * has age 90,000,000 ms, which is above 86,400,000, so the status is STALE and null comes
     * back. A negative age, meaning a future timestamp, is also STALE unless the limit is zero or
     * less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistStore();
        if (this.playlistLoader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = this.playlistLoader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.playlistLoader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfx) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store built from it, then broadcasts SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and the error broadcast. The new store goes into playlistLoader so CANCEL can
     * mark it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistStore(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(bcIntent);
                    // Skips the shared error path below.
                    return;
                } catch (IOException iox) {
                    iox.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every call comes from the onHandleIntent path, so the blocking commit runs on the worker
     * thread, and other components reading getSavedStatus see the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(prefsKey, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(bcIntent);
    }

    /**
     * Preferences file shared by setStatus and getSavedStatus; both open it with MODE_PRIVATE.
     */
    private static final String prefsKey = "con.tube.video.download.play.Radio68592.PlaylistManager";
    private static final String statusKey = "STATUS";

    /**
     * Returns UNKNOWN until some instance has stored a status. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsKey, MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusKey)) {
            status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the saved status, not the live service, so they show only the last
     * setStatus call.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getSavedStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getSavedStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
