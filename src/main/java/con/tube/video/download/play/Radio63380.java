/*
 * Runs a radio-style audio screen: a RecyclerView shows a track list built from resource arrays,
 * and a bound AudioService plays it when the screen sends it play, pause, stop, next and previous
 * intents. Loading, expanding and saving the list go to the playlist manager service, which hands
 * the result back through its static current-playlist slot and a broadcast;
 * PlaylistManagerReceiver then pushes that list into the service through applyPlaylist and
 * refreshes the rows. AudioService broadcasts about state, position and now-playing text update
 * the buttons, the seek bar, the blinking time and the title, but only while the service holds
 * this same playlist (isPlaybackActive). onStart binds the service and registers three receivers,
 * and onStop releases them, so every broadcast-driven update depends on that pairing. Track info,
 * ringtone setting with its two-step permission flow, sharing, and cache actions are reached from
 * the per-track context menu.
 */
package con.tube.video.download.play;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateTrackMenu all act
 * on the same playlist and audioService fields that the receivers and service connection update.
 */
public class Radio63380 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.TrackMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart for five actions
     * and unregistered in onStop, so it only runs while the activity is started. The
     * isPlaybackActive gate below makes broadcasts from a service that is playing some other
     * playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Only react while this activity's playlist is the one being played
            if (!isPlaybackActive()) return;
            
            // The STATE extra is parsed with PlaybackState.valueOf, which throws
            // IllegalArgumentException for a name that is not a constant and NullPointerException
            // when the extra is absent. The service must therefore always send a valid enum name
            // with this action.
            if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
                intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);
                
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                // Playing resyncs the time and title through updatePlaybackUi, which also starts
                // the one-second progressUpdater loop. It then shows pause instead of play and
                // makes the time text steady again.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Paused leaves the last position on screen, makes it blink through
                // blinkController and brings back the play button.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                
                // While a track is being prepared, the title comes straight from the service and
                // the seek bar and time are reset to zero. The buttons switch to the playing
                // layout before any audio has started.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (progressBar != null)
                    {
                        progressBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                
                // On stop the title is blanked unless it already shows the no-track string, so
                // that placeholder survives. statusText always mirrors the last text passed to
                // setTrackTitle, which makes this comparison possible.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                
                // Every row is rebound after each state change so the list reflects the new
                // service state. recyclerView is used here without a null check because onCreate
                // always assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action))
            {
                // progressBar is looked up only in resetProgress and is cleared again in onStop,
                // so it is often null. The else branch still keeps the time text current from the
                // same SEEK_POSITION extra.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                }
                else
                {
                    int position = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                }
            }
            else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no-track string. A non-empty text is blanked
                // when the service is already stopped and the title is not the no-track string, so
                // a stopped screen does not pick up a new title. In every other case the text is
                // shown as sent.
                String nowPlaying = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) &&
                         (!statusText.equals(getString(R.string.no_track))))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(action) &&
                     "con.tube.video.download.play.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this branch. Its message, when present, replaces
                // the track title and therefore also becomes the saved statusText.
                String errMsg = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
                if (errMsg != null)
                {
                    setTrackTitle(errMsg);
                }
            }
        }
    }
    
    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both take the list
     * the manager left in its static slot, reset repeat to OFF, keep the current shuffle order,
     * push the list into AudioService and rebind the rows. NOT_LOADED falls back to expanding the
     * list from resources. ERROR with ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // replaceCurrent is worked out against the old playlist field, before the next
                // lines replace it. It becomes false when no service is bound or the service holds
                // a different list, and it stays true when the service has no list at all.
                // Example: a service playing another screen's list gives false, so the service is
                // touched only through applyPlaylist, which itself refuses a different list.
                boolean replaceCurrent = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    replaceCurrent = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getDefaultShuffleMode still sees the old playlist here, so a shuffle choice
                // survives the reload. Repeat is reset to OFF on every load.
                Playlist.PlaybackOrder shuffleMode = getDefaultShuffleMode();
                
                Playlist newPlaylist = Radio63380_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // applyPlaylist may copy the service's current index and playback state into
                    // the new list before handing it over. refreshPlaylistView then binds it to
                    // the adapter and, on a fresh launch, may start track 0.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is written back through the manager service. The
                    // EXPANDED branch below does not do this because expandPlaylist already asks
                    // the service to save after expanding.
                    savePlaylistFile();
                    if (replaceCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // When the service is paused on this list, the time starts blinking right away
                    // instead of waiting for the next STATE_CHANGED broadcast.
                    if ((audioService != null) && isPlaybackActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlink();
                        }
                    }
                }
            }
            else if ("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not load a stored list, so the list is rebuilt from the
                // resource arrays. That result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceCurrent = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    replaceCurrent = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getDefaultShuffleMode();

                Playlist newPlaylist = Radio63380_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist is hidden here whether or not a playlist
                // arrived. The ERROR_EXPANDING case below hides it too, so it stays up only if
                // neither broadcast comes.
                hideRefreshProgress();
            }
            else if ("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do!
            }
            else if ("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name outside the
                // enum, so the manager must send a constant's exact name in this extra.
                String statusString = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                
            }
            else if ("con.tube.video.download.play.SetRingtoneService.ERROR".equals(action))
            {
                
            }
        }
    }
    
    /**
     * Background pass that reconciles the cache service's per-track records with the playlist and
     * with what AudioService is doing. doInBackground reads owner's fields from the worker thread,
     * so owner must be assigned before execute. The Boolean result says whether any record
     * changed, and onPostExecute uses it to decide whether to rebind the rows.
     */
    final class SyncCacheTask extends AsyncTask
    {
        Radio63380 owner;
        
        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }
        
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changes = false;
            
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                // A downloaded flag survives only when cacheForever (from shouldVerifyFiles) is
                // true and the file still exists. cacheDownload (from isAutoDownload) controls
                // whether queued entries are requested again.
                boolean cacheForever = CachePreferences.shouldVerifyFiles();
                boolean cacheDownload = CachePreferences.isAutoDownload();
                
                if (owner.audioService != null)
                {
                    // Determine current item
                    boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(). The
                    // !playingThis test further down then resets every PLAYING or STREAMING record
                    // no matter what isSameTrack returns.
                    AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    
                    for (int i = 0; i < itemCount; i++)
                    {
                        // onStop cancels with cancel(true), and the flag is checked once per item.
                        // A cancelled pass therefore stops between items, and the changes it
                        // already made stay in place.
                        if (isCancelled()) break;
                        
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean current = item.isSameTrack(currentItem);
                        
                        // Update download status and/or item status
                        if (owner.audioCacheService.contains(key))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(key);
                        
                            // Example: with cacheForever false and the file present, (!false) ||
                            // (!true) is true, so the downloaded flag is cleared. Only
                            // cacheForever true together with the file on disk keeps the flag.
                            if (cacheItem.downloaded)
                            {
                                boolean cached = owner.isCachedFile(key);
                                if ((!cacheForever) || (!cached))
                                {
                                    owner.audioCacheService.setDownloaded(key, false);
                                    changes = true;
                                }
                            }
                        
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // With auto-download on, a QUEUED entry is requested again, but only
                            // for a cacheable track that is not a live stream. The two false flags
                            // are the same ones context-menu group 12 passes.
                            if ((cacheDownload) && (cacheStatus == CacheItem.CacheState.QUEUED))
                            {
                                if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                {
                                    owner.audioCacheService.requestDownload(item.uri, false, false);
                                }
                            }
                            else if ((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING))
                            {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the service's current item on this same list.
                                if ((!playingThis) || (!current))
                                {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }
                        
                        // Update status of current item
                        if (playingThis && current)
                        {
                            // The current item's record is then rewritten from the live service
                            // state: STREAMING or PLAYING while it plays, PAUSED when it is
                            // paused. A stopped service leaves the record as the checks above left
                            // it. This runs even when the cache has no record for the key.
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    changes = true;
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                }
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                }
                else // audioService is not running
                {
                    // Without AudioService only the downloaded flags are checked again; play
                    // states are not touched.
                    int itemCount = owner.playlist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled()) break;
                        
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        
                        // Update download status
                        if (owner.audioCacheService.contains(key))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(key);
                        
                            if (cacheItem.downloaded)
                            {
                                boolean cached = owner.isCachedFile(key);
                                if ((!cacheForever) || (!cached))
                                {
                                    owner.audioCacheService.setDownloaded(key, false);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            
            // The result is boxed for the raw AsyncTask. onPostExecute unboxes it directly, which
            // works because this method returns a Boolean on every path.
            return new Boolean(changes);
        }
        
        /**
         * Runs on the UI thread. A cancelled task rebinds nothing, and a finished one rebinds the
         * rows only when some record changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changes = (Boolean)result;
            
            if ((!isCancelled()) && (changes))
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Named preferences file in which setShuffleMode and setRepeatMode store PLAYLIST_MODE and
     * REPEAT_MODE. List position and player state go to getPreferences instead, which is a
     * separate per-activity file.
     */
    private static final String SHARED_PREFS_NAME = "con.tube.video.download.play.AudioActivity";
    
    /**
     * Passed with every load, expand and save request, so the manager service reads and writes the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio63380_playlist.json";
    /**
     * Given to AudioCacheService.switchCache as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Radio63380_cache.dat";
    
    private static boolean firstLaunch = true;
    
    /**
     * One static checker serves every instance of this activity; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    // Controls
    private ImageButton playButton;
    /**
     * The buttons, seek bar and text views are found lazily with findViewById and cached in these
     * fields. onStop clears trackTitleView and progressBar so they are looked up again after a
     * restart.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // List view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    // Timers
    private PlaybackTimer playbackTimer;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    
    // Blinking of the current time while paused
    private boolean blinkVisible = false;
    /**
     * The runnable handed to BlinkController. Each run flips currentTimeView between visible and
     * invisible, and blinkVisible holds the state to apply on the next run. stopBlink forces
     * VISIBLE, so stopping never leaves the time hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // Periodic update of the playback position
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the position from the service and shows it, writing 0:00 when the position is -1.
        // It posts itself again one second later only while the service is playing, so the loop
        // ends by itself on pause or stop. updatePlaybackUi starts it. With progressBar null it
        // posts through currentTimeView instead.
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            
            if (progressBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Refreshed from PodcastPreferences.getPlayMode in each onStart.
     */
    private PlayerMode streamingMode = PlayerMode.STREAM;

    /**
     * The list shown on this screen. After onServiceConnected adopts the service's list, this
     * field and the service refer to the same object, so index and mode changes made here are also
     * seen by the service.
     */
    private Playlist playlist;
    /**
     * Saved and restored under the LastBad7Html key across recreation, and compared against a
     * track's uri in isCurrentTrack.
     */
    private volatile String lastErrorHtml; // URI whose metadata request last failed
    
    /**
     * True only on a launch without saved state. Whichever of refreshPlaylistView and
     * onServiceConnected first finds both a playlist and a service may start track 0, and that
     * method then clears the flag.
     */
    private boolean refreshOnResume;
    /**
     * Set when Playlist.isExpandable accepts the resource arrays. It selects manager-service
     * loading over building the list in place, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Kept so the spinner can be swapped in and out as the item's action view. It is null whenever
     * the current menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is saved in the instance state so it survives recreation.
     */
    private boolean progressStartPending;
    
    // UI colors
    private int themeColor = 0xDFFFFFFF;
    /**
     * Background applied to the controls bar by onToolbarSwatchReady. themeColor, by contrast,
     * tints the buttons and texts and is replaced in applyToolbarColor.
     */
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    
    // State info (for saving the state of screen)
    private String statusText;
    
    /**
     * Texts shown in track-info dialog 2. They are filled before showDialog(2), read in
     * onPrepareDialog and saved in the instance state so the dialog can be filled again after
     * recreation. A null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it through a post.
     */
    int trackInfoScrollY;
    /**
     * True from the moment dialog 2 is prepared to be shown until its click listener or a cancel
     * clears it. On restore it also counts as track info being involved, which makes the list load
     * use max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. onPrepareDialog for id 3 reads it to choose how to fetch,
     * and a non-null value saved in the state marks a fetch that was under way.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    
    // Receivers for messages sent by AudioService & PlaylistManager
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private SyncCacheTask syncTask;

    private boolean serviceBound = false;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStart does not bind twice
     * and onStop still unbinds a request that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * These flags decide which context-menu actions onCreateTrackMenu adds and
     * onContextItemSelected honours. With the values given here, only sharing is offered, and
     * onCreateOptionsMenu removes the share item from the action bar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = false;
    
    private boolean retainingConfig;
    private int lastRotation = -1;
    
    /**
     * Null until the playback connection reports in, and again after onDestroy. It is not cleared
     * by unbinding in onStop or by a disconnect, so callers test it together with serviceBound or
     * isPlaybackActive where that matters.
     */
    private AudioService audioService;
    /**
     * The service returns a ServiceBinder, and its serviceRef yields the AudioService instance.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            // The UI is synced with the service first; the two playlists are reconciled
            // afterwards.
            updatePlaybackUi();
            if ((audioService != null) &&
                (isPlaybackActive()))
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startBlink();
                }
            }
            
            // Since we have an active AudioService:
            // 1. Load the playlist from AudioService
            // 2. Refresh the list
            if ((playlist != null) && (audioService != null))
            {
                // A non-empty service list that is the same playlist replaces the local object, so
                // both sides share one list and one current index. A different list is left alone.
                // Only a missing or empty service list is overwritten with this screen's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // No playlist, or an empty one, in AudioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                
                // Starts track 0 on a fresh launch once both playlist and service exist, when the
                // service is stopped or paused on another list, then clears the flag so it never
                // repeats.
                if (refreshOnResume)
                {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    refreshOnResume = false;
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
     
    /**
     * Set by cacheConnection. SyncCacheTask and the cache context-menu actions use it; groups 11,
     * 12 and 19 fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            
            // Points the cache service at this screen's cache file right after connecting, before
            // any record is read.
            audioCacheService.switchCache(CACHE_FILENAME);
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            playbackTimer = null;
        }
    };
    private boolean cacheServiceBound;
    
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and list position waiting for a
     * permission answer. -1 in either means nothing is pending. The dialog callbacks and result
     * handlers reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionRequest = -1;
    
    /**
     * Read once in onCreate from PlayerLabels.getLabelIndex; used to label the share text when
     * nothing is playing.
     */
    int audioSource = -1;
    
    /* Private functions */
    private Playlist.PlaybackOrder getDefaultShuffleMode()
    {
        // The order is taken from the local playlist, then from the service, and otherwise
        // SEQUENTIAL. Example: with no playlist yet and a bound service in SHUFFLE, the result is
        // SHUFFLE.
        Playlist.PlaybackOrder order = null;
        
        // Set the shuffle mode
        if (order == null)
        {
            // Look for shuffle mode from various sources
            if (playlist != null)
            {
                // Use the mode specified in the current playlist
                order = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                // Use the mode currently used by the audio service
                order = audioService.getPlaybackOrder();
            }
            else
            {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }
    
    /**
     * Writes the order to the local list and to the service's list separately, because after a
     * reload they can be different objects. It then stores the order under PLAYLIST_MODE and
     * toasts a non-empty message. The menu items pass null, so only the shuffle indicator shows a
     * toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message)
    {
        // Set shuffle mode in playlist and in current playlist in audio
        // service (if playlist loaded)

        if (playlist != null)
        {
            // Set shuffle mode
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            // Get the current playlist used in the audio service
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            // Update the playback mode
            servicePlaylist.playbackOrder = order;
        }
        
        // Save shuffle mode to shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString("PLAYLIST_MODE", order.name());
                sharedPrefsEditor.commit();
            }
        }
        
        // Show a message
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }
        
    /**
     * Unlike the shuffle setter, this tells the service through setRepeatMode instead of editing
     * its playlist, then updates the local list and stores the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Set repeat mode in audio service (if active) and in playlist
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            // Set repeat mode
            playlist.repeatMode = mode;
        }

        // Save repeat mode to shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString("REPEAT_MODE", mode.name());
                sharedPrefsEditor.commit();
            }
        }
        
        // Show a message
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }
    
    /**
     * Reuses one Toast object and updates its text on each call. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text == null) || (text.length() == 0))
        {
            return;
        }
        
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }
    
    /**
     * 0xFFFFFFFF means derive from the toolbar theme: the theme's primary color goes through
     * ThemeUtils.getTextColor. If the theme attribute resolves to nothing, themeColor keeps its
     * previous value. The controls are tinted with themeColor; toolbarTextColor is only stored.
     */
    private void applyToolbarColor(int color)
    {
        if (color == 0xFFFFFFFF)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
                themeColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        }
        else
        {
            themeColor = color;
        }

        // The muted text color is derived from whichever themeColor was just chosen, whenever the
        // toolbar theme attribute resolves; otherwise it equals themeColor.
        int textColor = themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
            textColor = ThemeUtils.getMutedTextColor(toolbarTheme, themeColor);
        }

        toolbarTextColor = textColor;
        
        // The views are found again here rather than through the cached fields, and these locals
        // leave those fields unchanged. A view missing from the layout is simply skipped.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
        
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid with an item, that the track is not a live stream, and that the device has phone
     * support for the ringtone type. The first failure is toasted. Otherwise the item, the
     * playlist folder and the type go to SetRingtoneService, which answers with a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // Check if external storage is mounted
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            String s = getString(R.string.unable_to_set_no_external_storage,
                                 getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Get the selected item from the playlist
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(position))
        {
            selectedItem = playlist.getItem(position);
        }
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Check if it is a live stream
        if (selectedItem.type.isLiveStream())
        {
            String s = getString(R.string.unable_to_set_live_stream,
                                 getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }
        // Ringtones need a device with phone support
        if ((!isPhoneSupported()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestRingtonePermission(int requestCode, int position)
    {
        // The request is stored first so the dialog callbacks and onRequestPermissionsResult can
        // find the position later. If storage writing is already granted, it acts at once and
        // clears the pending pair. Otherwise it shows a rationale dialog whose positive button
        // asks, or it asks directly. requestCode doubles as the permission request code that
        // onRequestPermissionsResult maps back to a ringtone type.
        pendingPermissionType = requestCode;
        pendingPermissionRequest = position;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                        break;
                    
                    case DialogInterface.BUTTON_POSITIVE:
                        // The stored type is the request code here, so a grant after the rationale
                        // is handled in onRequestPermissionsResult exactly like a direct request.
                        ActivityCompat.requestPermissions(Radio63380.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                        break;
                    
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                        break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            return;
        }

        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    }

    /**
     * Before API level 23 (M) there is no runtime grant for system settings to check, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Asks the manager service to load the stored playlist file. maxage is passed through
     * unchanged: 86400000 ms (24 hours) from onCreate and onRestart, or 0 when onCreate finds
     * track info involved. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxage)
    {
        // Send the Intent to the PlaylistManager Service to begin loading the playlist
        Intent intent = new Intent("con.tube.video.download.play.Radio63380.PlaylistManager.action.LOAD", null, this, Radio63380_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }
    
    /**
     * Builds a playlist with name, shuffle order, repeat OFF and owner class but no tracks added,
     * and puts it in the manager's static slot. It then starts expansion with the four
     * resource-array ids and asks for a save afterwards. The spinner starts at once and is hidden
     * by PLAYLIST_EXPANDED or by an ERROR_EXPANDING error.
     */
    private void expandPlaylist()
    {
        // Send the Intent to the PlaylistManager Service to begin expansion
        Intent intent = new Intent("con.tube.video.download.play.Radio63380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio63380_PlaylistManager.class);
        // Construct a playlist using the class PlaylistExpander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio63380/radio_playlist_357615_10265_63380";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // This local shadows the field, which stays unchanged until the expansion broadcast
        // delivers the finished list.
        Playlist playlist = expander.build();
        // Put the playlist in the Service
        Radio63380_PlaylistManager.setCurrentPlaylist(playlist);
        // Pass the track resource ids to the Service
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63380_track_files);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID",  R.array.Radio63380_track_titles);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63380_track_descriptions);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63380_track_types);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Indicate that the Service should save the playlist to a file
        // after expanding it
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the Service
        startService(intent);
        // Show a progress indicator
        showRefreshProgress();
    }
    
    /**
     * Puts the current playlist field into the manager's static slot, then asks the service to
     * write it under PLAYLIST_FILENAME.
     */
    private void savePlaylistFile()
    {
        // Send the Intent to the PlaylistManager Service to begin saving the playlist
        Intent intent = new Intent("con.tube.video.download.play.Radio63380.PlaylistManager.action.SAVE", null, this, Radio63380_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Put the playlist in the Service
        Radio63380_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the Service
        startService(intent);
    }
    
    /**
     * Replaces the refresh item's view with an indeterminate progress layout. Before the menu
     * exists, it only sets progressStartPending, which onCreateOptionsMenu turns into a real
     * spinner.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Restores the refresh item's normal view and drops any pending request, so a later menu
     * creation does not bring the spinner back.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressStartPending = false;
    }

    /**
     * Called from the metadata callbacks. It clears the task and pending track at once, then posts
     * the dialog switch to the main-thread handler: remove progress dialog 3, fill the fields
     * through setTrackInfoText, reset the scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final StreamStats stats)
    {
        trackInfoTask = null;
        pendingTrack = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Hide Please Wait dialog
                    removeDialog(3);
                    // Build track information
                    setTrackInfoText(track, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    // Show track information
                    showDialog(2);

                    isCurrentTrack(track.uri);
                }
            });
        }
    }

    /**
     * With no stats (null, or the very object StreamStats.empty() returns, compared with ==), only
     * the track title is used. Otherwise the stream's song title is added after a blank line, and
     * a five-line status block is built from the online flag, current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are always blanked, so those sections hide.
     */
    private void setTrackInfoText(AudioItem track, StreamStats stats)
    {
        if ((stats == null) || (stats == StreamStats.empty()))
        {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String trackTitle = stats.getSongTitle();
            
            String newline = System.getProperty("line.separator");
            if (trackTitle.length() > 0)
            {
                trackInfoTitle = track.title + newline + newline + trackTitle;
            }
            else
            {
                trackInfoTitle = track.title;
            }
            
            trackInfoShoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + 
                                 getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline + 
                                 getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline + 
                                 getString(R.string.metadata_max_listeners, stats.maxListeners) + newline + 
                                 getString(R.string.metadata_bitrate, stats.bitrate);
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Shows a message dialog and reports a cancel to cancelListener. listener is passed to the
     * builder twice and tells the outcome apart by its which argument: positive, negative or
     * anything else.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .a(listener)
            .b(listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * True only when a service is bound and holds the same playlist as this screen according to
     * isSamePlaylist. The broadcast handlers, updatePlaybackUi and the button logic use it so that
     * another screen's playback is not shown here.
     */
    private boolean isPlaybackActive()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone. A missing TelephonyManager and any type not
     * listed, such as SIP, count as supported.
     */
    private boolean isPhoneSupported()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return true;

        int phoneType = telephonyManager.getPhoneType();
        switch (phoneType)
        {
        case TelephonyManager.PHONE_TYPE_GSM:
            return true;
        
        case TelephonyManager.PHONE_TYPE_CDMA:
            return true;
        
        case TelephonyManager.PHONE_TYPE_NONE:
            return false;

        default:
            // Default policy: assume support
            return true;
        }
    }
    
    /**
     * Returns false only for a null uri or for the uri that last failed a metadata request
     * (lastErrorHtml). onPrepareDialog then skips querying that stream again and shows the plain
     * track info.
     */
    private boolean isCurrentTrack(String itemId)
    {
        if (itemId == null) return false;
        
        if (itemId.equals(lastErrorHtml))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Asks the cache service for the key's local path and checks that the file exists. Without a
     * service, or with a null or empty name, it reports false, which SyncCacheTask treats as not
     * cached and answers by clearing the downloaded flag.
     */
    private boolean isCachedFile(String fileName)
    {
        if ((audioCacheService == null) ||
            (fileName == null) ||
            (fileName.length() <= 0))
        {
            return false;
        }
        
        String localPath = audioCacheService.getFilePath(fileName);
        return new File(localPath).exists();
    }
    
    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value. Callers must pass one of the three, as requestRingtonePermission and
     * onRequestPermissionsResult do.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return typeName;
    }

    /**
     * Pulls the state from the service rather than waiting for broadcasts; used on start, on
     * connect, after playTrack and on a Playing broadcast. With an active service it shows the
     * position (0:00 for -1) and, while playing, starts the progressUpdater loop. The title is
     * reread only when trackTitleView was cleared, which playTrack and onStop do.
     */
    private void updatePlaybackUi()
    {
        if ((audioService == null) || (!isPlaybackActive()))
        {
            return;
        }
        
        // Update current time
        if (audioService.isActive())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            
            // Show the current position
            int playbackDuration = audioService.getPosition();
            if (playbackDuration != -1)
            {
                String timeStr = TimeFormatter.format(playbackDuration);
                setTimeText(timeStr);
            }
            else
            {
                setTimeText("0:00");
            }
            
            // Schedule future progress updates
            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }
        
        // Update button UI
        if (audioService.isPlaying())
        {
            updatePlayPauseButtons(true);
        }
        else
        {
            updatePlayPauseButtons(false);
        }
    }
        
    /**
     * Sets the index on the local list, then needs both an adapter row at that position and a
     * service. The service gets this playlist and a play intent carrying TRACK_INDEX. The bind
     * branch is reached only when audioService is still set but onServiceDisconnected cleared
     * serviceBound; otherwise the UI is synced at once. trackTitleView is nulled so the next
     * updatePlaybackUi rereads the title.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((selectedItem == null) || (audioService == null)) return;
        
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Build the Intent to play the selected track
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null,
                Radio63380.this,
                audioService.getClass());
        playIntent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", position);
        startService(playIntent);
        
        trackTitleView = null;
        
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }       

    // Stops blinking and shows the current time
    private void stopBlink()
    {
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time
    private void startBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }
    
    /**
     * Example: title "Song", artist "A", no album, year "1999" and a remote uri "u" give "Song (A,
     * 1999) u" inside the listening_to string. Without a title only the uri is used, and a local
     * item never gets its uri appended. A null item still yields the format string, with an empty
     * track.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Build the "now playing" text:
        // Now playing: [track title] ([artist], [album], [year]) [uri]

        String track = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                track = title;
                
                // Append artist, album, year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                {
                    track += " (";
                    if (hasArtist)
                    {
                        track += artist;
                        
                        if (hasAlbum)
                        {
                            track += ", " + album;
                        }
                        if (hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        track += album;
                        if (hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        track += year;
                    }
                    
                    track += ")";
                }
                
                // Append the URI
                if (item.isRemote())
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else
            {
                // Track has no title
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    track = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, track);
    }
    
    /**
     * Stores the first fully visible row (0 when none is) together with the player state and
     * current index in the per-activity preferences; refreshPlaylistView scrolls back to
     * listIndex. Without a layout manager nothing is saved.
     */
    private void savePlaylistState()
    {
        // Store list position and player state into Preferences
        SharedPreferences prefs;
        SharedPreferences.Editor prefsWriter;
        
        if (layoutManager == null)
        {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) position = 0;

        prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            prefsWriter = prefs.edit();
            if (prefsWriter != null)
            {
                prefsWriter.putInt("listIndex", position);
                if (playlist != null)
                {
                    prefsWriter.putString("playerState", playlist.playerState.name());
                    prefsWriter.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsWriter.commit();
            }
        }
    }
    
    /**
     * Exactly one of play and pause ends up visible: pause while this list is playing, play in
     * every other case. Each button is found lazily and skipped if missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The audio is only shown as playing when this playlist is active
        isPlaying = isPlaying && isPlaybackActive();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
        
    /**
     * This is the only place progressBar is looked up. The seek bar therefore receives positions
     * only after a Stopped broadcast has run this, until onStop clears the field again.
     */
    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Finds the time view once and caches it. Until the layout contains it, calls change nothing.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * instance state and the Stopped and now-playing checks.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }
    
    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * hands the new playlist to the existing adapter, then scrolls to the saved listIndex. On a
     * fresh launch with a bound service, it starts track 0 when the service is stopped or paused
     * on another list, and then clears refreshOnResume.
     */
    private void refreshPlaylistView()
    {
        // Refresh the list view
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_radio63380));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            
            if (refreshOnResume && playlist != null && audioService != null)
            {
                boolean replace = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Start playback of the first track if the service is stopped,
                // or if it is paused on a different playlist
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    if (!replace)
                    {
                        playTrack(0);
                    }
                }
                refreshOnResume = false;
            }
        }
    }
    
    /**
     * Hands source to the service while keeping its now-playing position. When the service list
     * does not match the playlist field (callers have already set that field to source), a
     * different playlist leaves the service alone. For the same playlist, the current track is
     * carried over and the service's playback state is copied into source, so savePlaylistState
     * records the real state.
     */
    private void applyPlaylist(Playlist source)
    {
        // Load new playlist into the audio service
        if ((audioService == null) || (source == null)) return;

        Playlist service = audioService.getPlaylist();
        if (service != null)
        {
            Playlist.ensureDefaults();
            if (!service.matches(playlist))
            {
                if (!service.isSamePlaylist(source))
                {
                    // UI and service are on different playlists
                    // => don't change the service playlist
                    return;
                }
                
                // Preserve the current track
                int currentIndex = service.getCurrentIndex();
                // Example: the service index is 4, but the service's current item is now at
                // position 2 of source. areSame fails, indexOf finds 2, and
                // source.setCurrentIndex(2) runs. If both lookups return -1, source keeps its own
                // index.
                if ((currentIndex == -1) ||
                    (!AudioItem.areSame(service.getItem(currentIndex), audioService.getCurrentItem())))
                {
                    // Lookup the current item from AudioService
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // First look for the same item
                        currentIndex = source.indexOf(currentItem);
                        if (currentIndex == -1)
                        {
                            // Not found, then look for an item with the same URI
                            currentIndex = source.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                if (source.isValidIndex(currentIndex))
                {
                    source.setCurrentIndex(currentIndex);
                }
            }
            
            // Copy status from existing playlist to new playlist
            source.playerState = audioService.getPlaybackState();
        }
        
        // Apply the updated playlist to the audio service
        audioService.setPlaylist(source);
        audioService.playerType = 3;
    }
        
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * A tap plays the row. Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
        }
    }
    
    /**
     * Each entry uses its group id as the action code and the row position as its item id, and
     * onContextItemSelected reads both back. Track info (group 6) needs a track; ringtone (1) also
     * needs phone support; groups 2, 3 and 4 follow their allow flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneSupported())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
        
    /* AndromoActivity */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A background other than the 0xFFFFFFFF sentinel paints the controls bar. The text color
     * always goes to applyToolbarColor, where the same sentinel means the color is taken from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != 0xFFFFFFFF)
        {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Radio63380_activity_title);

        // The controls stub is inflated with the radio layout. setInflatedId(NO_ID) leaves the
        // inflated root with its own layout id instead of giving it the stub's id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        // Set click listeners on playback controls
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (audioSource == -1)
        {
            audioSource = PlayerLabels.getLabelIndex(this);
        }

        boolean isLoadingTrackInfo = false;
        
        // Restoring state: a track-info dialog that was showing, or a fetch that was pending, sets
        // isLoadingTrackInfo, which makes the list load below use max age 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isLoadingTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                isLoadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Do we need to play the first track when we refresh?
        refreshOnResume = (savedInstanceState == null);
        
        // Load (or reload) the playlist
        if (!Radio63380_PlaylistManager.isLoadingOrExpanding(this))
        {
            // With no manager work running, an expandable track list is loaded from the stored
            // file, using a one-day max age normally and 0 when track info is involved. A plain
            // list is built right here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                                      R.array.Radio63380_track_types,
                                      R.array.Radio63380_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !isLoadingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // No expandable tracks in playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio63380/radio_playlist_357615_10265_63380";
                expander = expander.addTracks(this,
                                      R.array.Radio63380_track_files,
                                      R.array.Radio63380_track_titles,
                                      R.array.Radio63380_track_descriptions,
                                      R.array.Radio63380_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getDefaultShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else // we are expanding or loading the list
        {
            // If this is the initial launch:
            // - determine if we have expandable items
            if (savedInstanceState == null)
            {
                // When the manager is already busy, only the flags are set, and only on a fresh
                // launch; its broadcast will deliver the list. A recreated activity keeps its
                // restored flags and shows the spinner only if expansion is running.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio63380_track_types,
                        R.array.Radio63380_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio63380_PlaylistManager.isExpanding(this))
            {
                // Activity has been rebuilt while expansion is active:
                // show progress
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Initialize Ads
        LinearLayout adLayout;
        adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        
        // Initialize state
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // 0xFFFFFFFF makes applyToolbarColor take the tint from the toolbar theme.
        applyToolbarColor(0xFFFFFFFF);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Get the current mode for streaming audio
        streamingMode = PodcastPreferences.getPlayMode(this);
        
        // Binding with the START action and player type 3 creates the service if needed.
        // serviceBindRequested prevents a second bind before the connection reports.
        if (!serviceBound && !serviceBindRequested)
        {
            // Bind to AudioService
            serviceBindRequested = true;
            Intent intent = new Intent("con.tube.video.download.play.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created only when null and set back to null in onStop, so each start
        // registers one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =  new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =  new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("con.tube.video.download.play.Radio63380.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =  new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService keeps its reference across the unbind in onStop, so this sync can run
        // against it before the new connection reports.
        updatePlaybackUi();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Returning to a stopped activity with an expandable list, the manager's stored status
     * decides: EXPANDED runs expansion again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio63380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * List position and player state are written to preferences on every pause, so
     * refreshPlaylistView can restore them the next time the list is shown.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Save UI state to preferences: playlist status and current track shown
        savePlaylistState();
        
        retainingConfig = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is written only when the manager is not already saving or expanding.
        if (playlistExpandable &&
            (!Radio63380_PlaylistManager.isSavingOrExpanding(this)))
        {
            // Save the playlist
            savePlaylistFile();
        }
        
        // Stop sync task
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        
        // Unbinding also covers a request that never connected. audioService stays set after this.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        progressBar = null;
        
        // The spinner is hidden here because the receiver that would hide it has just been
        // unregistered.
        hideRefreshProgress();
    }

    /**
     * Stops the blink, cancels any track-info fetch and drops the service reference. Unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinkController.stop();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }
    
    /**
     * Dialog 2 is the track-info dialog, built on a freshly inflated audio_track_info view kept in
     * trackInfoView for onPrepareDialog to fill; its click listener or a cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops the
     * fetch and removes the dialog, so it is created anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
            // Inflate a layout with more text views for stream metadata
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).a()
                .setView(trackInfoView)
                .a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
            
            dialog = builder.create();
            break;
        
        case 3:
            ProgressDialog trackProgressDialog = new ProgressDialog(this);
            trackProgressDialog.setMessage(getString(R.string.getting_track_info));
            trackProgressDialog.setIndeterminate(true);
            trackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        
                        removeDialog(3);
                    }
                }
            });
            dialog = trackProgressDialog;
            break;
        
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // For dialog 2, each optional section (artist, album, year, stream status, description)
        // shows its heading, line view and text only when the text is non-empty, and hides all
        // three otherwise. A missing title shows track_has_no_title instead.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Set text in dialog
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }
                    
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            // The saved offset is applied in a post so that it lands after the new
                            // description text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // For dialog 3, pendingTrack decides the source. A live stream queries its stream
            // statistics through MetadataTask unless that uri failed last time. An asset track
            // reads its tags from the bundled file. Any other track is read from its uri. A null
            // pendingTrack closes the dialog and shows a toast.
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    if (isCurrentTrack(track.uri))
                    {
                        pendingTrack = track;
                        
                        MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback()
                        {
                            @Override
                            public final void onStats(StreamStats stats)
                            {
                                showTrackInfo(track, stats);
                            }

                            @Override
                            public final void onError(String uri, int urlReturnCode)
                            {
                                switch (urlReturnCode)
                                {
                                // Only NO_ANSWER and NO_STATS record the uri in lastErrorHtml.
                                // That makes isCurrentTrack skip the next metadata request for the
                                // same stream.
                                case MetadataTask.NO_ANSWER:
                                case MetadataTask.NO_STATS:
                                    lastErrorHtml = uri;
                                    break;
                                    
                                default:
                                    break;
                                }
                                // Any error still opens the info dialog, with the plain track
                                // fields and no status block.
                                showTrackInfo(track, StreamStats.empty());
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ track.uri });
                    }
                    else
                    {
                        showTrackInfo(track, StreamStats.empty());
                    }
                }
                else
                {
                    pendingTrack = track;
                    // This callback does the dialog switch itself rather than going through
                    // showTrackInfo: it removes dialog 3, fills artist, album and year from
                    // TrackInfo (blanks when info is null) and shows dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo info)
                        {
                            // Hide Please Wait dialog
                            removeDialog(3);
                            pendingTrack = null;
                            
                            // Build track information
                            trackInfoTitle = track.title;
                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            
                            // Show track information
                            showDialog(2);
                        }
                    };
                    
                    if (track.isAsset())
                    {
                        // Read track information from the bundled asset
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens "a.mp3".
                            String path;
                            String trackId = track.uri;
                            String trackFolder = playlist.folder;
                            if ((trackFolder != null) &&
                                (!"".equals(trackFolder)))
                            {
                                path = trackFolder + "/" + trackId;
                            }
                            else
                            {
                                path = trackId;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{ descriptor });
                        }
                        catch (IOException e1)
                        {
                            // If the asset cannot be opened, the plain track info is shown
                            // instead, posted to the handler like the success path.
                            e1.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        pendingTrack = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Read track information from the track URI
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ track.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Radio63380.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        }
    }
    
    /**
     * The refresh item is kept only when needRefreshAction is set, and refreshMenuItem follows
     * that choice; a spinner requested earlier is applied now. The share item is removed unless
     * shareInActionBar is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final int menuRes = R.menu.radio_list_options_menu;
        
        // Inflate
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuRes, menu);
        
        // Show (or not) the menu item
        MenuItem item;
        if (shareInActionBar)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // Handle refresh menu item
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean used;
        switch (item.getItemId())
        {
        case R.id.share:
            // Share text prefers the service's now-playing text while the service is active,
            // skipping the no-track string and adding the uri of a remote current item. Otherwise
            // it is built from the list's current item, and with nothing at all it names the
            // PlayerLabels label.
            String nowPlaying = "";
            if ((audioService != null) && (audioService.isActive()))
            {
                String service = audioService.getNowPlayingText();
                if ((service != null) &&
                    (service.length() > 0) &&
                    (!service.equals(getString(R.string.no_track))))
                {
                    nowPlaying = getString(R.string.listening_to, service);
                }
                
                AudioItem current = audioService.getCurrentItem();
                if ((current != null) && (current.isRemote()))
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
            {
                // Now playing: <No track>
                nowPlaying = getString(R.string.listening_to, PlayerLabels.getLabel(this, audioSource));
            }
            
            // Post the "now playing" text to a share app
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            return true;
            
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            
            return true;
            
        // Refresh saves the list position first, so the rebuilt list can scroll back to it, then
        // expands again.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            used = true;
            break;
            
        // used stays false for the shuffle items, so they also reach super.onOptionsItemSelected.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            used = false;
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            used = false;
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                used = true;
            }
            else used = false;
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                used = true;
            }
            else used = false;
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                used = true;
            }
            else used = false;
            break;
            
        // This item only toasts no_current_track.
        case R.id.goto_current_track:
            used = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        default:
            used = false;
            break;
        }
        return used || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position and the group id is the action, as set in
        // onCreateTrackMenu. An id of -1 and unknown groups go to super; every handled group
        // returns true even when its checks fail.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId())
        {
        // Ringtone, notification and alarm take the same path. If the app may write system
        // settings, it goes to the storage-permission step; otherwise it first asks for
        // write-settings access. The number 1, 2 or 3 travels with the position through both
        // steps.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, position);
                }
                else
                {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
            
        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, position);
                }
                else
                {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
            
        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, position);
                }
                else
                {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
            
        // Shares the text of the selected row, not of what is playing.
        case 4:
            if (shareAllowed)
            {
                Intent shareIntent = null;
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Build the "now playing" text
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        String nowPlaying = buildNowPlayingText(selectedItem);
                        if (nowPlaying.length() == 0)
                        {
                            // Now playing: <No track>
                            nowPlaying = getString(R.string.listening_to, PlayerLabels.getLabel(this, audioSource));
                        }
                        
                        // Post the "now playing" text to a share app
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;
            
        // Track info stores the track in pendingTrack and shows the progress dialog;
        // onPrepareDialog for id 3 then starts the fetch.
        case 6:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            break;
            
        // Groups 11 and 12 both queue a download of a cacheable, non-live track and differ only in
        // the last flag. That flag matches the AUTOPLAY extra (true for 11, false for 12) used
        // when no cache service is bound and the request goes out as an intent.
        case 11:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if ((track != null) &&
                    (track.isCacheable()) &&
                    (!track.type.isLiveStream()))
                {
                    if (audioCacheService != null)
                    {
                        // Add the track to the download manager
                        audioCacheService.requestDownload(track.uri, false, true);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                        downloadIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
                }
            }
            break;
            
        case 12:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if ((track != null) &&
                    (track.isCacheable()) &&
                    (!track.type.isLiveStream()))
                {
                    if (audioCacheService != null)
                    {
                        // Add the track to the download manager
                        audioCacheService.requestDownload(track.uri, false, false);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                        downloadIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
            
        // Cancelling needs the bound cache service; this group has no intent fallback.
        case 13:
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
            
        // Both groups play the row the same way a tap does.
        case 14:
        case 15:
            playTrack(position);
            break;
            
        // Pause (16) and stop (17) act only when the row is the current track of the list the
        // service is playing.
        case 16:
            if ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(position)))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            break;
            
        case 17:
            if ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(position)))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
            }
            break;
            
        // Resetting sets the row's cached progress to 0. For the current track of the active list
        // it also resets the service. The rows are rebound only when something was done.
        case 18:
            if ((audioService != null) && (playlist != null))
            {
                boolean refresh = false;
                if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
            
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    refresh = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    refresh = true;
                }
                if (refresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            
        // Deletes the row's cached file through the bound cache service, or through a DELETE
        // intent to AudioCacheService when none is bound.
        case 19:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);
                if (track != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(track.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("con.tube.video.download.play.AudioCache.action.DELETE",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
                        deleteIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Uses the same pending bookkeeping as the storage request. Its positive button opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the ringtone flow once canWriteSettings is true.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingPermissionType = requestCode;
        pendingPermissionRequest = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                    break;
                
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // Let the user grant the permission in the system settings
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:con.tube.video.download.play"));
                    startActivityForResult(intent, 50);
                    break;
                }
                
                default:
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        };

        // Show dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * After the settings screen returns, a grant continues with the storage-permission step for
     * the remembered type and position, and a refusal clears them. Every request code is also
     * passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionRequest != -1))
                {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionRequest);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Request codes 1 to 3 are the ringtone types chosen earlier, and a grant applies that type to
     * the remembered position. Example: code 2 granted with position 5 calls setAsRingtone(5,
     * TYPE_NOTIFICATION). The pending pair is cleared afterwards for every code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
            }
            break;
        
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }
    
    /**
     * Saves what onCreate restores: pending track, failed uri, dialog texts and flags, spinner and
     * refresh flags, and the status text. The scroll offset is captured only while the info dialog
     * is showing and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollViewWidget = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewWidget != null)
                {
                    trackInfoScrollY = scrollViewWidget.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View target)
    {
        if (target == null)
        {
            return;
        }
        
        int id = target.getId();
        // Play always hands this screen's playlist to the service and plays its current index, or
        // 0 without a playlist, so pressing play switches the service to this list.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                
                // Start playing the current track
                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                playIntent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
                startService(playIntent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Send the Intent to AudioService to pause the playback
                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this list, previous and next go through the service. Otherwise
            // only the local selection moves and the rows are rebound, without starting playback.
            if (isPlaybackActive())
            {
                // Load and play previous track
                startService(new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            else
            {
                // Select previous track, but don't play it
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                // Load and play next track
                startService(new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            else
            {
                // Select next track, but don't play it
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the effective order through getDefaultShuffleMode: SEQUENTIAL turns
            // into SHUFFLE, and any other order into SEQUENTIAL.
            if (getDefaultShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist or no mode. Each step toasts the new mode.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            
            default:
                break;
            }
        }
    }
}
