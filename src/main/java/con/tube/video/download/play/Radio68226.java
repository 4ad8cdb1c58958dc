/*
 * Runs a radio playlist screen: it gets a playlist, hands it to a bound AudioService and keeps the
 * play controls, time text and list rows in step with what that service reports. In onCreate the
 * list is either requested from Radio68226_PlaylistManager (load, or expand from resource arrays)
 * or built directly from those arrays; PlaylistManagerReceiver installs each list the manager
 * delivers and syncs it into the service. Buttons, row taps and context menu picks become intents
 * started on AudioService, AudioCacheService or SetRingtoneService, and AudioServiceReceiver
 * updates the UI only while the service holds this screen's list. The playlist, audioService and
 * the track-info fields are shared by the connection callbacks, receivers, dialogs and
 * CacheStatusTask. Binding and receiver registration happen in onStart and are undone in onStop,
 * so every callback can run only between those two.
 */
package con.tube.video.download.play;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio68226 extends AndromoActivity
implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it the
     * key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * File used by setRepeatMode and setPlaybackOrder through getSharedPreferences. savePosition
     * and refreshList use getPreferences instead, so the scroll index and player state live in a
     * different file from the order and repeat settings.
     */
    private static final String SHARED_PREFS_NAME = "con.tube.video.download.play.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Package-private. It keys the PlaybackOrder enum name that setPlaybackOrder writes.
     */
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Name given to every playlist this screen builds. Loaded, expanded and locally built lists
     * all carry it, which lets isSamePlaylist treat them as the same list.
     */
    private static final String PLAYLIST_NAME = "Radio68226/radio_playlist_357615_10265_68226";

    /**
     * One file name is sent with the LOAD, EXPAND and SAVE requests, so the list loaded on start
     * is the one written by the last expand or save.
     */
    private static final String PLAYLIST_SAVE_FILE = "Radio68226_playlist.json";

    /**
     * Bundle keys for onSaveInstanceState and onCreate. The key in STATE_GETTING_TRACK_INFO holds
     * pendingItem and is written only while a track-info lookup is under way, so its presence on
     * restore marks an unfinished lookup.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD6_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Request codes for the sound types. setAsSound and requestWriteSettings take these values and
     * reuse them as permission request codes, while saveAs and getTypeLabel take 1, 2 and 4, so
     * code 3 is translated to 4 before saving.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;

    private static boolean enabled = true;

    /**
     * Last toolbar colour from onToolbarSwatchReady, used as the background of the controls row.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the bundle, and compared with the no_track string when the service reports Stopped.
     */
    private String statusText;
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop so it cannot touch the list after the screen is hidden.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * reads it and replays the progress view once the item is available.
     */
    private boolean progressPending;
    /**
     * Whether the track arrays need expanding through the manager. Only expandable lists are saved
     * in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; when false the item is
     * removed and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Fields behind the track-info dialog (id 2). They are filled either by setStreamTrackInfo or
     * by the TrackInfoCallback, read in onPrepareDialog and saved across recreation so a shown
     * dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose information is being looked up. The context menu sets it before showing dialog 3,
     * and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup started in onPrepareDialog; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose statistics request ended in NO_ANSWER or NO_STATS.
     * onPrepareDialog skips the network lookup for that URI and shows empty statistics at once. It
     * is volatile, so a write from one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean retained;
    /**
     * Request to start track 0 once both the playlist and the service are present. refreshList and
     * onServiceConnected both check it, and whichever sees both first clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * A permission request that is waiting: the request code (1 to 3) and the row index. -1 in
     * either field means nothing is waiting; every end of the permission flow sets both back to
     * -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Index from PlayerLabels, looked up once in onCreate; its label is the fallback text when a
     * share has nothing else to say.
     */
    int playerLabel = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Starting tint; applyTheme replaces both values with colours from the toolbar theme or the
     * swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStop unbinds if either is set and clears both, so a bind that
     * has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Switches for the context menu entries. onCreateTrackMenu offers an entry only when its flag
     * is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareInActionBar = false;
    /**
     * Phase of the time-text blink; each tick shows or hides the text and flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread. Task callbacks post dialog changes through it
     * so those changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share line for a track as "title (artist, album, year)" with only the parts that
     * are present, then the URI for remote items, wrapped in the listening_to string. Example:
     * title "Song", artist "A", no album, year "1999" and remote URI "u" give "Song (A, 1999) u".
     * With no title the URI alone is used; with neither, an empty string goes into the format.
     */
    private String getListeningText(AudioItem item) {
        String obj = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            obj = item.title;
            // Parentheses are added only when at least one of artist, album or year is non-empty,
            // so a bare title stays bare.
            if (hasArtist || hasAlbum || hasYear) {
                obj = obj + " (";
                if (hasArtist) {
                    obj = obj + artist;
                    if (hasAlbum) {
                        obj = obj + ", " + album;
                    }
                    if (hasYear) {
                        obj = obj + ", " + year;
                    }
                } else if (hasAlbum) {
                    obj = obj + album;
                    if (hasYear) {
                        obj = obj + ", " + year;
                    }
                } else if (hasYear) {
                    obj = obj + year;
                }
                obj = obj + ")";
            }
            // Remote items get their URI after a space so the shared text points at the stream.
            if (item.isRemote()) {
                if (obj.length() > 0) {
                    obj = obj + " ";
                }
                obj = obj + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            obj = item.uri;
        }
        return this.getString(R.string.listening_to, obj);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbarColor of -1 means no swatch colour, so the controls row keeps its background; the
     * accent is still passed on and applyTheme treats -1 as "read from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection(){

        // Runs when the bind from onStart or playTrack connects. It takes the service from the
        // binder's reference, refreshes the controls, then works out whose playlist the service
        // should hold.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            Radio68226.this.updatePlaybackUi();
            // A paused service makes the time display blink, as a Paused broadcast does.
            if (audioService != null && Radio68226.this.isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
                blinkController.start();
            }
            // Three cases: the service already has an equal list, so the screen adopts the
            // service's instance and shows the index and state the service is changing; the
            // service has no list or an empty one, so this screen's list is handed over; or the
            // service plays another list, so it is left alone.
            if (Radio68226.this.playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (Radio68226.this.playlist.isSamePlaylist(service_playlist)) {
                        // Replacing the local reference means later index changes made by the
                        // service show up here without copying.
                        Radio68226.this.playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio68226.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Consumed only once a playlist exists. Track 0 starts when the service is stopped
                // or paused on another list. The flag is cleared after the first attempt so a
                // later reconnect does not restart track 0.
                if (pendingAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !Radio68226.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each screen points the shared cache service at its own data file, so cache records
            // from different screens are kept apart.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Radio68226_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache service also drops any pending connectionTask.
            connectionTask = null;
        }
    };

    /**
     * Toggles the time text every tick. It uses INVISIBLE rather than GONE so the text keeps
     * its space and the controls row does not shift while blinking.
     */
    private BlinkController blinkController = new BlinkController(new Runnable(){

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private ConnectionTask connectionTask;

    /**
     * Refreshes controls only while the service holds this screen's list. The time text comes from
     * getPosition, where -1 means no position and is shown as "0:00". While the service is
     * playing, progressUpdater is scheduled one second later to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                // The title is re-read from the service only when the view reference was dropped,
                // which playTrack and onStop do, so a normal refresh keeps the title the
                // broadcasts set.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Ticks once per second while the service is playing and stops rescheduling itself as soon as
     * it is not. It posts on the seek bar when one is known and on the time text otherwise, so it
     * keeps running on screens without a seek bar.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; that is shown as "0:00"
                    // rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio68226.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio68226.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio68226.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio68226.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the title view lazily, so it works after onStop has dropped the reference;
     * statusText is updated even when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the time text; with no view the text is dropped.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible, using VISIBLE and GONE. Pause shows only
     * when playing is true and the service holds this screen's list.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show_pause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show_pause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show_pause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a list equal by isSamePlaylist to this screen's list, whatever
     * the playback state. Every broadcast and control update tests this before touching the UI.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A missing telephony manager counts as a phone. The result gates the ringtone option and the
     * ringtone save.
     */
    private boolean isPhoneDevice() {
        // "phone" is the TELEPHONY_SERVICE name. Only PHONE_TYPE_NONE marks a device without phone
        // support.
        TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml, so only a new stream gets a
     * statistics request.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Before the menu exists there is
     * no item, so the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clears progressPending in every case, so a later onCreateOptionsMenu does not bring the
     * spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View)null);
        }
        this.progressPending = false;
    }

    /**
     * Asks the playlist manager to load the saved list, passing a maximum age in milliseconds:
     * onCreate passes 86400000 (24 hours) or 0, onRestart 86400000. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void startLoad(long maxAge) {
        Intent intent = new Intent("con.tube.video.download.play.Radio68226.PlaylistManager.action.LOAD", null, this, Radio68226_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Clears the task and pending item at once, so a second callback or a cancel finds nothing to
     * cancel. The dialog swap is posted to the handler so it runs on the main thread after the
     * current callback returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next lookup builds a fresh
                    // progress dialog.
                    Radio68226.this.removeDialog(3);
                    Radio68226.this.setStreamTrackInfo(item, stats);
                    Radio68226.this.trackInfoScrollY = 0;
                    Radio68226.this.showingTrackInfo = true;
                    Radio68226.this.showDialog(2);
                    Radio68226.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Stats are used unless they are null or the
     * StreamStats.empty() instance, checked by identity. With a song title the dialog title
     * becomes the item title, a blank line, then the song title: item "R" and song "S" give "R",
     * empty line, "S".
     */
    private void setStreamTrackInfo(AudioItem item, StreamStats stats) {
        if (stats != null && stats != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online or offline from status (non-zero means online), current and
            // unique listeners, peak, maximum and bitrate, joined with the platform line
            // separator.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(stats.status != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year, so these are blanked and onPrepareDialog hides
        // their sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Brings the given playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a service or a list. When the service has no list the new one is
        // handed over directly; when it has a list of another name, the early return leaves it
        // untouched.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureDefaults();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keeps the service's index when its item is the one the service is playing.
                    // Otherwise the current item is searched for in the new list, first as an
                    // object and then by URI. Example: service index 4 whose item is not the
                    // current one, current item found at 2 in the new list, so the new list's
                    // index becomes 2.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            i = playlist.indexOf(current);
                            if (i == -1) {
                                i = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new list's own index as it
                    // is.
                    if (playlist.isValidIndex(i)) {
                        playlist.setCurrentIndex(i);
                    }
                }
                // The new list takes the service's playback state, so rows and saved state show
                // what the service is doing.
                playlist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public void onClick(View view) {
        // Play always hands this screen's list to the service first, so pressing play takes the
        // service over from another screen. The track index is the list's current index, or 0
        // without a list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this list. Otherwise the
                // list's own cursor moves and the rows are redrawn, so the next play starts from
                // the new position.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL switches to SEQUENTIAL, so shuffle acts as a
                // two-state toggle.
                if (this.currentOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list or a null
                // mode the cycle starts from OFF.
                Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    /**
     * Takes the saveAs type codes 1, 2 and 4 and returns the matching sound name for messages; any
     * other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Takes a request code from 1 to 3. The code is stored with the index so the permission result
     * can finish the job. It is also passed as the permission request code, so the cases in
     * onRequestPermissionsResult line up with it.
     */
    private void setAsSound(int type, int index) {
        this.pendingType = type;
        this.pendingItemIndex = index;
        // Without the storage permission the index stays pending and the work finishes in
        // onRequestPermissionsResult. The rationale dialog is shown only when the platform asks
        // for it; otherwise the request is made at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showRationale(message, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Any outcome other than the positive button drops the pending request.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio68226.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio68226.this.pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                Radio68226.this.pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio68226.this.pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission already granted: the request code is turned into a saveAs type (1 to 1, 2
            // to 2, 3 to 4) and the pending pair is cleared.
            switch (type) {
                case 1: {
                    this.saveAs(index, 1);
                    break;
                }
                case 2: {
                    this.saveAs(index, 2);
                    break;
                }
                case 3: {
                    this.saveAs(index, 4);
                }
            }
            this.pendingType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: storage state is "mounted" (MEDIA_MOUNTED), a list exists, the index is
     * valid, the item is not a live stream, and a ringtone is not being set on a device without
     * phone support. Each failure shows its own toast. Only when all pass does SetRingtoneService
     * get the item, the list's folder and the type.
     */
    private void saveAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!this.isPhoneDevice() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list's cursor even when the adapter has no item at that index. The track is
     * checked through the adapter, so a play is sent only for a row the list shows and only with a
     * live service reference.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the view reference makes updatePlaybackUi re-read the title from the
            // service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested keeps onStart from binding a second time while this connection is
                // pending.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the list, then stores its name. commit writes
     * synchronously. Menu callers pass null and showToast ignores null, so only the repeat button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        this.showToast(toastMessage);
    }

    /**
     * The order is written to both the local list and the service's list, which may be the same
     * object; the enum name is then stored.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
        }
        Playlist service_playlist = null;
        if (this.audioService != null) {
            service_playlist = this.audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.playbackOrder = order;
        }
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        this.showToast(toastMessage);
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Hands the manager a fresh list built from the expander, with this screen's name, the current
     * order, repeat OFF and this class as owner, before starting EXPAND with the resource array
     * ids. The manager saves after expanding, and the refresh spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("con.tube.video.download.play.Radio68226.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68226_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = this.currentOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio68226_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68226_track_files);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68226_track_titles);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68226_track_descriptions);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68226_track_types);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Order comes from the local list first, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder currentOrder() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Creates the adapter on the first call, with this activity as click and menu listener; later
     * calls only swap the list so the adapter and its views are kept. The saved scroll index
     * (default 0) is restored each time.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68226));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Track 0 starts when the service is stopped, or paused on another list. A service
            // paused on this same list keeps its position. The flag is cleared after one check
            // either way.
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean is_same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean start = false;
                if (this.audioService.isStopped()) {
                    start = true;
                }
                if (this.audioService.isPaused() && !is_same) {
                    start = true;
                }
                if (start) {
                    this.playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0. With a
     * list present, the player state name and current track index are stored too.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before SAVE starts, so the manager saves
     * this exact list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("con.tube.video.download.play.Radio68226.PlaylistManager.action.SAVE", null, this, Radio68226_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        Radio68226_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showing;
        super.onCreate(savedInstanceState);
        // Controls are inflated from radio_controls into the stub; applyTheme and the lookups
        // below find their views only after this.
        this.setToolbarTitle(R.string.Radio68226_activity_title);
        // setInflatedId(View.NO_ID) lets the inflated controls keep the root id declared in
        // radio_controls. If inflation returns null, the stub is hidden with GONE.
        ViewStub controls = this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip relayout of itself when the rows change.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.playerLabel == -1) {
            this.playerLabel = PlayerLabels.getLabelIndex(this);
        }
        // A pending lookup or an open track-info dialog sets showing, which blocks the automatic
        // expand below. A restored status text is put back into the title at once.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD6_HTML);
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            showing = this.pendingItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        } else {
            showing = false;
        }
        this.pendingAutoPlay = false;
        // The list is set up only when the manager is not busy. Expandable lists are loaded with a
        // 24-hour maximum age, or 0 while track info is showing; other lists are built straight
        // from the resource arrays and shown without any manager call.
        if (!Radio68226_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean allow_auto_expand = true;
            if (this.showingTrackInfo || showing) {
                allow_auto_expand = false;
            }
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68226_track_types, R.array.Radio68226_track_files);
            long expiration = 0L;
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (allow_auto_expand) {
                    expiration = 86400000L;
                }
                this.startLoad(expiration);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio68226_track_files, R.array.Radio68226_track_titles, R.array.Radio68226_track_descriptions, R.array.Radio68226_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playbackOrder = this.currentOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy: a fresh start works out the flags here, a recreated
            // screen keeps its restored flags, and a running expand gets its spinner back.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68226_track_types, R.array.Radio68226_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio68226_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // STREAM_MUSIC makes the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyTheme read the accent from the toolbar theme until a swatch arrives.
        this.applyTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so on restore a null value means no lookup was in
        // flight.
        if (this.pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(STATE_LAST_BAD6_HTML, this.lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; when it is not
        // written, onCreate reads the default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_PENDING, this.progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reconsidered when the screen comes back. EXPANDED status
        // starts a new expand, SAVED starts a load with a 24-hour maximum age, and any other
        // status changes nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68226_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayMode(this);
        // bindRequested stops a second bind while one is still connecting, for example one started
        // by playTrack.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startServiceIntent = new Intent("con.tube.video.download.play.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
            this.bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so registrations stay paired with onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
            filter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Does nothing until the service has connected; onServiceConnected refreshes again then.
        this.updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means refreshList and the next start restore the last scroll
        // position.
        this.savePosition();
        this.retained = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, so two
        // writes to the same file do not overlap.
        if (this.playlistExpandable && !Radio68226_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped view references are looked up again on the next start; hideRefreshProgress also
        // clears progressPending.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Without shareInActionBar the share item is removed from the menu entirely.
        if (this.shareInActionBar) {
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
        // refreshItem is kept so showRefreshProgress and hideRefreshProgress can swap its action
        // view; a spinner requested before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // stopped is always true and is the value returned for handled items; consumed decides
        // whether the item is passed to the superclass. The two shuffle items do not set it, so
        // after changing the order they still go to the superclass.
        boolean stopped = true;
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // While the service is active the share text uses its now-playing text, skipping
                // the no_track placeholder, plus the URI of a remote current item. Otherwise the
                // list's current item is described. If both give nothing, the player label is
                // used.
                if (this.audioService != null && this.audioService.isActive()) {
                    String now_playing = this.audioService.getNowPlayingText();
                    if (now_playing != null && now_playing.length() > 0 && !now_playing.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, now_playing);
                    }
                    AudioItem item_info = this.audioService.getCurrentItem();
                    if (item_info != null && item_info.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += item_info.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, PlayerLabels.getLabel(this, this.playerLabel));
                }
                Intent share_intent = new Intent("android.intent.action.SEND");
                share_intent.setType("text/plain");
                share_intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(share_intent);
                consumed = stopped;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = stopped;
                break;
            }
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                consumed = stopped;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a list exists.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = stopped;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = stopped;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = stopped;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = stopped;
            }
        }
        if (!consumed) return super.onOptionsItemSelected(item);
        return stopped;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed;
        Intent intent;
        // onCreateTrackMenu uses the row index as item id and the action as group id, so getItemId
        // gives the row and getGroupId picks the action.
        int index = menuItem.getItemId();
        if (index != -1) {
            consumed = true;
            switch (menuItem.getGroupId()) {
                default: {
                    consumed = super.onContextItemSelected(menuItem);
                    break;
                }
                // Sound types first check their allow flag, then WRITE_SETTINGS through
                // requestWriteSettings, then storage permission through setAsSound; each step
                // keeps the index pending for the next.
                case 1: {
                    if (!this.ringtoneAllowed) break;
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettings(RC_SET_RINGTONE, index);
                        break;
                    }
                    this.setAsSound(RC_SET_RINGTONE, index);
                    break;
                }
                case 2: {
                    if (!this.notificationAllowed) break;
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettings(RC_SET_NOTIFICATION_SOUND, index);
                        break;
                    }
                    this.setAsSound(RC_SET_NOTIFICATION_SOUND, index);
                    break;
                }
                case 3: {
                    if (!this.alarmAllowed) break;
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettings(RC_SET_ALARM_SOUND, index);
                        break;
                    }
                    this.setAsSound(RC_SET_ALARM_SOUND, index);
                    break;
                }
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent with the URI.
                case 19: {
                    Intent intent2;
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(index);
                    if (item == null) break;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(item.uri);
                        break;
                    }
                    intent2 = new Intent("con.tube.video.download.play.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("con.tube.video.download.play.extra.FROM_URI", item.uri);
                    this.startService(intent2);
                    break;
                }
                case 15: {
                    this.playTrack(index);
                    break;
                }
                // Stop and pause act only when the row is the current track of the list the
                // service holds.
                case 17: {
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                case 14: {
                    this.playTrack(index);
                    break;
                }
                case 16: {
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                // Resets the saved progress of a track to 0. For the current track of the
                // service's list the service is reset too; for other rows only the cache progress
                // changes, which needs a bound cache service. Rows are redrawn only after a
                // change.
                case 18: {
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (current) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                    }
                    if (!changed) break;
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) break;
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Shares one row, using the same text builder as the options menu and the same
                // fallback label.
                case 4: {
                    if (!this.shareAllowed) break;
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            String text = this.getListeningText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, PlayerLabels.getLabel(this, this.playerLabel));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent == null) break;
                    this.startActivity(intent);
                    break;
                }
                // Download with AUTOPLAY true; group 12 is the same with false. Items that are not
                // cacheable or are live streams are skipped. The bound cache service is called
                // directly, otherwise an intent carries the same choice.
                case 11: {
                    intent = null;
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(index);
                    if (item == null || !item.isCacheable() || item.type.isLiveStream()) break;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.requestDownload(item.uri, false, true);
                        break;
                    }
                    intent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("con.tube.video.download.play.extra.FROM_URI", item.uri);
                    intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
                    this.startService(intent);
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (this.playlist == null || this.audioCacheService == null) break;
                    AudioItem item = this.playlist.getItem(index);
                    if (item == null) break;
                    this.audioCacheService.cancelDownload(item.uri);
                    break;
                }
                case 12: {
                    intent = null;
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(index);
                    if (item == null || !item.isCacheable() || item.type.isLiveStream()) break;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.requestDownload(item.uri, false, false);
                        break;
                    }
                    intent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("con.tube.video.download.play.extra.FROM_URI", item.uri);
                    intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                // Stores the row's item and shows dialog 3; onPrepareDialog starts the lookup.
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(index);
                    if (item == null) break;
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. Closing or cancelling clears
            // showingTrackInfo so a later recreation does not reopen the dialog.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(this.trackInfoView).a(new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Radio68226.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio68226.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel cleans up only when a lookup is running: it cancels it, drops the pending
                // item and removes the dialog so the next showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            Radio68226.this.pendingItem = null;
                            Radio68226.this.removeDialog(3);
                        }
                    }
                });
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections (artist, album, year, stream statistics text, description) is
        // shown only when its field is non-empty and set to GONE otherwise, so empty headings and
        // lines take no space. An empty title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restoring the scroll is posted so it runs after the text is laid
                            // out, when the offset can be reached.
                            scrollView.post(new Runnable(){

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for pendingItem. Live streams use MetadataTask
            // unless the URI failed last time; asset files are read from the app's assets; other
            // items go through MetadataFetchTask. Every path ends by showing dialog 2 with
            // whatever data is available.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.MetadataCallback ready = new MetadataTask.MetadataCallback(){

                            @Override
                            public void onStats(StreamStats stats) {
                                Radio68226.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String uri, int type) {
                                switch (type) {
                                    // Only NO_ANSWER and NO_STATS are remembered. Other failures
                                    // leave lastBadHtml unchanged.
                                    case MetadataTask.NO_ANSWER: 
                                    case MetadataTask.NO_STATS: {
                                        Radio68226.this.lastBadHtml = uri;
                                    }
                                }
                                // Any error still opens the dialog, with empty statistics.
                                Radio68226.this.showTrackInfo(item, StreamStats.empty());
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(ready);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Finishes a file lookup: the progress dialog is removed, the title and
                    // description come from the item, and artist, album and year come from info or
                    // are blank when info is null.
                    TrackInfoCallback ready = new TrackInfoCallback(){

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Radio68226.this.removeDialog(3);
                            Radio68226.this.pendingItem = null;
                            Radio68226.this.trackInfoTitle = item.title;
                            if (info != null) {
                                Radio68226.this.trackInfoArtist = info.artist;
                                Radio68226.this.trackInfoAlbum = info.album;
                                Radio68226.this.trackInfoYear = info.year;
                            } else {
                                Radio68226.this.trackInfoArtist = "";
                                Radio68226.this.trackInfoAlbum = "";
                                Radio68226.this.trackInfoYear = "";
                            }
                            Radio68226.this.trackInfoShoutcast = "";
                            Radio68226.this.trackInfoDescription = item.description;
                            Radio68226.this.trackInfoScrollY = 0;
                            Radio68226.this.showingTrackInfo = true;
                            Radio68226.this.trackInfoTask = null;
                            Radio68226.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(ready);
                        this.trackInfoTask = assetTask;
                        try {
                            // Asset paths are prefixed with the playlist's folder when it is set
                            // and non-empty: folder "f" and URI "a.mp3" give "f/a.mp3".
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(this.getAssets().openFd(filename));
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public void run() {
                                        Radio68226.this.removeDialog(3);
                                        Radio68226.this.pendingItem = null;
                                        Radio68226.this.trackInfoTask = null;
                                        Radio68226.this.trackInfoTitle = item.title;
                                        Radio68226.this.trackInfoArtist = "";
                                        Radio68226.this.trackInfoAlbum = "";
                                        Radio68226.this.trackInfoYear = "";
                                        Radio68226.this.trackInfoShoutcast = "";
                                        Radio68226.this.trackInfoDescription = item.description;
                                        Radio68226.this.trackInfoScrollY = 0;
                                        Radio68226.this.showingTrackInfo = true;
                                        Radio68226.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(ready);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                // No pending item: the progress dialog is removed and an error toast is shown.
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        Radio68226.this.removeDialog(3);
                        Toast.makeText(Radio68226.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink is stopped and the running lookup cancelled so no callback reaches the screen
        // after destruction; the service reference is dropped.
        this.blinkController.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setAsSound; 3 is saved as type 4, matching the translation there.
        // A denied or empty result saves nothing. The pending pair is cleared for every code,
        // including those passed to the superclass.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveAs(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveAs(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveAs(this.pendingItemIndex, 4);
                }
            }
        }
        this.pendingType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One listener receives both buttons and tells them apart by the button code; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showRationale(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(handler).b(handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * Keeps the type and index pending, then shows a rationale. Only the positive button opens the
     * system screen for this package's write-settings grant, with request code 50; any other
     * outcome clears the pending pair.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingType = type;
        this.pendingItemIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showRationale(message, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:con.tube.video.download.play"));
                        Radio68226.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio68226.this.pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        Radio68226.this.pendingType = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio68226.this.pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again on return rather than trusting resultCode. When granted,
        // setAsSound continues and may still ask for storage permission; when refused, the pending
        // pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingItemIndex != -1) {
                    this.setAsSound(this.pendingType, this.pendingItemIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int id) {
        // Negative ids are ignored, so a row without a position does not start playback.
        if (id >= 0) {
            this.playTrack(id);
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Group ids match the cases in onContextItemSelected, and each entry carries the row index
        // as its item id. Track info is offered only for an existing item, and the ringtone entry
        // also requires a device with phone support.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 reads the accent from the toolbar theme's text colour; a theme id of 0 keeps the previous
     * accent. The accent tints the play, pause and stop icons with SRC_IN and colours the title
     * and time text.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            this.tintColor = ThemeUtils.getMutedTextColor(ThemeUtils.getThemedContext(this, toolbar_theme), this.accentColor);
        }
        ImageView img = this.findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = this.findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = this.findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }
        if ((view = this.findViewById(R.id.time_current)) != null) {
            view.setTextColor(this.accentColor);
        }
        img = this.findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that brings cache records in line with the list and the service. It reads
     * everything through radio, which has to be set before execute. It returns whether any record
     * changed, so onPostExecute redraws only when needed.
     */
    final class CacheStatusTask
    extends AsyncTask {
        Radio68226 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean changed = false;
            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                boolean verify = CachePreferences.shouldVerifyFiles();
                boolean queue = CachePreferences.isAutoDownload();
                if (this.radio.audioService != null) {
                    // playing means the service holds this list; only then is the service's
                    // current item compared, otherwise AudioItem.empty() stands in for it.
                    boolean playing = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    AudioItem currentItem = playing ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    int i = 0;
                    while (i < count) {
                        boolean is_current;
                        // Cancellation is checked before each item, so a cancel stops the pass
                        // with the changes made so far.
                        if (this.isCancelled()) break;
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            is_current = item.isSameTrack(currentItem);
                            if (this.radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                                // A downloaded record is marked not downloaded unless verification
                                // is on and the cached file exists on disk.
                                if (cacheItem.downloaded && !(verify && this.radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.radio.audioCacheService.getFilePath(uri)).exists())) {
                                    this.radio.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items that can be cached and are
                                // not live streams get a download request.
                                if (queue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !is_current) {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && is_current) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a service only the downloaded check runs.
                    int count = this.radio.playlist.size();
                    int i = 0;
                    while (i < count) {
                        if (this.isCancelled()) break;
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.radio.audioCacheService.contains(uri) && this.radio.audioCacheService.getItem(uri).downloaded && !(verify && this.radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.radio.audioCacheService.getFilePath(uri)).exists())) {
                                this.radio.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        ++i;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean)arg;
            // Rows are redrawn only for a pass that was not cancelled and changed something.
            if (!this.isCancelled() && changed.booleanValue() && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            if (!"con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "con.tube.video.download.play.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // attach is worked out before the list is replaced, so it compares the service's list
            // with the previous one: the new list is attached when the service has no list or held
            // this screen's list. Repeat is forced to OFF and the order carried over from
            // currentOrder.
            if ("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attach = Radio68226.this.audioService != null && (Radio68226.this.audioService.getPlaylist() == null || Radio68226.this.audioService.getPlaylist().isSamePlaylist(Radio68226.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = Radio68226.this.currentOrder();
                Playlist loaded = Radio68226_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio68226.this.playlist = loaded;
                    Radio68226.this.playlist.repeatMode = repeatMode;
                    Radio68226.this.playlist.playbackOrder = order;
                    Radio68226.this.syncServicePlaylist(Radio68226.this.playlist);
                    Radio68226.this.refreshList();
                    // The loaded list is saved again right away.
                    Radio68226.this.savePlaylist();
                    if (attach) {
                        Radio68226.this.audioService.setPlaylist(Radio68226.this.playlist);
                        Radio68226.this.audioService.playerType = 3;
                    }
                    Radio68226.this.updatePlaybackUi();
                    // A service paused on this list makes the time blink, as the Paused broadcast
                    // does.
                    if (Radio68226.this.audioService != null && Radio68226.this.isCurrentPlaylistPlaying() && Radio68226.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio68226.this.blinkController != null) {
                        Radio68226.this.blinkController.start();
                    }
                }
            } else if ("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding.
                Radio68226.this.expandPlaylist();
            } else if ("con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as for a loaded list, without the extra save, because the expand
                // request already asked the manager to save. The spinner is hidden even when no
                // list came back.
                boolean attach = Radio68226.this.audioService != null && (Radio68226.this.audioService.getPlaylist() == null || Radio68226.this.audioService.getPlaylist().isSamePlaylist(Radio68226.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = Radio68226.this.currentOrder();
                Playlist expanded = Radio68226_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio68226.this.playlist = expanded;
                    Radio68226.this.playlist.repeatMode = repeatMode;
                    Radio68226.this.playlist.playbackOrder = order;
                    Radio68226.this.syncServicePlaylist(Radio68226.this.playlist);
                    Radio68226.this.refreshList();
                    if (attach) {
                        Radio68226.this.audioService.setPlaylist(Radio68226.this.playlist);
                        Radio68226.this.audioService.playerType = 3;
                    }
                }
                Radio68226.this.hideRefreshProgress();
            } else if (!"con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "con.tube.video.download.play.Radio68226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned into an enum with valueOf; only ERROR_EXPANDING hides
                // the spinner.
                String statusText = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio68226.this.hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's list, so another
            // screen's playback never changes these controls.
            if (!Radio68226.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
                intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows the play button and starts the blinking time; Playing refreshes
                    // the UI, stops the blink and makes the time visible again.
                    case Paused: {
                        Radio68226.this.updatePlayButtons(false);
                        if (Radio68226.this.blinkController != null) {
                            Radio68226.this.blinkController.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Radio68226.this.updatePlaybackUi();
                        Radio68226.this.updatePlayButtons(true);
                        if (Radio68226.this.blinkController != null && Radio68226.this.timeCurrentView != null) {
                            Radio68226.this.blinkController.stop();
                            Radio68226.this.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the seek bar and time to zero.
                    case Preparing: {
                        if (Radio68226.this.audioService != null) {
                            Radio68226.this.setTrackTitle(Radio68226.this.audioService.getNowPlayingText());
                        }
                        Radio68226.this.updatePlayButtons(true);
                        if (Radio68226.this.blinkController != null && Radio68226.this.timeCurrentView != null) {
                            Radio68226.this.blinkController.stop();
                            Radio68226.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio68226.this.seekBar != null) {
                            Radio68226.this.seekBar.setProgress(0);
                        }
                        Radio68226.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped finds the seek bar if needed, resets it and the time, shows play and
                    // clears the title unless it already shows the no_track text.
                    case Stopped: {
                        if (Radio68226.this.seekBar == null) {
                            Radio68226.this.seekBar = (SeekBar)Radio68226.this.findViewById(R.id.seekbar);
                        }
                        if (Radio68226.this.seekBar != null) {
                            Radio68226.this.seekBar.setProgress(0);
                        }
                        Radio68226.this.setTimeText("0:00");
                        Radio68226.this.updatePlayButtons(false);
                        if (Radio68226.this.blinkController != null && Radio68226.this.timeCurrentView != null) {
                            Radio68226.this.blinkController.stop();
                            Radio68226.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio68226.this.statusText != null && !Radio68226.this.statusText.equals(Radio68226.this.getString(R.string.no_track))) {
                            Radio68226.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row states match.
                RecyclerView.Adapter adapter = Radio68226.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio68226.this.seekBar != null) {
                    // A missing position extra is read as 0.
                    int pos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                    Radio68226.this.seekBar.setProgress(pos);
                    Radio68226.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                    Radio68226.this.setTimeText(TimeFormatter.format(pos));
                }
            } else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While the service is stopped and a real
                // title is still shown, an incoming text clears the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio68226.this.getString(R.string.no_track);
                } else if (Radio68226.this.audioService != null && Radio68226.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio68226.this.statusText != null && !Radio68226.this.statusText.equals(Radio68226.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Radio68226.this.setTrackTitle(nowPlaying);
            } else if (!"con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(action)
                    && "con.tube.video.download.play.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio68226.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
