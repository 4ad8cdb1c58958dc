/*
 * Runs a radio-style player screen: it builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView and drives playback by sending start intents to a bound AudioService.
 * The service connection, three broadcast receivers registered in onStart and removed in onStop,
 * and the playlist manager's LOAD, EXPAND and SAVE round trips all meet in the shared playlist and
 * audioService fields. updateAdapter and updateNowPlaying then redraw the list and the now-playing
 * controls. A pendingPlaylistSync flag, set on a fresh launch, starts the first track once both a
 * playlist and a service exist. Track context menus cover setting sounds through a two-step
 * permission chain, sharing, cache commands and a track info dialog filled by background tasks.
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
 * The activity passes itself to PlaylistAdapter as the item click and track menu listener, so row
 * taps arrive in onItemClick and row context menus in onCreateTrackMenu; the chosen entry comes
 * back through onContextItemSelected with the list position as its item id.
 */
public class Radio68592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so it is shared by all instances; isParentReachable asks it whether the parent
     * screen is reachable for the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate() resolves it through PlayerLabels; it selects the station label used in
     * share texts.
     */
    int stationIndex = -1;
    private static boolean firstRunPending = true;
    /**
     * Holds the pending sound-setting request as 1 for ringtone, 2 for notification or 3 for
     * alarm, the same values used as permission request codes; -1 means no request. It travels
     * with pendingTrackIndex through the write-settings screen and the storage permission prompt,
     * and each path that ends a request resets both to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * List position the pending sound applies to; onRequestPermissionsResult and onActivityResult
     * read it once permission arrives.
     */
    private int pendingTrackIndex = -1;
    /**
     * The playlist shown in the list. onServiceConnected replaces it with the service's instance
     * when the service holds the same playlist, and the playlist manager receiver replaces it
     * after PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while needRefreshAction holds. While it is null, a request to start the refresh
     * animation is parked in startProgressWhenReady until onCreateOptionsMenu finds the item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes through the playlist manager, which makes onCreateOptionsMenu
     * keep the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private PlayerMode playerPreference = PlayerMode.STREAM;
    /**
     * A single Toast, created lazily; showToast replaces its text on each call.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors before use. secondaryColor starts as a copy of primaryColor
     * and becomes a muted variant when the toolbar theme resolves.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when onStart or playTrackAt issues a bind and cleared only in onStop, so no second bind
     * is issued while one is outstanding.
     */
    private boolean serviceBinding = false;
    private boolean retainingInstance;
    private String statusText;

    /**
     * Switches for the per-track menu. onCreateTrackMenu adds a sound entry only when its flag is
     * set, and onContextItemSelected checks the flag again before acting. Sharing is on by
     * default.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionShown = false;
    /**
     * Blink phase: false means the next tick hides the time view, true means it shows it.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkHelper;
    /**
     * Tied to the looper of the thread that constructs the activity; used to post dialog changes
     * from the fetch callbacks.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private Runnable progressUpdater;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ConnectionTask cacheHandle;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand, rather than one built in place. It selects the load path in onCreate and gates the
     * reload in onRestart and the save in onStop. Saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Set by onCreate only when there is no saved state, so a recreated screen does not restart
     * playback; onServiceConnected and updateAdapter consume it.
     */
    private boolean pendingPlaylistSync;

    /**
     * Creates the service connections and the two Runnables before onCreate runs, so they exist by
     * the time onStart binds. Each one reaches the activity through Radio68592.this.
     */
    public Radio68592()
    {
        super();
        this.audioServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // The binder hands over the service through serviceRef; the null checks below
                // cover a reference that yields null.
                Radio68592.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio68592.this.serviceBound = true;
                // Redraws the title, time and buttons at once instead of waiting for the next
                // broadcast.
                Radio68592.this.updateNowPlaying();
                // Restarts the paused-time blink when the service is already paused on this
                // playlist, for example when the screen comes back while playback is paused.
                if (Radio68592.this.audioService != null && Radio68592.this.isCurrentPlaylist() && Radio68592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Radio68592.this.blinkHelper != null) {
                        Radio68592.this.blinkHelper.start();
                    }
                }
                if (Radio68592.this.playlist != null && Radio68592.this.audioService != null) {
                    final Playlist ps = Radio68592.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist
                    // but does not start playing. A service that holds the same playlist lends its
                    // instance to the screen and the adapter, so both share one current index and
                    // player state. A different non-empty playlist in the service is left as it
                    // is.
                    if (ps == null || ps.size() == 0) {
                        Radio68592.this.audioService.setPlaylist(Radio68592.this.playlist);
                        Radio68592.this.audioService.playerType = 3;
                        Radio68592.this.audioService.setAutoPlay(false);
                    }
                    else if (Radio68592.this.playlist.isSamePlaylist(ps)) {
                        Radio68592.this.playlist = ps;
                        Radio68592.this.audioService.playerType = 3;
                        Radio68592.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Radio68592.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(ps);
                        }
                    }
                    // On a fresh launch, the first track starts once the service is connected,
                    // under the same condition as in updateAdapter(). updateAdapter() consumes the
                    // same flag, and whichever of the two runs first with both a playlist and a
                    // service clears it.
                    if (Radio68592.this.pendingPlaylistSync) {
                        final boolean playlistsMatch = Radio68592.this.playlist.isSamePlaylist(Radio68592.this.audioService.getPlaylist());
                        // Track 0 starts when the service is stopped, or when it is paused on
                        // another playlist. A service that is playing, or paused on this playlist,
                        // keeps its track; for example, a pause at track 5 of this playlist stays
                        // at track 5.
                        if (Radio68592.this.audioService.isStopped() || (Radio68592.this.audioService.isPaused() && !playlistsMatch)) {
                            Radio68592.this.playTrackAt(0);
                        }
                        Radio68592.this.pendingPlaylistSync = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName arg0) {
                // Only the bound flag changes here; audioService keeps its reference until
                // onDestroy.
                Radio68592.this.serviceBound = false;
            }
        };

        this.cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // As soon as the cache service connects, it is switched to the cache file named
                // for this screen.
                Radio68592.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio68592.this.cacheServiceBound = true;
                Radio68592.this.audioCacheService.switchCache("Radio68592_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName arg0) {
                Radio68592.this.cacheServiceBound = false;
                // The handle belongs to the lost connection and is dropped with it.
                Radio68592.this.cacheHandle = null;
            }
        };

        // Toggles the elapsed time view on and off while playback is paused.
        this.blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each tick sets the visibility from blinkVisible and then flips it. Starting from
                // false, the first tick hides the time, the second shows it, and so on; the timing
                // of the ticks comes from BlinkController.
                if (Radio68592.this.timeCurrentView != null) {
                    if (Radio68592.this.blinkVisible) {
                        Radio68592.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio68592.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio68592.this.blinkVisible = !Radio68592.this.blinkVisible;
                }
            }
        });

        // Elapsed-time ticker. It reads the service position, shows it, and reposts itself one
        // second later while the service reports playing, so it stops on its own after a pause or
        // stop. It posts on the seek bar when there is one, otherwise on the time view.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio68592.this.audioService != null) {
                    if (Radio68592.this.seekBar != null) {
                        final int pos = Radio68592.this.audioService.getPosition();
                        // A position of -1 is treated as no position, and the text shows 0:00.
                        if (pos != -1) {
                            Radio68592.this.seekBar.setProgress(pos);
                            Radio68592.this.setTimeText(TimeFormatter.format(pos));
                        }
                        else {
                            Radio68592.this.seekBar.setProgress(pos);
                            Radio68592.this.setTimeText("0:00");
                        }
                        if (Radio68592.this.audioService.isPlaying()) {
                            Radio68592.this.seekBar.postDelayed(Radio68592.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int pos = Radio68592.this.audioService.getPosition();
                        if (pos != -1) {
                            Radio68592.this.setTimeText(TimeFormatter.format(pos));
                        }
                        else {
                            Radio68592.this.setTimeText("0:00");
                        }
                        if (Radio68592.this.audioService.isPlaying()) {
                            Radio68592.this.timeCurrentView.postDelayed(Radio68592.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets with
     * empty parts left out, then the uri for remote items, all placed inside the listening_to
     * string. Without a title the uri stands alone. A null item yields the listening_to wording
     * around empty text.
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        String artist = "";
        String album = "";
        String year = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Bracket contents by case: artist "A" and year "1999" without an album give " (A,
                // 1999)"; album "B" alone gives " (B)"; with no artist, album or year no brackets
                // are added.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A remote item's uri follows after a space, so a shared message carries the
                // stream address.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // With no title, the uri replaces it and the bracketed details are skipped even
                // when they exist.
                final String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Contents of the track info dialog. onSaveInstanceState stores them and onCreate restores
     * them, so a recreated activity can rebuild the dialog; onPrepareDialog hides each section
     * whose text is empty.
     */
    int trackInfoScrollY;
    /**
     * The inflated track info layout, created in onCreateDialog for id 2 and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved across
     * recreation, and a non-null value makes onCreate request the playlist with a maximum age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch for trackInfoItem; it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream uri whose stats request ended in NO_ANSWER or NO_STATS. isNewBadHtml
     * compares against it so that uri is not queried again. Declared volatile and saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be shown; the dialog's button and its cancel clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Final step of a stream stats fetch. It clears the pending task and item, then, on the
     * handler's thread, removes the progress dialog (id 3), fills the dialog fields and shows the
     * info dialog (id 2). Artist, album and year stay empty for streams.
     */
    private void showTrackInfo(final AudioItem musicPlayerItem, final StreamStats stats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio68592.this.removeDialog(3);
                    // == compares references, so only null or the exact instance returned by
                    // StreamStats.empty() counts as no stats. The stats section then stays empty
                    // and onPrepareDialog hides it.
                    if (stats == null || stats == StreamStats.empty()) {
                        Radio68592.this.trackInfoTitle = musicPlayerItem.title;
                        Radio68592.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String eol = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // A known song title goes after a blank line: the item's title, an
                            // empty line, then the current song.
                            Radio68592.this.trackInfoTitle = musicPlayerItem.title + eol + eol + stats.getSongTitle();
                        }
                        else {
                            Radio68592.this.trackInfoTitle = musicPlayerItem.title;
                        }
                        // The stats text has five lines: online or offline depending on status !=
                        // 0, current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        Radio68592.this.trackInfoShoutcast = ((stats.status != 0) ? Radio68592.this.getString(R.string.metadata_status_online) : Radio68592.this.getString(R.string.metadata_status_offline)) + eol + Radio68592.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol + Radio68592.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol + Radio68592.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + eol + Radio68592.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Artist, album and year are blanked so values from an earlier dialog do not
                    // show.
                    Radio68592.this.trackInfoArtist = "";
                    Radio68592.this.trackInfoAlbum = "";
                    Radio68592.this.trackInfoYear = "";
                    Radio68592.this.trackInfoDescription = musicPlayerItem.description;
                    Radio68592.this.trackInfoScrollY = 0;
                    Radio68592.this.showingTrackInfo = true;
                    Radio68592.this.showDialog(2);
                    Radio68592.this.isNewBadHtml(musicPlayerItem.uri);
                }
            });
        }
    }

    /**
     * Sets the order on the screen's playlist and on the service's playlist, which may be the same
     * object. It then stores the order's name under PLAYLIST_MODE in the shared AudioActivity
     * preferences, which getPlaylistMode reads first; commit writes synchronously. A null or empty
     * msg skips the toast, as the options menu entries use.
     */
    private void setPlaylistMode(final Playlist.PlaybackOrder playbackOrder, final String msg) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
        }
        Playlist ps = null;
        if (this.audioService != null) {
            ps = this.audioService.getPlaylist();
        }
        if (ps != null) {
            ps.playbackOrder = playbackOrder;
        }
        final SharedPreferences prefs = this.getSharedPreferences("con.tube.video.download.play.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Same pattern for repeat: the service first, then the screen's playlist, then REPEAT_MODE in
     * the shared preferences. expandPlaylist and the playlist manager receiver set repeat to OFF
     * on new playlists.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getSharedPreferences("con.tube.video.download.play.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * The callers' click listeners tell the buttons apart by the id passed to onClick, and the
     * cancel listener handles dismissal without pressing a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener listener2) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(listener2).create().show();
    }

    /**
     * Shows pause and hides play only when firstTime is true and the service is playing this
     * screen's playlist; otherwise play is shown and pause hidden. Callers pass true for Preparing
     * and Playing, false for Paused and Stopped, and isPlaying() from updateNowPlaying. The
     * buttons are looked up lazily because they come from the inflated controls stub.
     */
    private void updatePlayPauseButtons(final boolean firstTime) {
        int justStarted = 0;
        if (firstTime && this.isCurrentPlaylist()) {
            justStarted = 1;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (justStarted != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (justStarted != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url gives false, so a stream
     * without a uri goes straight to empty stats.
     */
    private boolean isNewBadHtml(final String url) {
        boolean result = false;
        if (url != null && !url.equals(this.lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * First half of the sound-setting flow. It records the request, then either applies it at once
     * or asks for WRITE_EXTERNAL_STORAGE with type as the request code, which
     * onRequestPermissionsResult maps back to the sound type.
     */
    private void requestStoragePermissionAndSet(final int type, final int position) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = position;
        // When the permission is already granted, the sound is set immediately and the pending
        // fields are cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale shown, a confirm dialog explains the need first,
            // and the permission request goes out only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            // Declining, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio68592.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio68592.this.permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Radio68592.this.permissionRequestCode = -1;
                                Radio68592.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio68592.this.permissionRequestCode = -1;
                        Radio68592.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending fields.
            switch (type) {
                case 1: {
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this package with request code 50. If access was granted, onActivityResult
     * continues with requestStoragePermissionAndSet, so write settings and storage permission are
     * asked for in that order.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:con.tube.video.download.play"));
                        Radio68592.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Radio68592.this.permissionRequestCode = -1;
                        Radio68592.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio68592.this.permissionRequestCode = -1;
                Radio68592.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. Otherwise the one shared toast is reused, so a new
     * message replaces the text of the previous one.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * The time view is looked up lazily and cached; unlike the title view, onStop does not clear
     * it.
     */
    private void setTimeText(final String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * A color of -1 means the text color comes from the toolbar theme; if that theme attribute
     * does not resolve, primaryColor keeps its previous value. secondaryColor is a muted primary
     * when the theme resolves, and otherwise equals primary. The play, pause and stop icons are
     * tinted with SRC_IN, and the title and time texts are colored, all with primaryColor.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int a = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (a != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, a));
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int b = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (b != 0) {
            this.secondaryColor = ThemeUtils.getMutedTextColor(ThemeUtils.getThemedContext(this, b), this.primaryColor);
        }

        final ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        final ImageView stopImageView = (ImageView)this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position holds a valid
     * item, the item is not a live stream, and, for the ringtone type, the device has telephony.
     * Each failure shows its own long toast. When all pass, it starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int position, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            final Playlist pl = this.playlist;
            if (pl != null) {
                final AudioItem item = (pl.isValidIndex(position) ? pl.getItem(position) : null);
                if (item != null) {
                    // Live streams are refused; the toast names the requested sound type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks position as current. Then, only when the adapter has an item there and the service
     * exists, it gives the playlist to the service and starts it with the play action and
     * TRACK_INDEX. Without a service the playlist index still moves, but nothing plays.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the following updateNowPlaying write the new
            // title, because that method sets the title only while the view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // serviceBinding stops onStart() from issuing a second bind before the connection
                // arrives.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; anything else
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String s = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                s = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return s;
    }

    /**
     * Asks Radio68592_PlaylistManager to rebuild the playlist from the four track resource arrays
     * and to save it to the JSON file afterwards; the result arrives as PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver. The expander template, with its name, order, repeat OFF and owner
     * class, is placed through the static setCurrentPlaylist before the start intent is sent. The
     * refresh spinner starts here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("con.tube.video.download.play.Radio68592.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68592_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio68592/radio_playlist_357615_10265_68592";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio68592_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68592_track_files);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68592_track_titles);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68592_track_descriptions);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68592_track_types);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the current playlist into it. It
     * then scrolls to the first row that savePreferencesState saved as listIndex, or to 0 when
     * nothing was saved.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68592));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            // Example: on a fresh launch, with a playlist built in onCreate but the service not
            // yet bound, the flag survives this call and onServiceConnected makes the decision
            // later.
            if (this.pendingPlaylistSync && this.playlist != null && this.audioService != null) {
                final boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    this.playTrackAt(0);
                }
                this.pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Priority: the saved PLAYLIST_MODE preference, then the screen's playlist, then the service,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * PlaybackOrder constant.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        final SharedPreferences prefs = this.getSharedPreferences("con.tube.video.download.play.AudioActivity", MODE_PRIVATE);
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(savedMode);
        }
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.playbackOrder;
            }
            else if (this.audioService != null) {
                playbackOrder = this.audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (none fully visible) stored as 0, plus
     * the playlist's player state and current index, in this activity's private preferences.
     */
    private void savePreferencesState() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service holds the same playlist. AudioServiceReceiver,
     * updateNowPlaying, updatePlayPauseButtons and the prev and next buttons branch on it.
     */
    private boolean isCurrentPlaylist() {
        boolean isCurrentPlaylist = false;
        if (this.audioService != null && this.playlist != null) {
            isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return isCurrentPlaylist;
    }

    /**
     * Below API level 23 there is no such check and the result is true; from that level on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean wifi = true;
        final TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            wifi = false;
        }
        return wifi;
    }

    /**
     * Replaces the refresh item's action view with an indeterminate progress layout. If the menu
     * item does not exist yet, startProgressWhenReady is set, and onCreateOptionsMenu calls back
     * here once the item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner stopped before the menu exists does not start
     * later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Has no effect unless the service is playing this screen's playlist. When the service is
     * active, the title is set only while trackTitleView is null, the position is shown, and
     * progressUpdater is scheduled one second later if playing. When it is inactive, the time
     * shows 0:00. The buttons follow isPlaying().
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isCurrentPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.setTimeText(TimeFormatter.format(pos));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the static setCurrentPlaylist and the SAVE intent names the
     * file; the receiver ignores the manager's PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("con.tube.video.download.play.Radio68592.PlaylistManager.action.SAVE", null, this, Radio68592_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
        Radio68592_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the list position;
     * onContextItemSelected reads both back. Track info (group 6) appears only for a non-null
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettingsPermission. If
     * write access is now granted and a complete request is pending, the flow goes on to the
     * storage permission step; without write access the pending request is dropped. The base class
     * receives every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.permissionRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from requestStoragePermissionAndSet. A grant
     * applies that sound to pendingTrackIndex, while a denial or an empty result array does
     * nothing. The pending fields are reset afterwards for every code, including those passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to the screen refreshes an expandable playlist according to the manager's saved
     * status. EXPANDED expands again, and SAVED reloads the file with a maximum age of 86400000
     * ms, which is one day; other statuses leave the current list. AdManager.refresh is called
     * first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus loadStatus = Radio68592_PlaylistManager.getSavedStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (loadStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The reply comes back as PLAYLIST_LOADED, which is adopted like an expansion, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("con.tube.video.download.play.Radio68592.PlaylistManager.action.LOAD", null, this, Radio68592_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Order matters here. The controls are inflated before their buttons are looked up, the list
     * and its layout manager exist before updateAdapter runs, and saved state is read before the
     * playlist decision because the restored flags choose the load age and the refresh item.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio68592_activity_title);
        // The radio_controls layout is placed into the music_controls stub; if inflation yields
        // nothing, the stub is hidden.
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            final View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The result is used without a null check, so audio_main must provide the recycler view.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = PlayerLabels.getLabelIndex(this);
        }
        // Local flag, separate from the field of the same name: true when the saved state held an
        // item whose info was still being fetched.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state asks for track 0 to start; a recreated screen leaves
        // the service's playback as it is.
        this.pendingPlaylistSync = (savedInstanceState == null);
        // If the manager is not already busy, an expandable playlist is requested from it.
        // Otherwise the playlist is built directly from the four resource arrays and shown at
        // once.
        if (!Radio68592_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio68592_track_types, R.array.Radio68592_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // Maximum age: 0 when the info dialog was showing or an info fetch was pending,
                // otherwise 86400000 ms. For example, a plain first launch accepts a saved file up
                // to one day old.
                this.loadPlaylist(this.showingTrackInfo ? 0L : (showingTrackInfo ? 0L : 86400000L));
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio68592/radio_playlist_357615_10265_68592";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio68592_track_files, R.array.Radio68592_track_titles, R.array.Radio68592_track_descriptions, R.array.Radio68592_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playbackOrder = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.updateAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, for example after a rotation during a
            // refresh. No new request is sent, and the running one's result reaches the receiver
            // registered in onStart. A fresh launch still needs the expandable flag computed,
            // while a recreation has it from saved state.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio68592_track_types, R.array.Radio68592_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // Only an expansion restores the spinner; a load in progress does not show one.
            if (Radio68592_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position here so updateAdapter can restore it the next time the list is
        // built.
        this.savePreferencesState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play resends the playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist, tagging the intent with the player type. Nothing
            // happens before the service has connected.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL counts as shuffle off; any other order switches back to
                // SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
                // counts as OFF, so the first tap repeats the current song.
                switch ((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share becomes an always-shown action with its icon only when shareActionShown is set;
        // otherwise it is removed from the menu.
        if (this.shareActionShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for manager-backed playlists, and a spinner requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Priority for the share text: the active service's now-playing text, unless it is the
            // no_track placeholder, plus the current item's uri when that item is remote. Next
            // comes the playlist's current item through getNowPlayingText, and last the station
            // label chosen by stationIndex.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, PlayerLabels.getLabel(this, this.stationIndex));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(shareIntent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            }
            // Saves the scroll position first, so the list returns to it once the expanded
            // playlist is shown.
            case R.id.refresh: {
                this.savePreferencesState();
                this.expandPlaylist();
                processed = true;
                break;
            }
            // The shuffle entries leave processed false, so the base class also receives them
            // after the order has changed.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            // The repeat entries count as handled only when a playlist exists; without one they
            // fall through to the base class unchanged.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                break;
            }
            // Shows the no-current-track toast and does not scroll.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected void onDestroy() {
        // Stops blinking, cancels a pending info fetch and drops the service reference; the
        // binding itself is released in onStop.
        super.onDestroy();
        this.blinkHelper.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerPreference = PodcastPreferences.getPlayMode(this);
        // Binds to AudioService with its START action unless a bind is outstanding; the connection
        // callback finishes the setup.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("con.tube.video.download.play.audio.action.START", null, this, AudioService.class);
            intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop nulls the receivers, so each start registers a fresh set of three: playback
        // updates, ringtone results and playlist manager replies.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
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
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
            filter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Does nothing while audioService is null, as on the first start before the connection
        // arrives.
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (this.playlistIsExpandable && !Radio68592_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both binding flags are cleared when a connection had completed or a bind is still in
        // flight.
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding with a bind still in flight also drops that pending connection.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart; clearing
        // trackTitleView also lets updateNowPlaying rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // A color of -1 means no swatch color, so the controls keep their background. Text colors
        // are applied in either case, and a textColor of -1 falls back to the theme.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when it is non-null, so onCreate can tell that a fetch
        // was under way.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing, so onPrepareDialog
        // can scroll back to it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Managed dialogs: the platform creates each id once and reuses it until removeDialog, while
     * onPrepareDialog refreshes the contents each time it is shown. removeDialog(3) in the fetch
     * callbacks forces a new progress dialog the next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // Progress dialog shown while info is fetched. Cancelling it cancels a running task
            // and removes the dialog; with no task, the cancel leaves the fields as they are.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Radio68592.this.trackInfoTask != null) {
                            Radio68592.this.trackInfoTask.cancel(true);
                            Radio68592.this.trackInfoTask = null;
                            Radio68592.this.trackInfoItem = null;
                            Radio68592.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Info dialog built around trackInfoView, which is inflated here each time the dialog
            // is created. The dialog's button and its cancel clear showingTrackInfo, which stops
            // onPrepareDialog from filling it and onSaveInstanceState from reading its scroll.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Radio68592.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio68592.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream stats and description) has a heading, a
            // divider line and a text view. All three are shown with the text when it is
            // non-empty, and set to GONE otherwise. An empty title shows track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the restored offset fits the content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio68592.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Showing the progress dialog starts the fetch for trackInfoItem. Live streams query
            // stream stats unless their uri is the last bad one, assets read their tags from the
            // asset file, and other items go through MetadataFetchTask.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Example: a stream whose first request ended in NO_ANSWER is stored in
                    // lastBadHtml, so asking again shows the dialog with the title only and starts
                    // no MetadataTask.
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback() {
                            @Override
                            public final void onStats(final StreamStats stats) {
                                Radio68592.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public final void onError(final String uri, final int error) {
                                switch (error) {
                                    // NO_ANSWER and NO_STATS record the uri in lastBadHtml.
                                    case MetadataTask.NO_ANSWER:
                                    case MetadataTask.NO_STATS: {
                                        Radio68592.this.lastBadHtml = uri;
                                        break;
                                    }
                                }
                                // Each error ends in the info dialog with empty stats, so the
                                // progress dialog does not stay up.
                                Radio68592.this.showTrackInfo(item, StreamStats.empty());
                            }
                        };
                        (Radio68592.this.trackInfoTask = new MetadataTask(callback)).execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    // Shared by both file-based tasks. It closes the progress dialog, takes the
                    // title and description from the item and artist, album and year from the info
                    // (all blank when info is null), then shows dialog 2.
                    final TrackInfoCallback callback2 = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            Radio68592.this.removeDialog(3);
                            Radio68592.this.trackInfoItem = null;
                            Radio68592.this.trackInfoTitle = item.title;
                            if (info != null) {
                                Radio68592.this.trackInfoArtist = info.artist;
                                Radio68592.this.trackInfoAlbum = info.album;
                                Radio68592.this.trackInfoYear = info.year;
                            }
                            else {
                                Radio68592.this.trackInfoArtist = "";
                                Radio68592.this.trackInfoAlbum = "";
                                Radio68592.this.trackInfoYear = "";
                            }
                            Radio68592.this.trackInfoShoutcast = "";
                            Radio68592.this.trackInfoDescription = item.description;
                            Radio68592.this.trackInfoScrollY = 0;
                            Radio68592.this.showingTrackInfo = true;
                            Radio68592.this.trackInfoTask = null;
                            Radio68592.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback2);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is put in front of the uri: folder
                            // "music" and uri "a.mp3" open "music/a.mp3" from the assets.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                assetPath = this.playlist.folder + "/" + assetPath;
                            }
                            assetInfoTask.execute(this.getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio68592.this.removeDialog(3);
                                        Radio68592.this.trackInfoItem = null;
                                        Radio68592.this.trackInfoTask = null;
                                        Radio68592.this.trackInfoTitle = item.title;
                                        Radio68592.this.trackInfoArtist = "";
                                        Radio68592.this.trackInfoAlbum = "";
                                        Radio68592.this.trackInfoYear = "";
                                        Radio68592.this.trackInfoShoutcast = "";
                                        Radio68592.this.trackInfoDescription = item.description;
                                        Radio68592.this.trackInfoScrollY = 0;
                                        Radio68592.this.showingTrackInfo = true;
                                        Radio68592.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback2);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio68592.this.removeDialog(3);
                        Toast.makeText(Radio68592.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The item id is the list position set in onCreateTrackMenu, and the group id is the action;
     * an item id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        final int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings access comes first. Without it, the settings screen opens
                        // and the storage step follows in onActivityResult.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationSoundMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmSoundMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        // Builds the per-track share text with getNowPlayingText, using the
                        // station label as a fallback for an empty result.
                        Intent shareIntent = null;
                        final Playlist pl = this.playlist;
                        if (pl != null) {
                            final AudioItem shareItem = pl.getItem(position);
                            if (shareItem != null) {
                                String message = this.getNowPlayingText(shareItem);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, PlayerLabels.getLabel(this, this.stationIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    final Playlist pl = this.playlist;
                    if (pl != null) {
                        final AudioItem trackInfoItem = pl.getItem(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            this.trackInfoItem = trackInfoItem;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    // Stop (17) and pause (16) act only when the row is the service's current
                    // track on this playlist.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Both play groups start the chosen row.
                case 15:
                case 14: {
                    this.playTrackAt(position);
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(position);
                        // Downloads skip live streams and items that are not cacheable. With the
                        // cache service bound, the request goes to it directly; otherwise a
                        // DOWNLOAD intent starts the service. Group 11 asks for autoplay and group
                        // 12 does not.
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(item2.uri, false, true);
                                break;
                            }
                            final Intent cacheIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
                            this.startService(cacheIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(item2.uri, false, false);
                                break;
                            }
                            final Intent cacheIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            this.audioCacheService.cancelDownload(item2.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    // Resets the row's cached progress to 0. For the row the service is playing
                    // from this playlist, the service is reset first. Any change redraws the list.
                    if (this.audioService != null && this.playlist != null) {
                        boolean cacheUpdated = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            cacheUpdated = true;
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                        }
                        else if (this.audioCacheService != null) {
                            cacheUpdated = true;
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        if (cacheUpdated) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter == null) {
                                break;
                            }
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the row's cached file, either directly through the bound cache
                    // service or through a DELETE intent.
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item2.uri);
                                break;
                            }
                            final Intent cacheIntent = new Intent("con.tube.video.download.play.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", item2.uri);
                            this.startService(cacheIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Reacts only while the service is playing this screen's playlist. STATE_CHANGED drives the
     * title, buttons and blinking; POSITION_CHANGED updates the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the title.
     * TRACK_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if (Radio68592.this.isCurrentPlaylist()) {
                if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(intentAction)) {
                    final String state = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant; null or any
                    // other name throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing and Playing show pause, stop the blink and keep the time
                        // visible. Preparing also resets the position to 0:00 and takes the title
                        // from the service.
                        case Preparing: {
                            if (Radio68592.this.audioService != null) {
                                Radio68592.this.setTrackTitle(Radio68592.this.audioService.getNowPlayingText());
                            }
                            Radio68592.this.updatePlayPauseButtons(true);
                            if (Radio68592.this.blinkHelper != null && Radio68592.this.timeCurrentView != null) {
                                Radio68592.this.blinkHelper.stop();
                                Radio68592.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio68592.this.seekBar != null) {
                                Radio68592.this.seekBar.setProgress(0);
                            }
                            Radio68592.this.setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            Radio68592.this.updateNowPlaying();
                            Radio68592.this.updatePlayPauseButtons(true);
                            if (Radio68592.this.blinkHelper != null && Radio68592.this.timeCurrentView != null) {
                                Radio68592.this.blinkHelper.stop();
                                Radio68592.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows play and starts blinking the time.
                        case Paused: {
                            Radio68592.this.updatePlayPauseButtons(false);
                            if (Radio68592.this.blinkHelper != null) {
                                Radio68592.this.blinkHelper.start();
                                break;
                            }
                            break;
                        }
                        // Stopped resets the bar and the time, shows play, stops blinking and
                        // blanks any title other than no_track.
                        case Stopped: {
                            if (Radio68592.this.seekBar == null) {
                                Radio68592.this.seekBar = (SeekBar)Radio68592.this.findViewById(R.id.seekbar);
                            }
                            if (Radio68592.this.seekBar != null) {
                                Radio68592.this.seekBar.setProgress(0);
                            }
                            Radio68592.this.setTimeText("0:00");
                            Radio68592.this.updatePlayPauseButtons(false);
                            if (Radio68592.this.blinkHelper != null && Radio68592.this.timeCurrentView != null) {
                                Radio68592.this.blinkHelper.stop();
                                Radio68592.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio68592.this.statusText != null && !Radio68592.this.statusText.equals(Radio68592.this.getString(R.string.no_track))) {
                                Radio68592.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                    }
                    // The list redraws after each state change so its rows reflect the new state.
                    final RecyclerView.Adapter adapter = Radio68592.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // A missing SEEK_POSITION extra reads as 0.
                    if (Radio68592.this.seekBar != null) {
                        final int seekPos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        Radio68592.this.seekBar.setProgress(seekPos);
                        Radio68592.this.setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        final int seekPos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        Radio68592.this.setTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text arriving while the service is
                    // stopped and a real title is shown blanks the title instead, matching the
                    // Stopped branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio68592.this.getString(R.string.no_track);
                    }
                    else if (Radio68592.this.audioService != null && Radio68592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio68592.this.statusText != null && !Radio68592.this.statusText.equals(Radio68592.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio68592.this.setTrackTitle(nowPlayingText);
                }
                else if (!"con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    if ("con.tube.video.download.play.broadcast.ERROR".equals(intentAction)) {
                        final String errorMsg = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
                        if (errorMsg != null) {
                            Radio68592.this.setTrackTitle(errorMsg);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files and the
     * player. A downloaded record is marked not downloaded when its file check fails, and queued
     * items are downloaded when auto download is on. PLAYING or STREAMING marks on items that are
     * no longer current become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED
     * from the service. The result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio68592 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;
            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.shouldVerifyFiles();
                final boolean autoDownload = CachePreferences.isAutoDownload();
                if (this.radio.audioService != null) {
                    final boolean isPlaylistCurrent = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // When the playlist is not the service's, a placeholder item is compared
                    // instead, and the status updates for the current track below are skipped.
                    final AudioItem currentItem = isPlaylistCurrent ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked for each item, so the cancel in onStop ends the pass
                    // early.
                    for (int n = this.radio.playlist.size(), i = 0; i < n && !this.isCancelled(); ++i) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uriString = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.radio.audioCacheService.contains(uriString)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    // fileExists is false whenever shouldVerifyFiles returns
                                    // false, so the record is then marked not downloaded as well.
                                    final boolean fileExists = cacheEnabled && this.radio.audioCacheService != null && uriString != null && uriString.length() > 0 && new File(this.radio.audioCacheService.getFilePath(uriString)).exists();
                                    if (!fileExists) {
                                        this.radio.audioCacheService.setDownloaded(uriString, false);
                                        updated = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto download picks up QUEUED items only when they are cacheable
                                // and not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on an item that is not the
                                    // service's current one is reset to STOPPED.
                                    if (!isPlaylistCurrent || !isCurrentItem) {
                                        this.radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (isPlaylistCurrent && isCurrentItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        this.radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded-file check runs.
                    for (int n = this.radio.playlist.size(), i = 0; i < n && !this.isCancelled(); ++i) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uriString = item.uri;
                            if (this.radio.audioCacheService.contains(uriString) && this.radio.audioCacheService.getItem(uriString).downloaded) {
                                final boolean fileExists2 = cacheEnabled && this.radio.audioCacheService != null && uriString != null && uriString.length() > 0 && new File(this.radio.audioCacheService.getFilePath(uriString)).exists();
                                if (!fileExists2) {
                                    this.radio.audioCacheService.setDownloaded(uriString, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(final Object isCacheUpdated) {
            final Boolean b = (Boolean)isCacheUpdated;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && b && this.radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if (!"con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "con.tube.video.download.play.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's static playlist with repeat OFF and the saved
     * order, hand it to the service and redraw the list; LOADED also saves it and refreshes now
     * playing. NOT_LOADED falls back to expanding, SAVED is ignored, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service had no playlist
                // or held the same one the screen showed before.
                final boolean updateService = Radio68592.this.audioService != null && (Radio68592.this.audioService.getPlaylist() == null || Radio68592.this.audioService.getPlaylist().isSamePlaylist(Radio68592.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playbackOrder = Radio68592.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio68592_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio68592.this.playlist = expandedPlaylist;
                    Radio68592.this.playlist.repeatMode = repeatMode;
                    Radio68592.this.playlist.playbackOrder = playbackOrder;
                    final Playlist target = Radio68592.this.playlist;
                    // Hands the new playlist to the service, keeping the service's current track selected.
                    boolean target2 = true;
                    if (Radio68592.this.audioService != null) {
                        final Playlist ps = Radio68592.this.audioService.getPlaylist();
                        if (ps != null) {
                            Playlist.ensureDefaults();
                            // Playlists that already match need no index work. If the service's
                            // playlist does not match and is a different playlist, target2 becomes
                            // false and the service keeps its own.
                            if (!ps.matches(Radio68592.this.playlist)) {
                                target2 = ps.isSamePlaylist(target);
                                if (target2) {
                                    // Carrying over the index: if the service's index still points
                                    // at its current item, that index is reused; otherwise the
                                    // current item is looked up in the new list, first by item and
                                    // then by uri. For example, a service at index 4 on its
                                    // current track gives the new list index 4, if that index is
                                    // valid.
                                    int newIndex = ps.getCurrentIndex();
                                    boolean match = false;
                                    if (newIndex != -1) {
                                        match = AudioItem.areSame(ps.getItem(newIndex), Radio68592.this.audioService.getCurrentItem());
                                    }
                                    if (!match) {
                                        newIndex = -1;
                                        final AudioItem item = Radio68592.this.audioService.getCurrentItem();
                                        if (item != null) {
                                            newIndex = target.indexOf(item);
                                            if (newIndex == -1) {
                                                newIndex = target.indexOfUri(item.uri);
                                            }
                                        }
                                    }
                                    if (target.isValidIndex(newIndex)) {
                                        target.setCurrentIndex(newIndex);
                                    }
                                }
                            }
                            if (target2) {
                                // The new playlist takes over the service's playback state.
                                target.playerState = Radio68592.this.audioService.getPlaybackState();
                            }
                        }
                        if (target2) {
                            Radio68592.this.audioService.setPlaylist(target);
                            Radio68592.this.audioService.playerType = 3;
                        }
                    }
                    Radio68592.this.updateAdapter();
                    // A loaded playlist is saved back through the manager at once.
                    Radio68592.this.savePlaylist();
                    if (updateService) {
                        // Also applies when the service had no playlist, so a first load reaches
                        // an idle service.
                        Radio68592.this.audioService.setPlaylist(Radio68592.this.playlist);
                        Radio68592.this.audioService.playerType = 3;
                    }
                    Radio68592.this.updateNowPlaying();
                    // Resumes blinking when the service has the adopted playlist paused.
                    if (Radio68592.this.audioService != null && Radio68592.this.isCurrentPlaylist() && Radio68592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio68592.this.blinkHelper != null) {
                            Radio68592.this.blinkHelper.start();
                        }
                    }
                }
            }
            else if ("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio68592.this.expandPlaylist();
            }
            else if ("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without the save, since expandPlaylist
                // asked the manager to save after expanding. The spinner stops even when no
                // playlist came back.
                final boolean updateService = Radio68592.this.audioService != null && (Radio68592.this.audioService.getPlaylist() == null || Radio68592.this.audioService.getPlaylist().isSamePlaylist(Radio68592.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playbackOrder = Radio68592.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio68592_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio68592.this.playlist = expandedPlaylist;
                    Radio68592.this.playlist.repeatMode = repeatMode;
                    Radio68592.this.playlist.playbackOrder = playbackOrder;
                    final Playlist target3 = Radio68592.this.playlist;
                    boolean target4 = true;
                    if (Radio68592.this.audioService != null) {
                        final Playlist ps2 = Radio68592.this.audioService.getPlaylist();
                        if (ps2 != null) {
                            Playlist.ensureDefaults();
                            if (!ps2.matches(Radio68592.this.playlist)) {
                                target4 = ps2.isSamePlaylist(target3);
                                if (target4) {
                                    int newIndex2 = ps2.getCurrentIndex();
                                    boolean match2 = false;
                                    if (newIndex2 != -1) {
                                        match2 = AudioItem.areSame(ps2.getItem(newIndex2), Radio68592.this.audioService.getCurrentItem());
                                    }
                                    if (!match2) {
                                        newIndex2 = -1;
                                        final AudioItem newItem = Radio68592.this.audioService.getCurrentItem();
                                        if (newItem != null) {
                                            newIndex2 = target3.indexOf(newItem);
                                            if (newIndex2 == -1) {
                                                newIndex2 = target3.indexOfUri(newItem.uri);
                                            }
                                        }
                                    }
                                    if (target3.isValidIndex(newIndex2)) {
                                        target3.setCurrentIndex(newIndex2);
                                    }
                                }
                            }
                            if (target4) {
                                target3.playerState = Radio68592.this.audioService.getPlaybackState();
                            }
                        }
                        if (target4) {
                            Radio68592.this.audioService.setPlaylist(target3);
                            Radio68592.this.audioService.playerType = 3;
                        }
                    }
                    Radio68592.this.updateAdapter();
                    if (updateService) {
                        Radio68592.this.audioService.setPlaylist(Radio68592.this.playlist);
                        Radio68592.this.audioService.playerType = 3;
                    }
                }
                Radio68592.this.stopRefreshAnimation();
            }
            else if ("con.tube.video.download.play.Radio68592.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs STATUS to name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Radio68592.this.stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
}
