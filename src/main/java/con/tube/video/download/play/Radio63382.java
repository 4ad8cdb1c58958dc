/*
 * Runs a radio-style playlist screen. It gets its track list in one of two ways: it builds the
 * list directly from resource arrays, or, when the list needs expanding, it gets it from a
 * playlist-manager service that loads, expands and saves it. It shows the list in a RecyclerView
 * and drives playback by binding to AudioService and sending it play, pause, stop, previous and
 * next intents. The service answers through broadcast receivers registered in onStart and
 * unregistered in onStop; these update the title, elapsed time, seek bar and play/pause buttons
 * and blink the elapsed time while paused, but only when the service holds this screen's playlist.
 * A per-track context menu routes by group id to track info, sharing, ringtone, notification or
 * alarm sound setting behind permission steps, and cache download or delete actions. Shuffle and
 * repeat choices persist in shared preferences, and dialog, title and refresh-indicator state
 * survive recreation through the saved-instance bundle.
 */
package con.tube.video.download.play;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Implements the click listener for the transport buttons and the adapter's two callbacks. Row
 * taps arrive in onItemClick and per-row context menus are built in onCreateTrackMenu. The menu's
 * choices come back through onContextItemSelected with the row position as the item id.
 */
public class Radio63382 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Named preferences file holding the shuffle and repeat modes. It is opened by name with
     * getSharedPreferences, unlike the per-activity getPreferences store that savePlaylistState
     * writes the list index, player state and current track into.
     */
    private static final String AUDIO_ACTIVITY_PREFERENCES = "con.tube.video.download.play.AudioActivity";

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the per-activity preferences written
     * by savePlaylistState. PLAYLIST_MODE and REPEAT_MODE are keys in the named file above,
     * written by setPlaylistMode and setRepeatMode.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. The GETTING_TRACK_INFO
     * entry is present only while a track-info fetch is pending, and finding it on restore makes
     * onCreate load the playlist with a max age of zero.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the refresh indicator: whether progress should appear once the refresh menu
     * item exists, whether that item is kept in the menu at all, and whether the playlist is built
     * through the playlist manager.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * File name sent with every load, save and expand request to the playlist manager, so all
     * three act on the same stored list.
     */
    private static final String RADIO_PLAYLIST_FILENAME = "Radio63382_playlist.json";
    /**
     * Name given to every playlist this activity builds, both in onCreate for the direct path and
     * in expandPlaylist for the manager path.
     */
    private static final String RADIO_PLAYLIST_KEY = "Radio63382/radio_playlist_357615_10265_63382";

    /**
     * Managed dialog ids. DIALOG_SHOW_TRACK_INFO displays the collected fields.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose prepare step starts the background
     * fetch.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the ringtone request that was pending.
     */
    private static final int REQUEST_MODIFY_AUDIO_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private int swatchColor;
    /**
     * Set when audioConnection connects and cleared in onDestroy. Almost every method checks it
     * for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null unless cacheConnection has connected. The cache menu actions fall back to starting
     * AudioCacheService with an explicit intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a background pass never outlives the visible activity.
     */
    private CacheRefreshTask cacheStatusTask;
    /**
     * Inflated once in onCreateDialog, filled on each onPrepareDialog, and read in
     * onSaveInstanceState to capture the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the info dialog. It is kept in fields rather than only in views so
     * onSaveInstanceState can store it and the dialog can be refilled after recreation without
     * fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until a
     * callback, a cancel or onDestroy clears it, and it is saved in the bundle so the fetch can
     * restart after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running background fetch. The progress dialog's cancel listener cancels it; a null value
     * there means the fetch already finished.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last stream whose stats request failed in a way that marks it bad.
     * isDifferentFrom compares against it. Declaring it volatile makes a write from any thread
     * visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager. Then onCreate loads through it,
     * onStop saves through it and onRestart reloads or re-expands through it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation with no saved bundle. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a service may start track 0, and then
     * clears the flag so rotation never restarts playback.
     */
    private boolean initialLoad;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Exists only while the options menu keeps the refresh item; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred-progress flag. showRefreshProgress sets it when the menu item does not exist yet,
     * and onCreateOptionsMenu applies the progress view once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's list. It may be replaced by the service's own instance when the service
     * already holds the same list, so both then share the current index and state.
     */
    private Playlist playlist;
    private ConnectionTask trackInfoState;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate fills it once from PlayerLabels. It feeds the share text
     * fallback.
     */
    int playerLabel = -1;
    /**
     * Carry the menu group (1 ringtone, 2 notification, 3 alarm) and the row position across the
     * permission dialog, the system prompt and the settings screen. -1 in both means nothing is
     * pending, and every outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionValue = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown
     * toast instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Starting colours, used only if the toolbar theme cannot be resolved; applyToolbarColor
     * overwrites both.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;

    /**
     * serviceBound is true after the connection callback. serviceBinding is true from bindService
     * until onStop. Either flag makes onStop unbind, and together they stop onStart from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches read both when the row menu is built and again when a choice is handled.
     * Ringtone, notification and alarm are off and share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * While false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuShown = false;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so work posted from the metadata callbacks
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // The bind can complete after the playlist is ready or before it, so this callback
        // reconciles the two lists and may auto-start playback.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a ServiceBinder handed out by a service in this
            // process, which is what lets the activity call the service directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons right away, so the screen matches playback that
            // was already running before the bind.
            updateNowPlaying();
            // A paused service on this playlist resumes the blinking time display that marks
            // pause.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // Three outcomes. If the service holds the same non-empty list, its instance is
                // adopted. If it holds a different non-empty list, nothing changes. If its list is
                // empty or null, this activity's list is handed over.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // The same value 3 is written to playerType wherever this activity hands
                        // the service a playlist, and is sent as the PLAYER_TYPE extra in onStart
                        // and onClick.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-start only on a fresh launch. For example, if the service is paused on
                // another non-empty list, isPlayingCurrentPlaylist is false and track 0 starts; if
                // it is paused on this list, nothing starts.
                if (initialLoad) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's cache file before any cache lookup runs.
            audioCacheService.switchCache("Radio63382_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoState = null;
        }
    };

    // Toggles the visibility of the current time while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick applies the current flag and then inverts it, so consecutive ticks alternate
        // between visible and invisible. stopBlinking forces the view visible afterwards.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends by itself on pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position: the text falls back to "0:00" while
                    // the raw -1 still goes to the seek bar.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // seekBar is null after onStop and until resetSeekBar finds it again, so here
                    // only the time text is updated and the repost goes through the time view.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, then any of artist, album and
     * year in brackets, joined by ", ". For example, title "Song", no artist, album "Live" and
     * year "1999" give "Song (Live, 1999)". With no title the uri stands alone; with a title and
     * a remote uri the uri follows after a space. The result is always wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Stays empty for a null item, so the result is then the listening_to string formatted
        // with an empty argument.
        String nowPlaying = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // A null part and an empty part are treated alike, so neither adds a separator.
                boolean hasArtist = artist != null ? artist.length() > 0 : false;
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasYear = year != null ? year.length() > 0 : false;

                if (hasArtist
                        || hasAlbum
                        || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                nowPlaying = track;
                // For a remote item the uri is appended even after the bracketed details, for
                // example "Song (Live) " followed by the uri.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void requestRingtonePermission(final int realRequestCode, final int position) {
        // Stored before any branch so the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult can recover which action and row started the request.
        pendingRequestCode = realRequestCode;
        pendingPermissionValue = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionValue = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals realRequestCode here, so
                                        // onRequestPermissionsResult sees 1, 2 or 3 and can pick
                                        // the ringtone type.
                                        ActivityCompat.requestPermissions(Radio63382.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                // No explanation needed: ask the system directly; the answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        realRequestCode);
            }
        } else {
            // Permission has already been granted
            switch (realRequestCode) {
                case 1:
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after acting so a later write-settings result cannot replay the same
            // request.
            pendingRequestCode = -1;
            pendingPermissionValue = -1;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to read the stored list. maxAge goes in the MAX_AGE_MILLISECS
        // extra; onCreate and onRestart pass 24L * 60L * 60L * 1000L, which is 86,400,000. The
        // answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent intent = new Intent("con.tube.video.download.play.Radio63382.PlaylistManager.action.LOAD", null,
                Radio63382.this, Radio63382_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", RADIO_PLAYLIST_FILENAME);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem track, final StreamStats stats) {
        // Cleared first, so a cancel of the progress dialog arriving after this point finds no
        // task and does nothing.
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            // The metadata callbacks may not run on the UI thread, so dialog and field updates are
            // posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // Stats are compared by reference with StreamStats.empty(), so only a result
                    // from a real fetch builds the stats text.
                    if (stats != null && stats != StreamStats.empty()) {
                        // The live song title is added below the track title with a blank line
                        // between. For example, track "Station" and song "Tune" give "Station",
                        // two line separators, then "Tune".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + stats.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status selects the online label. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        trackInfoShoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream tracks have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog reads the fields set above, so they must all be assigned
                    // before this call.
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isDifferentFrom(track.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.PlaybackOrder mode, String toastMessage) {
        Playlist currentPlaylist;

        // The activity's list and the service's list may be separate objects, so both get the
        // order; when they are the same object it is set twice harmlessly.
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = mode;
        }
        SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name and read back with valueOf in
                // getPlaylistMode, so renaming a constant would make an old stored value throw
                // IllegalArgumentException there.
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service receives the mode through its setter while the activity's list is updated
        // directly; the chosen mode is also stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is registered through both builder calls and switches on the
        // button id, while the cancel listener covers dismissal by back press, so every exit path
        // of the dialog is handled.
        new android.support.v7.app.AlertDialog.Builder(Radio63382.this)
                .setMessage(message)
                .a(clickListener)
                .b(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this screen's playlist; in every other case
        // play shows. Exactly one of the two buttons is visible after the call.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // Views are looked up lazily because onStop clears some cached references and the controls
        // come from a ViewStub.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isDifferentFrom(String uri) {
        // False for a null uri. For example, with lastBadHtml "u1", the uri "u1" gives false, so
        // onPrepareDialog shows the info at once with empty stats instead of fetching again.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The lint suppression covers the write-settings action, which only exists from API 23; the
     * method is reached only when canWriteSettings is false, and that happens only on API 23 and
     * above.
     */
    @SuppressLint("InlinedApi")
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionValue = position;
        // Explains why access is needed before leaving the app. A positive choice opens the system
        // screen; any other choice or a cancel drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPermissionValue = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page for this app. Its result
                            // returns to onActivityResult under REQUEST_MODIFY_AUDIO_SETTINGS.
                            intent.setData(Uri.parse("package:con.tube.video.download.play"));
                            startActivityForResult(intent, REQUEST_MODIFY_AUDIO_SETTINGS);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPermissionValue = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionValue = -1;
                }
            });
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list, the new one
        // is handed over directly with no index carry-over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureDefaults();
                // If the service's list already matches the activity's list, the index search is
                // skipped. Otherwise, a service playing an unrelated list is left untouched by the
                // early return.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the item it is
                    // actually playing. Otherwise the new list is searched by item and then by
                    // uri. For example, the service plays U at index 4 and the new list holds U at
                    // 6, so index 6 is chosen.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies playing, paused or stopped onto the new list so row states draw correctly
                // after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing, which lets callers pass null to change a mode
        // silently.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio63382.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int newColor) {
        // -1 means no swatch colour was given, so the text colour comes from the toolbar theme. If
        // the theme attribute is missing, the previous textColor stays.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(Radio63382.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio63382.this, toolbarTheme));
            }
        } else {
            textColor = newColor;
        }

        toolbarColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(Radio63382.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The muted variant is derived from the text colour under the toolbar theme; without
            // the theme, toolbarColor equals textColor.
            toolbarColor = ThemeUtils.getMutedTextColor(ThemeUtils.getThemedContext(Radio63382.this, toolbarTheme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the colour through the icon's alpha, so the icon shape stays and only
            // its colour changes.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid row, not a
        // live stream, and not a ringtone on a device without telephony. The first failed check
        // shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // A live stream has no file that could become a sound, so every type is
                    // refused for it.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio63382.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhone()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // isPhone is false only when a telephony manager exists and reports no
                        // phone, so on such a device notification and alarm sounds still proceed.
                        Toast.makeText(Radio63382.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The work runs in SetRingtoneService with the item, its folder and the
                        // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(Radio63382.this, SetRingtoneService.class);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio63382.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio63382.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio63382.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTimeCurrentText(String text) {
        // Looked up lazily so callers can run before or after the controls stub is inflated.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int position) {
        PlaylistAdapter adapter;
        AudioItem item = null;
        // The current index is set first so the list handed to the service carries the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // playlistView is assigned in onCreate and assumed present here.
        adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        // Needs both a row at that position in the adapter and a live service; otherwise the call
        // only moves the playlist's current index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent goes through startService with the row in TRACK_INDEX, so playback
            // continues after this activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio63382.this, audioService.getClass());
            intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updateNowPlaying set the title again, since it only
            // sets the title when this reference is null.
            trackTitleView = null;
            // A service reference without an active binding, as after an unexpected disconnect,
            // triggers a fresh bind; the connection callback then refreshes the display.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String text) {
        // Kept in statusText so onSaveInstanceState can store it and the receivers can compare it
        // against the no_track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String statusText;

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        // Only the three RingtoneManager constants are valid; callers pass these only when
        // building error toasts in setAsRingtone.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private void expandPlaylist() {
        // Expansion is a two-part handoff. A playlist carrying the name, order, repeat OFF and
        // owner class, with no tracks added here, goes to the manager through its static setter.
        // The intent then supplies the four resource arrays, the file name and a
        // save-after-expanding flag. The manager replies with PLAYLIST_EXPANDED or ERROR, and the
        // spinner shown here is hidden by either reply.
        Intent intent = new Intent(
            "con.tube.video.download.play.Radio63382.PlaylistManager.action.EXPAND", null,
            Radio63382.this.getApplicationContext(), Radio63382_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio63382.this);
        builder.name = RADIO_PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Radio63382.this.getClass().getName();
        Radio63382_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio63382_track_files);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio63382_track_titles);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio63382_track_descriptions);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio63382_track_types);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", RADIO_PLAYLIST_FILENAME);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the list, keeping the adapter and its scroll state.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(
                    Radio63382.this,
                    Radio63382.this,
                    Radio63382.this,
                    playlist,
                    R.layout.audio_list_row_radio63382));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll to the first fully visible row saved by savePlaylistState; 0
            // when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same auto-start rule as in onServiceConnected, for the case where the playlist
            // arrives after the bind. The comparison is made inline because
            // isPlayingCurrentPlaylist needs the same three objects.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // Precedence: saved preference, then the activity's list, then the service, then
        // SEQUENTIAL. For example, with nothing saved, no list and no bound service, the result is
        // SEQUENTIAL.
        Playlist.PlaybackOrder playlistMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            String savedMode = preferences.getString(PLAYLIST_MODE, null);
            if (savedMode != null) {
                playlistMode = Playlist.PlaybackOrder.valueOf(savedMode);
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playbackOrder;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaybackOrder();
            } else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and 0 is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    // Player state and current index are saved only when a playlist exists; the
                    // list index is saved regardless.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The guard used by most display updates, so playback of some other playlist never changes
        // this screen's title, time or buttons.
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no special grant is needed, so the write-settings step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio63382.this);
        } else {
            return true;
        }
    }

    private boolean isPhone() {
        // A missing telephony manager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as without telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // The menu item may not exist yet, for example when onCreate starts an expansion. The flag
        // records the request so onCreateOptionsMenu can apply it once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopBlinking() {
        // Forces the time view visible so stopping mid-blink never leaves it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress() {
        // The flag is cleared even without a menu item, so a later menu creation does not show a
        // stale spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    private void updateNowPlaying() {
        // Acts only for this screen's playlist. When the service is inactive, only the time resets
        // to "0:00".
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is set only when no title view is cached, that is after onStop or
                // playTrack cleared it, so a title already on screen is left as is.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    setTimeCurrentText("0:00");
                }
                // Starts the once-a-second position loop only while playing; positionUpdater stops
                // reposting by itself afterwards.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeCurrentText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    private void savePlaylist() {
        // Hands the activity's list to the manager through the static setter before sending the
        // SAVE intent, which carries only the file name.
        Intent intent = new Intent("con.tube.video.download.play.Radio63382.PlaylistManager.action.SAVE", null,
                Radio63382.this, Radio63382_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", RADIO_PLAYLIST_FILENAME);
        Radio63382_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row whose adapter position is no longer known, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array handed to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(Radio63382.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen: if the grant now holds and a request is
        // pending, continue to the storage-permission step; otherwise drop it. Every result still
        // reaches the base class.
        if (requestCode == REQUEST_MODIFY_AUDIO_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionValue != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service first, so pressing play takes over from
            // any other list the service held.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio63382.this, audioService.getClass());
                    intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio63382.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio63382.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list. Otherwise only the
                // local cursor moves and the rows redraw so the highlighted row follows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio63382.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio63382.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Radio63382.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio63382.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffle on, so a tap from SHUFFLE goes
                // to SEQUENTIAL and a tap from SEQUENTIAL goes to SHUFFLE.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, read from the activity's
                // list; a missing list or mode counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id carries the row position set in onCreateTrackMenu; -1 is passed on to the
        // base class unhandled.
        final int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Two steps: first the system write-settings grant, then the storage
                        // permission in requestRingtonePermission. Each step can resume the next
                        // through the pending fields.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        String nowPlaying;
                        String listeningTo;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlaying = getNowPlayingText(audioItem);

                                // The fallback applies only when the formatted text is empty; it
                                // then names the player label instead of the track.
                                listeningTo = nowPlaying.length() != 0 ? nowPlaying
                                            : getString(
                                                R.string.listening_to,
                                                PlayerLabels.getLabel(Radio63382.this, playerLabel));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(Radio63382.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio63382.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Must be set before showDialog, because the progress dialog's prepare
                            // step reads pendingTrack to start the fetch.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // Save for Offline Playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items can be downloaded; a live stream has no
                        // finite file.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the fallback
                                // intent: true under group 11, false under group 12.
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
                                        Radio63382.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12: // Save for Offline Playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
                                        Radio63382.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // Play
                    playTrack(position);
                    break;

                case 15: // Play
                    playTrack(position);
                    break;

                case 16: // Pause
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist, so an action on another row never stops the playing one.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio63382.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio63382.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean reset;
                        // For the playing row, the service resets and the cache position is
                        // cleared. For any other row only the cache position is cleared, which
                        // needs the cache service. The rows redraw only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete From Phone
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes through the bound cache service when available; otherwise
                            // sends the DELETE action to AudioCacheService with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "con.tube.video.download.play.AudioCache.action.DELETE", null,
                                        Radio63382.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        // Unhandled groups and a -1 position fall through to the base class.
        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio63382_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the radio controls layout before any control lookups, since
            // the play, pause and stop views only exist after inflation.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            viewStub.setInflatedId(-1);
            View inflatedStub = viewStub.inflate();
            if (inflatedStub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is assumed present; later methods use it without null checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (playerLabel == -1) {
            playerLabel = PlayerLabels.getLabelIndex(Radio63382.this);
        }

        boolean getTrackInfo = false;

        // Restores the dialog and title state. A saved pending track means the progress dialog
        // will be shown again and its prepare step restarts the fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Puts the last title back before the service reconnects and updates it.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh creation may auto-start track 0; recreation after rotation leaves playback
        // as it was.
        initialLoad = savedInstanceState == null;

        // If the manager is already loading or expanding, for example after a rotation mid-load,
        // no new request is sent; its broadcast will still reach the receiver registered in
        // onStart.
        if (!Radio63382_PlaylistManager.isLoadingOrExpanding(Radio63382.this)) {
            playlistExpandable = Playlist.isExpandable(Radio63382.this,
                    R.array.Radio63382_track_types,
                    R.array.Radio63382_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Max age 0 when the info dialog was showing or pending; otherwise 86,400,000, one
                // day in milliseconds.
                loadPlaylist(showingTrackInfo || getTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the saved order and repeat OFF, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio63382.this);
                builder.name = RADIO_PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(Radio63382.this,
                        R.array.Radio63382_track_files,
                        R.array.Radio63382_track_titles,
                        R.array.Radio63382_track_descriptions,
                        R.array.Radio63382_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = Radio63382.this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh creation while the manager is busy, expandability is computed here; on
            // recreation the values from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio63382.this,
                        R.array.Radio63382_track_types,
                        R.array.Radio63382_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio63382_PlaylistManager.isExpanding(Radio63382.this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Radio63382.this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the theme text colour until onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            // Managed dialogs are created once per id and reused until removeDialog. The content
            // view is kept in trackInfoView so onPrepareDialog can refill it on every show.
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Radio63382.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio63382.this)
                    .a()
                    .setView(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so the dialog is not
                            // restored after a later recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(Radio63382.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds it afresh and its prepare step starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action stays in the toolbar only while shareMenuShown is set; otherwise it is
        // removed from the menu.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; any deferred progress request is
        // applied now that the item exists.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding and receiver cleanup happen in onStop; here only the blinker, the pending
        // fetch and the service reference are released.
        blinker.stop();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                String trackTitle;
                String listeningTo;

                // An active service provides the text, unless it reports the no_track string, plus
                // the uri for a remote item. Without one, the list's current item is used through
                // getNowPlayingText; failing both, the player label is shared.
                if (audioService != null && audioService.isActive()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(
                                R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                listeningTo = nowPlaying.length() != 0 ? nowPlaying
                        : getString(
                                R.string.listening_to,
                                PlayerLabels.getLabel(Radio63382.this, playerLabel));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio63382.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle entries change the mode silently and report unhandled, so the base class
                // also sees the item.
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio63382.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and player state every time the screen leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, unlike onCreateDialog, so content is refreshed each time.
        super.onPrepareDialog(id, dialog);

        TextView tv;
        View v;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Each optional field shows its heading, divider and text only when non-empty;
                // otherwise all three are gone. A missing title shows the track_has_no_title
                // string.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text. trackInfoScrollY is 0 for a fresh fetch and the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch in one of four ways: a live stream not marked bad runs
                // MetadataTask; a live stream marked bad shows empty stats at once; an asset runs
                // AssetInfoTask on its file descriptor; any other track runs MetadataFetchTask on
                // its uri.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isDifferentFrom(track.uri)) {
                            pendingTrack = track;
                            MetadataTask statsTask = new MetadataTask(new MetadataTask.MetadataCallback() {
                                @Override
                                public void onStats(StreamStats stats) {
                                    showTrackInfo(track, stats);
                                }

                                @Override
                                public void onError(String uri, int reason) {
                                    switch (reason) {
                                        // Only NO_ANSWER and NO_STATS mark the uri as bad; other
                                        // failures leave it eligible for a retry.
                                        case MetadataTask.NO_STATS:
                                        case MetadataTask.NO_ANSWER:
                                            lastBadHtml = uri;
                                            break;

                                        default:
                                            break;
                                    }
                                    // Every error still opens the info dialog, with empty stats.
                                    showTrackInfo(track, StreamStats.empty());
                                }
                            });
                            metadataTask = statsTask;
                            statsTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, StreamStats.empty());
                        }
                    } else {
                        pendingTrack = track;

                        // Shared by both non-live tasks. A null info blanks artist, album and
                        // year, and non-live tracks never show stream stats.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                pendingTrack = null;

                                trackInfoTitle = track.title;
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                metadataTask = null;

                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };

                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String uri = track.uri;
                                String folder = playlist.folder;
                                // The folder is prefixed when non-empty. For example, folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3". The playlist is
                                // assumed non-null here.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog is still shown with
                                // the title and description only. This is posted, so the progress
                                // dialog is removed after the current prepare step returns.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            pendingTrack = null;
                                            metadataTask = null;

                                            trackInfoTitle = track.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{track.uri});
                        }
                    }
                } else if (handler != null) {
                    // No pending track, for example a progress dialog restored without one: the
                    // progress dialog is removed and a toast explains the failure.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            Toast.makeText(Radio63382.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingPermissionValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react on return. EXPANDED status expands again, SAVED reloads with
        // a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio63382_PlaylistManager.readStatus(Radio63382.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so its presence alone tells onCreate to restart
        // the fetch.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(Radio63382.this);

        // Binds once per start; the intent carries the START action and the same player type the
        // activity writes elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("con.tube.video.download.play.audio.action.START", null,
                    Radio63382.this, AudioService.class);
            intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and resets
        // it to null, so start and stop always pair up.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the display up to date at once if the service was already bound.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes of the
        // same file are not started together.
        if (playlistExpandable && !Radio63382_PlaylistManager.isSavingOrExpanding(Radio63382.this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds whether the bind completed or is still pending, then clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping cached views makes the next onStart look them up again, and makes
        // updateNowPlaying set the title afresh.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch background; the foreground colour is still applied, and there -1
        // selects the theme colour.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "con.tube.video.download.play.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist restoredPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder playlistMode;
            boolean serviceHasPlaylist;

            // Loaded: take the manager's list, force repeat OFF and the saved order, sync it with
            // the service, show it and save it again. Then hand it to the service if the service
            // had no list or had the previous one, and resume the display and blinking.
            if ("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // activity's previous list. For example, a service with no list gives true and
                // receives the loaded list.
                serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = Playlist.RepeatMode.OFF;

                playlistMode = getPlaylistMode();

                restoredPlaylist = Radio63382_PlaylistManager.getPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored, or it is too old: build the list from resources through the
                // manager instead.
                expandPlaylist();
            } else if ("con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: same handoff as a load, without saving again, since the expand request
                // already asked the manager to save, and without blinking. The spinner is hidden
                // even when no list came back.
                serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = Playlist.RepeatMode.OFF;

                playlistMode = getPlaylistMode();

                restoredPlaylist = Radio63382_PlaylistManager.getPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "con.tube.video.download.play.Radio63382.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling, because only expansion shows the
                // spinner. PlaylistStatus.valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; valueOf throws on null or an
                    // unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows pause early, stops any blinking and zeroes the position,
                        // so the display is ready before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked, except when it already shows the
                            // no_track string.
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Row appearance depends on playback state, so the rows redraw after every
                    // state change.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra(
                                "con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }

                } else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, real text is replaced
                    // by blank unless the title already reads no_track. For example, a late title
                    // arriving after stop leaves the title empty.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);

                } else if (!"con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(action)
                        && "con.tube.video.download.play.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it with no check.
         */
        Radio63382 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry changes, so the list redraws only when something
            // changed.
            boolean redraw = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean deleteUnused = CachePreferences.shouldVerifyFiles();
                final boolean queueEnabled = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    final boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in; isCurrentTrack
                    // is then never acted on, because each use also needs
                    // isPlayingCurrentPlaylist.
                    final AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    // Checks isCancelled on every row, so the cancel in onStop ends the pass
                    // between rows.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean fileExists = deleteUnused
                                                            && activity.audioCacheService != null
                                                            && uri != null
                                                            && uri.length() > 0
                                                            && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        redraw = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued cacheable, non-live item is
                                // requested again. Otherwise an entry still marked playing or
                                // streaming that is not the service's current track of this list
                                // is set to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!isPlayingCurrentPlaylist
                                                || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    redraw = true;
                                }
                            }
                            // The current track's cache status is set from the service's actual
                            // state: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        redraw = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        redraw = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    redraw = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs, since no current
                    // track is known.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded) {
                                final boolean fileExists = deleteUnused
                                                        && activity.audioCacheService != null
                                                        && uri != null
                                                        && uri.length() > 0
                                                        && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    redraw = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(redraw);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw; the list view may also be
            // gone.
            if (!isCancelled() && b && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
