/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService with intents from the
 * play, pause and stop buttons and from row taps. The playlist is built from resource arrays or,
 * when expandable, loaded or expanded by the PlaylistManager service; PlaylistManagerReceiver
 * turns that service's broadcasts into a new playlist and passes it to the audio service through
 * syncServicePlaylist. AudioServiceReceiver and progressUpdater update the title, time, buttons
 * and blinker only while the service holds this playlist. Row menus set sounds through a
 * write-settings then storage permission chain, share text, manage cached downloads, or open a
 * track info dialog filled by async tasks and callback classes. onStart binds the service and
 * registers the receivers, and onStop undoes both.
 */
package con.tube.video.download.play;

import android.Manifest;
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

public class Radio183798
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;

    // Reachability object used to check whether we can reach parent activity
    private static AndromoActivity.ParentChecker parentReachability =
            new AndromoActivity.ParentChecker();

    // Pending ringtone request, kept while permissions are requested
    private int pendingPermissionType = -1;
    /**
     * Index of the playlist row the pending request applies to, or -1; onActivityResult resumes
     * the request only when both pending fields differ from -1.
     */
    private int pendingTrackIndex = -1;

    // Action bar menu item for launching a refresh of the playlist
    private MenuItem refreshMenuItem;

    // Audio service and bound status
    private AudioService audioService;
    // Audio cache service and bound status
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache service binding: set in cacheConnection's onServiceConnected and cleared in
     * its onServiceDisconnected.
     */
    private boolean cacheBound;

    // Status text shown in the track title view
    private String statusText;

    // RecyclerView and related classes
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Action bar progress compat
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable, since the
     * refresh item runs expandPlaylist.
     */
    private boolean needRefreshAction;

    // Views for the music controls
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Context menu options
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareInActionBar = false;

    // View for the track info dialog
    private View trackInfoView;
    // Async tasks to get current track info
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose stats lookup last ended with NO_STATS or NO_ANSWER, written by the stats
     * callback; volatile so a write from another thread is seen here, and isNewErrorHtml skips a
     * new lookup for that same URI.
     */
    volatile String lastErrorHtml;
    /**
     * Item whose track info is being fetched, or null; saved as GettingTrackInfo so a fetch in
     * progress is restarted after recreation, and cleared when a fetch finishes, fails or is
     * cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * Vertical scroll offset of the track info ScrollView; reset to 0 for each new track and
     * reapplied after recreation by a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog; onPrepareDialog hides the heading, line and text of the
     * artist, album, year, shoutcast or description section when its value is null or empty, and
     * shows the track_has_no_title string for an empty title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog should be shown; onPrepareDialog fills the dialog only when
     * it is set, and dismissing or cancelling the dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the label index from PlayerLabels; used to pick the fallback label
     * for shared text.
     */
    int themeId = -1;

    // Playlist management
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand; it turns
     * on the load, save and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first of refreshList or onServiceConnected that has both a playlist and a
     * service starts track 0 under the stopped-or-paused-elsewhere rule and clears the flag, so it
     * fires once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    // Playlist we are managing
    private Playlist playlist;

    // Blinks the current time while playback is paused
    private BlinkController blinker;
    /**
     * Toggled on every blinker tick; the tick shows the time view when this is true and hides it
     * when false, so visibility alternates.
     */
    private boolean blinkVisible;

    /**
     * Created with the activity on the main thread, so background tasks and callbacks post their
     * UI work through it to run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * One reused Toast, so a new message replaces the text of the one on screen instead of queuing
     * another.
     */
    private Toast toast = null;

    /**
     * Background color of the music controls, taken from the toolbar swatch when one is available.
     */
    private int musicControlsColor;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
     * replaces this initial value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Muted variant of accentColor, computed in applyThemeColors.
     */
    private int themeColor = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private ConnectionTask connectionTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Defaults to STREAM and is reread from PodcastPreferences in each onStart.
     */
    private PlayerMode streamSource;

    /**
     * Builds the blinker with a tick that flips the current time view between visible and
     * invisible; the tick does nothing until the time view has been looked up.
     */
    public Radio183798() {
        this.blinker = new BlinkController(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.streamSource = PlayerMode.STREAM;
    }

    /**
     * Formats an item as the listening_to string: title, then any of artist, album and year in
     * parentheses, then the URI for remote items. Example: title Song, artist Band, no album, year
     * 1999 gives Song (Band, 1999), and a remote item with uri U gives Song (Band, 1999) U. With
     * no title the URI alone is used, and a null item gives an empty argument.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            trackInfo = audioItem.title;

            if (trackInfo != null && trackInfo.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three fields is non-empty,
                // and commas go only between the fields present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";

                    if (hasArtist) {
                        trackInfo += artist;

                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                // Remote items also carry their URI after a space, so the shared text includes the
                // stream address.
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackInfo = audioItem.uri;
            } else {
                trackInfo = "";
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    // Request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        // The pending fields are stored first so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can finish the request later; they go back to -1 once it runs or is
        // declined.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Without storage write permission, either explain first or ask directly; the request code
        // is the type, so onRequestPermissionsResult maps 1, 2 and 3 back to the matching
        // RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is read when the button is pressed
                                        // and equals type unless another request replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Radio183798.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    // Any button other than positive abandons the request.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: map 1, 2 and 3 to the RingtoneManager types and set the
            // sound now; any other type does nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio183798_PlaylistManager to load the saved playlist file, accepting a copy no older
     * than allowedAge milliseconds; the reply comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long allowedAge) {
        Intent intent = new Intent("con.tube.video.download.play.Radio183798.PlaylistManager.action.LOAD",
                null, this, Radio183798_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME",
                "Radio183798_playlist.json");
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        startService(intent);
    }

    /**
     * True for a non-null string that differs from lastErrorHtml; onPrepareDialog passes a stream
     * URI, so a URI whose last lookup failed shows empty stats without a new request.
     */
    private boolean isNewErrorHtml(final String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * statusText is set before the view lookup so the text is kept even when the view is not there
     * yet; the view is looked up lazily and cached.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        // Callers set trackTitleView to null to force a fresh lookup, which also makes
        // updatePlaybackUi rewrite the title.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up and caches the time view on first use; does nothing if the layout has none.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows one of play or pause when both buttons exist: pause only when updateEnabled is true
     * and the service holds this playlist, play otherwise. Passing false forces the play button,
     * as the Paused and Stopped states do.
     */
    private void updatePlayPauseButtons(final boolean updateEnabled) {
        final boolean isPlaying = (updateEnabled
                && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws, so
     * callers must pass one of the three types.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use with empty text and
     * reused after that.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio183798.this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; the result arrives in onActivityResult with request code 50, where the request
     * continues to the storage permission step.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:con.tube.video.download.play"));
                                // Request code checked in onActivityResult()
                                startActivityForResult(intent, 50);
                                break;

                            // Declining drops the pending request.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Called once permissions are settled. Checks in order: external storage mounted, playlist
     * present, index valid, not a live stream, and telephony for the ringtone type; each failure
     * shows a long toast and stops. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Exit if no external storage is available.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            // An invalid index yields null, handled below with the could-not-get-item toast.
            AudioItem audioItem = (this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);

            if (audioItem != null) {
                // Live streams are refused with a toast naming the requested sound type.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Since this device has no telephony capability, we can't
                    // set a ringtone.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the index on the activity playlist first so saveListState keeps it even if playback
     * cannot start yet. The item comes from the adapter, so nothing plays before refreshList has
     * set one; with an item and a service, the playlist is pushed to the service and a play intent
     * carrying TRACK_INDEX is sent.
     */
    private void playTrackAt(final int i) {
        // Update the current track index so we can save it on exit
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }

        // If list already configured, start playback
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(i);
        }

        if (audioItem == null) {
            // Not ready to start playing yet
            return;
        }

        // Start playback with track index
        if (this.audioService != null) {
            // Sync service playlist to activity playlist
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", i);
            startService(intent);

            // Track name display may have changed
            // so demand a fresh text string.
            this.trackTitleView = null;
            // When not yet bound, the play intent is reused for binding and serviceBindRequested
            // stops onStart from binding again; otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Starts a rebuild of the playlist: an empty playlist carrying this activity's name, order and
     * repeat settings is placed in the manager's shared slot, then EXPAND passes the four track
     * resource arrays and asks for the result to be saved. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("con.tube.video.download.play.Radio183798.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio183798_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio183798/radio_playlist_357615_10265_183798";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // setLoadedPlaylist is the handoff to the manager; the receiver reads the expanded result
        // back with getLoadedPlaylist.
        Radio183798_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio183798_track_files);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio183798_track_titles);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio183798_track_descriptions);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio183798_track_types);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME",
                "Radio183798_playlist.json");
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards just swaps in the current playlist,
     * then scrolls to the position saved by saveListState, or 0 when none is stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            final PlaylistAdapter adapter;

            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(
                        this, this, this, this.playlist,
                        R.layout.audio_list_row_radio183798);

                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending auto-play starts track 0 when the service is stopped, or paused on a
            // different playlist; a pause on this playlist keeps the user's track. The flag is
            // cleared either way, so it fires once.
            if (autoPlayPending && this.playlist != null &&
                    this.audioService != null) {
                final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() &&
                                !isCurrentPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Writes to the activity's private preferences the first fully visible row (0 when none is
     * fully visible, for example an empty list) and, with a playlist, its player state name and
     * current index. commit() writes synchronously, so the values are stored before the caller
     * continues.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int lastViewedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastViewedPosition == RecyclerView.NO_POSITION) {
                lastViewedPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", lastViewedPosition);

                    if (this.playlist != null) {
                        edit.putString("playerState",
                                this.playlist.playerState.name());
                        edit.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Sets the order on both the activity playlist and the service playlist, since they can be
     * separate objects, then stores its name under PLAYLIST_MODE in the shared AudioActivity
     * preferences and toasts msg if one is given.
     */
    private void setPlaylistMode(final Playlist.PlaybackOrder newMode, final String msg) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = newMode;
        }

        Playlist list = null;

        if (this.audioService != null) {
            list = this.audioService.getPlaylist();
        }

        if (list != null) {
            list.playbackOrder = newMode;
        }

        final SharedPreferences prefs = this.getSharedPreferences(
                "con.tube.video.download.play.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service gets it through
     * setRepeatMode, the activity playlist directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        final SharedPreferences prefs = this.getSharedPreferences(
                "con.tube.video.download.play.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Falls back from the activity playlist's order to the service's, then to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playlistMode = null;

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaybackOrder();
            } else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state;
     * UI updates and service broadcasts are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (this.audioService != null && this.playlist != null) {
            return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Before Android M apps need no runtime grant to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; otherwise any phone type
     * except NONE counts.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) Radio183798.this.getSystemService(
                Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; if the menu is not built yet,
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and cancels any remembered start request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Runs only while the service holds this playlist. When the service is active, it fills in the
     * title if the cached view was cleared, shows the position or 0:00, and starts progressUpdater
     * one second later while playing; otherwise the time shows 0:00. The buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                if (trackTitleView == null) {
                    // Show the current track title
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                final int position = this.audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying() &&
                        currentTimeView != null) {
                    currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Places the activity playlist in the manager's shared slot and asks the manager to write the
     * file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("con.tube.video.download.play.Radio183798.PlaylistManager.action.SAVE", null,
                this, Radio183798_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME",
                "Radio183798_playlist.json");
        Radio183798_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    // Hands a newly loaded or expanded playlist to the service,
    // keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Only runs with a service and a new playlist; if the service has no playlist, the new one
        // is handed over without any index mapping.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureDefaults();

                // When the service playlist matches ours, the index mapping is skipped and only
                // the playback state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service holding an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: if the service's index 4 still holds its current item, 4 is reused;
                    // if that slot now holds something else, the item is looked up in the new list
                    // with indexOf, then indexOfUri, giving -1 when absent.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Reuse current index if it is still the same as current audio item
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    this.audioService.getCurrentItem())) {
                        final AudioItem audioItem = this.audioService.getCurrentItem();

                        // Otherwise get current index from the new playlist.
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied whenever the service already had a
                // playlist.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // Reached unless the service was holding an unrelated playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Receives the bound AudioService, refreshes the UI and restarts the blinker when this
     * playlist is paused, then reconciles playlists: an empty service list gets ours, a service
     * list for the same playlist replaces ours, and any other list is left alone.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder serviceBinder) {
            // The service instance is read from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Make sure blinker is blinking if playback is paused
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If service has no list of its own, assume it is ours.
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean hasPlaylist =
                        (servicePlaylist != null && servicePlaylist.size() != 0);

                // hasPlaylist is false for a null or empty service list.
                if (!hasPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use service's copy instead
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A deferred auto-play runs now that the service can take it, under the same
                // condition as above, and runs only once.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService is reset in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and switches it to this activity's cache file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("Radio183798_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            connectionTask = null;
        }
    };

    /**
     * Polls the service position once per second while it plays and stops rescheduling when
     * playback ends. Without a seek bar only the time text updates and the loop posts on the time
     * view; with one, the bar also moves and the loop posts on the bar.
     */
    private final Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (progressBar == null) {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the static checker shared by all instances, passing the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched, and cancelling it
     * cancels the task. Dialog 2 shows the info view; its button and its cancel both clear
     * showingTrackInfo so it is not reshown after recreation. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                final String progressMessage = getString(R.string.getting_track_info);

                ((ProgressDialog) dialog).setMessage(progressMessage);
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // removeDialog discards the managed dialog, so it is built fresh the
                            // next time id 3 is shown.
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the stored fields into trackInfoView, hiding each section whose text is
     * empty. For dialog 3, starts the fetch for trackInfoItem, so showing dialog 3 is what
     * launches the request.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title still shows a placeholder string, while the other sections
                    // disappear when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The heading, separator line and text of each section toggle together, so an
                // empty artist leaves no blank heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The shoutcast section holds the listener stats text built in showTrackInfo and
                // is empty for non-stream tracks.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // When a description exists, the saved scroll offset is reapplied.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so scrollTo runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            final AudioItem item = this.trackInfoItem;

            if (item != null) {
                // Live streams fetch listener stats, unless this URI is the one whose last lookup
                // failed, in which case the dialog opens at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // The callback keeps the item so the dialog title can combine the item
                        // title with the stream's song title.
                        final MetadataTask metadataTask = new MetadataTask(new Radio183798StatsCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    final Radio183798TrackInfoCallback callback = new Radio183798TrackInfoCallback(this, item);

                    // Asset tracks are read from the app's assets through a file descriptor;
                    // example: folder radio and uri a.mp3 open radio/a.mp3, and a null or empty
                    // folder opens a.mp3. Other tracks are fetched from their URI.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            final String fileName = item.uri;
                            final String folder = this.playlist.folder;
                            final String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fetch is dropped and
                            // Radio183798AssetFallback is posted to show the title and description
                            // alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio183798AssetFallback(this, item));
                            }
                        }
                    } else {
                        final MetadataFetchTask urlTask = new MetadataFetchTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No item to describe: the posted notice closes the progress dialog and shows an
                // error toast.
                handler.post(new Radio183798NoTrackNotice(this));
            }
        }
    }

    /**
     * toolbarColor -1 means derive the accent from the toolbar theme's text color, keeping the
     * current accent if no theme is set. The muted themeColor is derived from the accent, then the
     * accent tints the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColors(final int toolbarColor) {
        // Set our accent color
        if (toolbarColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = toolbarColor;
        }

        // Set our theme color
        themeColor = accentColor;

        final int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getMutedTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(
                    this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(
                    this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        final TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(this.accentColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);

        if (stopIcon != null) {
            stopIcon.setColorFilter(
                    this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called by the metadata callbacks with a stream's stats or empty stats. It clears the pending
     * fetch at once, then posts the UI work to the handler: close the progress dialog, build the
     * title and listener text, blank artist, album and year, reset the scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            public final void run() {
                removeDialog(3);

                final String separator = System.getProperty(
                        "line.separator");

                // Set dialog title to track title
                // with status text below it
                if (stats == null ||
                        stats == StreamStats.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    // Example: item title Jazz and song title Blue give Jazz, a blank line, then
                    // Blue, because two line separators are inserted.
                    if (stats.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title
                                + separator + separator
                                + stats.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Five lines: online or offline from status (any nonzero status is online),
                    // current and unique listeners, peak, max, and bitrate, each filled into its
                    // string resource.
                    trackInfoShoutcast = (
                            (stats.status != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)
                            ) + separator
                                    + getString(R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners) + separator
                                    + getString(R.string.metadata_peak_listeners,
                                    stats.peakListeners) + separator
                                    + getString(R.string.metadata_max_listeners,
                                    stats.maxListeners) + separator
                                    + getString(R.string.metadata_bitrate,
                                    stats.bitrate));
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // Make sure we start at the top of the description text
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(2);
                isNewErrorHtml(item.uri);
            }
        });
    }

    /**
     * Builds and shows a one-off dialog with the message; the click listener is passed to both a
     * and b on the builder, and each listener given here acts only on BUTTON_POSITIVE and treats
     * any other which value as a refusal.
     */
    private void showConfirmDialog(final String confirmMessage,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .a(confirmListener)
                .b(confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Dispatches the control buttons by view id; transport actions go to the service as intents,
     * while prev and next move only the activity playlist when the service holds another list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Play first gives the service this playlist, then asks it to start at the
                // playlist's current index, or 0 with no playlist; nothing happens until the
                // service is bound.
                if (this.audioService != null) {
                    // Sync service to our list, and start playing with index.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    final Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause the audio
                    startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the service changes track; otherwise only the
                // activity playlist's current index moves and the rows are redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    // Advance service playlist to the next track
                    this.startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, with a toast for the new state.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the
                // mode is read as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    public void onItemClick(final int index) {
        // Negative indexes are ignored; others go to playTrackAt, which also needs the adapter to
        // have an item there.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int index) {
        // Each menu item stores the track index as its item id and the action in its group id: 6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes
        // both. Nothing is added for an invalid index.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the return from the write-settings screen: if the grant is now
        // present and a request is pending, it restarts at setRingtoneWithPermission for the
        // storage step; if not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // See if the user turned on manage settings.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request code is the ringtone type from setRingtoneWithPermission; with a grant the
        // stored track becomes that sound. A denial or an empty result does nothing, and the
        // pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Inflates the radio controls into the stub, wires the buttons and list, restores the
        // track info and menu flags from saved state, then either builds the playlist directly or
        // asks the manager for it; finally it sets the volume stream, loads the content ad and
        // applies theme colors.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio183798_activity_title);

        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            controlStub.setInflatedId(View.NO_ID);

            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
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

        // Set up RecyclerView to manage playlist
        final boolean hasFixedSize = true;

        // The list and its layout manager are set up before any playlist work, since refreshList
        // and saveListState use them.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(hasFixedSize);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeId == -1) {
            this.themeId = PlayerLabels.getLabelIndex(this);
        }

        boolean savedInstanceShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // Both showingTrackInfo and the local copy take the saved flag; the local copy is also
            // set when a fetch was pending, and either one switches loadPlaylist below to max age
            // 0.
            showingTrackInfo = savedInstanceShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring lastErrorHtml keeps a failed stream URI from being queried again after
            // recreation.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null) {
                savedInstanceShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // After an orientation change, restore the status text.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Menu flags are restored so a refresh spinner started before recreation reappears
            // once the menu is rebuilt.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.autoPlayPending = false;

        // Only starts a load or build when the manager is idle; if it is already loading or
        // expanding, its broadcast reaches the receiver registered in onStart.
        if (!Radio183798_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio183798_track_types,
                    R.array.Radio183798_track_files);

            if (this.playlistExpandable) {
                // An expandable playlist keeps the refresh action and is loaded asynchronously,
                // with PLAYLIST_NOT_LOADED leading on to expandPlaylist; 0 instead of 86400000 (24
                // × 60 × 60 × 1000 ms) is passed when track info was showing or being fetched.
                this.needRefreshAction = true;

                // Have PlaylistManager service load the playlist from disk,
                // accepting a copy up to 24 hours old.
                loadPlaylist(!this.showingTrackInfo && !savedInstanceShowingTrackInfo ?
                        86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays and shown
                // at once, without the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio183798/radio_playlist_357615_10265_183798";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio183798_track_files,
                        R.array.Radio183798_track_titles,
                        R.array.Radio183798_track_descriptions,
                        R.array.Radio183798_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playbackOrder = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the saved values are
            // already in place.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio183798_track_types,
                                R.array.Radio183798_track_files);
            }

            // Shows the spinner for an expansion already under way, so the new menu reflects it.
            if (Radio183798_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady may apply other colors later.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity comes back, an expandable playlist resumes from the manager's recorded
        // status: EXPANDED triggers a fresh expansion and SAVED reloads the file with the 24-hour
        // limit; other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus plStat = Radio183798_PlaylistManager.readStatus(this);

            if (plStat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStat == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart reads the play mode, binds the audio service once, registers the three receivers
        // once each and refreshes the playback UI; onStop reverses each step so the pairs stay
        // balanced.
        this.streamSource = PodcastPreferences.getPlayMode(this);

        // Connect to services as needed
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("con.tube.video.download.play.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // A null field means not registered; onStop nulls each receiver after unregistering it.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "con.tube.video.download.play.broadcast.STATE_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver =
                    new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver =
                    new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver =
                    new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the track info fields, any fetch in progress, the error URI, the menu flags and
        // the status text under the keys onCreate reads back.
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while it is shown; otherwise
        // the key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollLayout = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollLayout != null) {
                this.trackInfoScrollY = scrollLayout.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // So it can be restored after an orientation change.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // cache syncing, unbinds the service and unregisters the receivers, nulling each so
        // onStart sets them up again.
        super.onStop();

        if (this.playlistExpandable && !Radio183798_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBindRequested covers a bind that has not connected yet, so the connection is
        // released in that case too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped; the null title view makes the next updatePlaybackUi reload the
        // title.
        this.trackTitleView = null;
        this.progressBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stops blinking, cancels a running track info task and drops the service reference.
        super.onDestroy();
        this.blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays in the action bar only when shareInActionBar is set; the refresh item is
        // kept only with needRefreshAction, and a spinner requested before the menu existed starts
        // now that refreshMenuItem is known.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Holding the item lets showRefreshProgress and hideRefreshProgress swap its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Local options menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handles share, stop, refresh, shuffle, repeat and go-to-track items; any item not marked
        // handled also goes to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String trackInfo = "";

                // With an active service, shares its now-playing text (unless it is the no_track
                // placeholder) plus the current item's URI if remote; otherwise shares the
                // activity's current item; if both give nothing, shares the player label.
                if (this.audioService != null && this.audioService.isActive()) {
                    // Details of audio currently playing
                    final String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = this.audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }

                        trackInfo += audioItem.uri;
                    }
                } else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    // Details about the item we would play if user chooses to press "play"
                    final AudioItem audioItem = this.playlist.getCurrentItem();
                    trackInfo = buildListeningText(audioItem);
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            PlayerLabels.getLabel(this, this.themeId));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets refreshList return to it after the
                // expanded playlist arrives.
                saveListState();

                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id holds the track index and the group id holds the action, as set in
     * onCreateTrackMenu. Groups 1 to 3 go through the write-settings screen first when that
     * grant is missing, then through the storage permission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int index = -1;

        // An item id of -1 carries no track index and goes to the superclass; unknown group ids
        // return the superclass result directly.
        if ((index = item.getItemId()) != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // A disabled flag ignores the item but still reports it handled.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (this.shareEnabled) {
                        String trackInfo = "";
                        // exitCode 1 marks that an error toast was already shown, so no share
                        // intent is sent.
                        int exitCode = 0;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);

                            if (audioItem != null) {
                                final String listeningTo = buildListeningText(audioItem);

                                // Falls back to the player label when the built text is empty.
                                trackInfo = listeningTo.length() != 0 ? listeningTo :
                                        getString(R.string.listening_to, PlayerLabels.
                                                getLabel(Radio183798.this, Radio183798.this.themeId));
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                exitCode = 1;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            exitCode = 1;
                        }

                        if (exitCode == 0) {
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Showing dialog 3 is what starts the fetch: onPrepareDialog reads
                            // trackInfoItem and launches the matching task.
                            this.trackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // 11 and 12 download a cacheable, non-live track; a bound cache service gets
                    // requestDownload with true or false as its last argument, otherwise a
                    // DOWNLOAD intent carries the same URI with AUTOPLAY true or false.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the item is ignored.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // 14 and 15 both just play the row.
                    playTrackAt(index);
                    break;

                case 15:
                    playTrackAt(index);
                    break;

                case 16:
                    // 16 and 17 pause or stop only when the row is the service's current track on
                    // this playlist.
                    if (this.audioService != null && this.playlist != null &&
                            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(index))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass()));
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null &&
                            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(index))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass()));
                    }
                    break;

                case 18:
                    // 18 restarts the row: if it is the service's current track, the service is
                    // reset and its saved cache progress zeroed; otherwise only the saved progress
                    // is zeroed, which needs the bound cache service. Rows are redrawn when
                    // something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistChanged = false;

                        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(index))) {
                            // Restart the audio from the start
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }

                            playlistChanged = true;
                        } else if (this.audioCacheService != null) {
                            // Reset the saved progress to the start
                            this.audioCacheService.setProgress(
                                    this.playlist.getUri(index), 0);

                            playlistChanged = true;
                        }

                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // 19 deletes the cached file, directly when the cache service is bound or
                    // through a DELETE intent otherwise.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "con.tube.video.download.play.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown option
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            // Unknown option
            handled = false;
        }

        if (handled) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Write the list state to preferences.
        saveListState();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains the instance; the next onPause clears it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text color is passed on,
        // where -1 again means derive it from the toolbar theme.
        if (swatchColor != -1) {
            musicControlsColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces the activity's, is
     * synced to the service and shown; a missing saved playlist triggers expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A playlist was just loaded from disk. If the service
                // has no list or is playing ours, hand it the new copy.
                final boolean syncList = (Radio183798.this.audioService != null &&
                        (Radio183798.this.audioService.getPlaylist() == null ||
                                Radio183798.this.audioService.getPlaylist().isSamePlaylist(
                                        Radio183798.this.playlist)));
                // Every loaded playlist starts with repeat OFF and keeps the order the user had.
                final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistMode = Radio183798.this.getPlaylistMode();
                final Playlist loadedPlaylist =
                        Radio183798_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    Radio183798.this.playlist = loadedPlaylist;
                    Radio183798.this.playlist.repeatMode = newMode;
                    Radio183798.this.playlist.playbackOrder = playlistMode;

                    // syncServicePlaylist maps the service's track into the new list before
                    // refreshList draws it; the list is then handed to savePlaylist.
                    Radio183798.this.syncServicePlaylist(Radio183798.this.playlist);
                    Radio183798.this.refreshList();
                    Radio183798.this.savePlaylist();

                    if (syncList) {
                        Radio183798.this.audioService.setPlaylist(Radio183798.this.playlist);
                        Radio183798.this.audioService.playerType = 3;
                    }

                    Radio183798.this.updatePlaybackUi();

                    // The blinker restarts if the service is paused on this playlist, as in
                    // onServiceConnected.
                    if (Radio183798.this.audioService != null &&
                            Radio183798.this.isCurrentPlaylistPlaying() &&
                            (Radio183798.this.audioService.
                                    getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Make sure blinker is on if playback is paused
                        if (Radio183798.this.blinker != null) {
                            Radio183798.this.blinker.start();
                        }
                    }
                }
            } else if ("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No existing playlist, or one already failed to load.
                expandPlaylist();
            } else if ("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as PLAYLIST_LOADED, except the expanded list is not saved here, since
                // EXPAND was already asked to save, and the spinner is hidden even when no
                // playlist came back.
                final boolean syncList = (Radio183798.this.audioService != null &&
                        (Radio183798.this.audioService.getPlaylist() == null ||
                                Radio183798.this.audioService.getPlaylist().isSamePlaylist(
                                        Radio183798.this.playlist)));
                final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistMode = Radio183798.this.getPlaylistMode();
                final Playlist expandedPlaylist =
                        Radio183798_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    Radio183798.this.playlist = expandedPlaylist;
                    Radio183798.this.playlist.repeatMode = newMode;
                    Radio183798.this.playlist.playbackOrder = playlistMode;

                    Radio183798.this.syncServicePlaylist(Radio183798.this.playlist);
                    Radio183798.this.refreshList();

                    if (syncList) {
                        Radio183798.this.audioService.setPlaylist(Radio183798.this.playlist);
                        Radio183798.this.audioService.playerType = 3;
                    }
                }

                Radio183798.this.hideRefreshProgress();
            } else if ("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("con.tube.video.download.play.Radio183798.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "con.tube.video.download.play.PlaylistManager.extra.STATUS");

                // Only ERROR_EXPANDING acts, stopping the refresh spinner; other statuses are
                // ignored.
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    /**
     * Listens for the ringtone service's success and error broadcasts but changes nothing on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update here
            } else if ("con.tube.video.download.play.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update here
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the controls, ignoring every one of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (Radio183798.this.isCurrentPlaylistPlaying()) {
                if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra(
                            "con.tube.video.download.play.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);

                    final AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing: shows the new title and the pause button, stops blinking with
                        // the time visible, and zeroes the bar and time.
                        case Preparing:
                            if (audioService != null) {
                                // Show the current track title
                                Radio183798.this.setTrackTitle(Radio183798.this.audioService.getNowPlayingText());
                            }

                            Radio183798.this.updatePlayPauseButtons(true);

                            // Make sure blinker is off
                            if (Radio183798.this.blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing: updatePlaybackUi restarts the progress loop and title, then
                        // pause is forced visible and blinking stops.
                        case Playing:
                            updatePlaybackUi();

                            // In case we need to set play button to pause.
                            updatePlayPauseButtons(true);

                            // Make sure blinker is off
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused: shows play and blinks the time until another state stops it.
                        case Paused:
                            // In case we need to set pause button to play.
                            Radio183798.this.updatePlayPauseButtons(false);

                            // Make sure blinker is on while paused
                            if (Radio183798.this.blinker != null) {
                                Radio183798.this.blinker.start();
                            }
                            break;

                        // Stopped: looks up the seek bar if needed, zeroes it and the time, shows
                        // play, stops blinking, and clears a real track title while keeping the
                        // no_track placeholder.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            // Set the seek bar and current time indicator to 0
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            Radio183798.this.setCurrentTimeText("0:00");

                            Radio183798.this.updatePlayPauseButtons(false);

                            // Make sure blinker is off
                            if (Radio183798.this.blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                // Clear the previous track name.
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The adapter rebinds after every state change so rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar when present and always set the time text; a
                    // missing extra reads as 0.
                    if (progressBar != null) {
                        final int position = intent.getIntExtra(
                                "con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        final int position = intent.getIntExtra(
                                "con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".
                        equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "con.tube.video.download.play.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string; with the service stopped and a real
                    // title showing, the text is blanked instead, matching the Stopped case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        // Clear the previous track name.
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("con.tube.video.download.play.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra(
                            "con.tube.video.download.play.extra.ERROR_MESSAGE");

                    // Errors replace the title with the message; a null message is ignored.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player: it clears
     * downloaded flags whose files cannot be confirmed, queues auto-downloads, and sets PLAYING,
     * STREAMING, PAUSED or STOPPED on entries. It returns whether any entry changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        CacheSyncTask() {
        }

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio183798 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            String streamURI;
            boolean isPlaying;
            boolean isCurrent;
            boolean changed = false;

            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if (owner.playlist != null &&
                    owner.audioCacheService != null) {
                // With verification off every downloaded flag is cleared; with it on, a flag
                // survives only for a non-empty URI whose cache file exists.
                boolean onWiFi = CachePreferences.shouldVerifyFiles();
                boolean autoDownload = CachePreferences.isAutoDownload();

                if (owner.audioService != null) {
                    isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, isPlaying is false and isCurrent
                    // has no effect on either branch below.
                    AudioItem streamAudioItem = (isPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty());

                    // The loop checks isCancelled on every item, so onStop's cancel ends the pass
                    // early.
                    for (int audioIndex = 0,
                         audioCount = owner.playlist.size();
                         audioIndex < audioCount && !isCancelled(); audioIndex += 1) {
                        AudioItem audioItem = owner.playlist.getItem(audioIndex);

                        if (audioItem == null) {
                            continue;
                        }

                        streamURI = audioItem.uri;
                        isCurrent = audioItem.isSameTrack(streamAudioItem);

                        if (owner.audioCacheService.contains(streamURI)) {
                            CacheItem cacheItem =
                                    owner.audioCacheService.getItem(streamURI);

                            if (cacheItem.downloaded) {
                                if (!onWiFi ||
                                        owner.audioCacheService == null ||
                                        streamURI == null || streamURI.
                                        length() <= 0 || !(new File(owner.
                                        audioCacheService.getFilePath(streamURI))).exists()) {
                                    // Clear the downloaded flag
                                    owner.audioCacheService.setDownloaded(streamURI, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState oldStatus = cacheItem.state;

                            // A QUEUED entry is downloaded when auto-download is on and the item
                            // is cacheable and not live; a PLAYING or STREAMING entry that is not
                            // the service's current track goes back to STOPPED.
                            if (autoDownload && oldStatus ==
                                    CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() &&
                                        !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.requestDownload(
                                            audioItem.uri, false, false);
                                }
                            } else if ((oldStatus ==
                                    CacheItem.CacheState.PLAYING ||
                                    oldStatus ==
                                            CacheItem.CacheState.STREAMING) &&
                                    (!isPlaying || !isCurrent)) {
                                // Clear the playing/streaming indicator.
                                owner.audioCacheService.setStatus(
                                        streamURI, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (isPlaying && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(
                                            streamURI, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    owner.audioCacheService.setStatus(
                                            streamURI, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(
                                        streamURI, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else { // audioService is null
                    // Without the service, only the downloaded flags are checked.
                    for (int audioIndex = 0, audioCount = owner.playlist.size();
                         audioIndex < audioCount && !isCancelled(); audioIndex += 1) {
                        AudioItem audioItem = owner.playlist.getItem(audioIndex);
                        if (audioItem == null) {
                            continue;
                        }

                        streamURI = audioItem.uri;

                        if (owner.audioCacheService.contains(streamURI)) {
                            CacheItem cacheItem =
                                    owner.audioCacheService.getItem(streamURI);

                            if (cacheItem.downloaded) {
                                if (!onWiFi ||
                                        owner.audioCacheService == null ||
                                        streamURI == null ||
                                        streamURI.length() <= 0 || !(new File(
                                        owner.audioCacheService.getFilePath(streamURI))).exists()) {
                                    // Clear the downloaded flag
                                    owner.audioCacheService.setDownloaded(
                                            streamURI, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unbox it from Object.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object changed) {
            final boolean hasChanged = ((Boolean) changed).booleanValue();

            // Rows are redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && hasChanged) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter =
                            owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
