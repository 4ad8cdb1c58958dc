/*
 * Presents a radio playlist screen: the track list is built from resource arrays or loaded and
 * expanded by Radio183797_PlaylistManager, shown in a RecyclerView, and played by a bound
 * AudioService that receives play, pause, stop, previous and next intents. Receivers registered in
 * onStart feed player state, position and title changes, plus playlist load, expand and error
 * results, back into the views. Click handlers, receivers and the service connection share the
 * playlist, audioService and binding flags, and most actions first check that the service holds
 * this screen's list. onCreate chooses the playlist source, onStart binds and registers, and
 * onStop saves, unbinds and unregisters.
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

import con.tube.video.download.play.Playlist.AdvanceReason;
import con.tube.video.download.play.Playlist.PlaybackOrder;
import con.tube.video.download.play.Playlist.PlaylistExpander;
import con.tube.video.download.play.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's
 * item-click and track-menu listener, so row taps start playback and long presses build the
 * per-track context menu handled in onContextItemSelected.
 */
public class Radio183797 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing this activity and a style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group ids. onCreateTrackMenu passes the track position as the item id, so
     * onContextItemSelected switches on the group and reads the position back from getItemId; the
     * values only need to stay distinct from one another.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_PLAY_NEXT = 11;
    private static final int MENU_ITEM_CACHE = 12;
    private static final int MENU_ITEM_CACHE_CANCEL = 13;
    private static final int MENU_ITEM_CACHE_PLAY = 14;
    private static final int MENU_ITEM_CACHE_QUEUE = 15;
    private static final int MENU_ITEM_CACHE_PAUSE = 16;
    private static final int MENU_ITEM_CACHE_STOP = 17;
    private static final int MENU_ITEM_CACHE_RESET = 18;
    private static final int MENU_ITEM_CACHE_DELETE = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate number
     * space from the request codes below, so equal values do not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // Request codes for permissions
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * These codes go to requestPermissions and are also kept in pendingRequestCode;
     * onRequestPermissionsResult and requestSavePermission map each one to the matching
     * RingtoneManager type.
     */
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult uses it to resume the pending ringtone
     * request once permission is present.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * -1 means not yet resolved; onCreate fills it from PlayerLabels, and both share paths use it
     * to pick the fallback label when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Remember which ringtone action is waiting and for which item while a permission dialog or
     * the settings screen is open; -1 in either means nothing is pending. onContextItemSelected
     * stores the track position in pendingType.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created once and reused by showToast, so each new message updates the same Toast object
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * The list this screen shows; onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, and the playlist manager's broadcasts replace it after
     * loading or expanding.
     */
    private Playlist playlist;
    /**
     * Set only through the binder in onServiceConnected, so it stays null until the first
     * connection and every caller checks it before sending intents.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until the connection arrives; onStart checks it with serviceBound so a
     * second bind is not started, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    private AudioService.PlaybackState playbackState;
    private AudioServiceReceiver audioReceiver;
    /**
     * Track-info dialog state: these fields are filled by showTrackInfo or the track-info
     * callback, read in onPrepareDialog, and written to and read back from the saved-instance
     * bundle so an open dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched: set before showDialog(PROGRESS_DIALOG), consumed in
     * onPrepareDialog, cleared when results arrive, and parcelled into the saved state.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog can cancel it; cleared
     * when the results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose metadata request failed with NO_STATS or NO_ANSWER;
     * onPrepareDialog skips a new request for that same uri. volatile so a write from any thread
     * becomes visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Feature switches for the context and options menus; none of them is reassigned in this
     * class, so the ringtone, notification and alarm entries are not added, share stays in the
     * track menu and the share options item is removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareInMenuEnabled = true;
    private boolean shareOnActionBar = false;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides between
     * loading a saved list and building one in place, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 if the player
     * is idle on another list; each of those places clears it after one check.
     */
    private boolean needsRefresh;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingConfig;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until the menu is created or when refresh is removed,
     * in which case spinner requests are deferred through progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu shows it
     * once the item is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
     */
    private boolean refreshAction;

    /**
     * View references are looked up lazily on first use and cleared in onStop so they are found
     * again after the screen returns.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    /**
     * Flipped by the blinker runnable on each tick so the elapsed-time text alternates between
     * visible and invisible while paused.
     */
    private boolean blinkState = false;
    private int toolbarColor;
    private int toolbarTextColor = (int) 0xdfffffff;
    private int toolbarTint = (int) 0xdfffffff;
    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity; used to move dialog changes out of callbacks.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing; saved with the
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    private int rotation = -1;

    /**
     * Reports this screen to analytics under the fixed type "Radio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the share text for one track: its title, then a parenthesised list of the present
     * artist, album and year fields, then the uri for remote tracks, all wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem track) {
        // Starts empty, so a null track still yields the listening_to text with an empty argument.
        String s = "";
        if (track != null) {
            s = track.title;
            if (s != null && s.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum =  album != null && album.length() > 0;
                boolean hasYear =  year != null && year.length() > 0;
                // Parentheses appear only when at least one field is present, joined with ", " in
                // artist, album, year order; for title "Song", artist "A", no album, year "1999"
                // the text is "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // Remote tracks get a space and their uri appended, so the example above becomes
                // "Song (A, 1999) " followed by the uri.
                if (track.isRemote()) {
                    if (s.length() > 0)
                        s += " ";
                    s += track.uri;
                }
            }
            else {
                // Without a title the uri alone is used, with no parentheses or extra fields; a
                // missing uri leaves the text empty.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    s = track.uri;
                }
                else {
                    s = "";
                }
            }
        }

        // The track text always passes through the listening_to format before being returned.
        return getString(R.string.listening_to, s);
    }

    /**
     * Ensures external storage write permission before setting a track as a sound. When missing,
     * it either shows a rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult, which reads pendingType; when already granted it calls
     * setAsRingtone at once.
     */
    private void requestSavePermission(int requestCode, int ringtoneType) {
        // Stored first because the dialog buttons and the permission callback run later and read
        // these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks the user first; only the positive button goes on to the
            // system permission request, using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio183797.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than positive drops the pending
                                        // request, so a later onActivityResult or permission
                                        // result does not replay it.
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also drops the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingType = -1;
                            }
                        });
            }
            else {
                // No rationale needed: request immediately, tagged with the caller's request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already held: map the request code to the RingtoneManager type and act on
            // the stored item position; unknown codes do nothing.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST_CODE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after immediate use, since no callback will come back for this request.
            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillisecs is passed
     * through, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. Callers pass 0 or 24*60*60*1000 = 86,400,000 ms, one day.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("con.tube.video.download.play.Radio183797.PlaylistManager.action.LOAD",
                null, this, Radio183797_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio183797_playlist.json");
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Turns stream stats into track-info text and opens the info dialog. The task and pending
     * references are cleared first, and the dialog work is posted to the handler so it runs on the
     * activity's thread.
     */
    private void showTrackInfo(final AudioItem track, final StreamStats stats) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded before the info dialog is shown, so the
                    // next fetch gets a freshly created one.
                    removeDialog(PROGRESS_DIALOG);
                    // Stats are compared by reference with StreamStats.empty(), which the error
                    // callback and the repeated-bad-uri path pass when there is nothing to show.
                    if (stats != null && stats != StreamStats.empty()) {
                        final String nl = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song, e.g. "Station", "", "Song" on three lines;
                        // otherwise the track title alone.
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + nl + nl + stats.getSongTitle();
                        else
                            trackInfoTitle = track.title;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by current and unique listeners, peak, maximum and bitrate, each on its
                        // own line.
                        trackInfoShoutcast = (stats.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                nl +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so these are blanked and their
                    // sections are hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies a playback order to the screen's list and to the service's list, which can be a
     * different object, and persists the enum name under PLAYLIST_MODE in the shared AudioActivity
     * preferences.
     */
    private void setPlaylistMode(PlaybackOrder mode, String infoText) {
        if (playlist != null)
            playlist.playbackOrder = mode;

        // The service's list is updated separately, since onServiceConnected only swaps in its
        // instance when both lists are the same playlist.
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null)
            sp.playbackOrder = mode;

        SharedPreferences preferences = getSharedPreferences(
                "con.tube.video.download.play.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so the stored mode is on disk when this returns.
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the indicator buttons pass a message.
        if (infoText != null && infoText.length() > 0)
            showToast(infoText);
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the local list's
     * field is set, the name is stored under REPEAT_MODE, and a message is shown if one is given.
     */
    private void setRepeatMode(RepeatMode mode, String infoText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getSharedPreferences(
                "con.tube.video.download.play.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (infoText != null && infoText.length() > 0)
            showToast(infoText);
    }

    /**
     * Builds and shows a message dialog; the single click listener handles every button and tells
     * them apart by its which argument, and the cancel listener covers back or outside-touch
     * dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows play unless the service is playing and holds this screen's list, in which case pause
     * is shown instead. Example: the service is playing another list, so play stays visible and
     * pause stays hidden.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean enablePlay = !(isPlaying && isPlayingThisPlaylist());
        // The buttons are looked up lazily, since onCreate may not have found them yet.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (enablePlay)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enablePlay)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the given value differs from the last one that
     * produced bad stream metadata.
     */
    private boolean isNewBadHtml(String html) {
        // A null argument always yields false, and a null lastBadHtml makes any non-null value
        // count as new.
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Asks the user to allow system-settings changes, which setting a sound needs on newer
     * systems. The positive button opens the system screen for this package; the result returns to
     * onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST, which continues through
     * requestSavePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:con.tube.video.download.play"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; otherwise reuses one Toast and shows the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the transport icons, track title and elapsed time to match the toolbar. The value
     * 0xffffffff selects the text color recommended by the toolbar theme; any other value is used
     * as given.
     */
    private void applyToolbarColor(int color) {
        // If the toolbar_theme attribute resolves to no theme (id 0), toolbarTextColor keeps its
        // previous value.
        if (color == 0xffffffff) {
            // Compute the theme's recommended title text color.
            int tid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tid != 0) {
                Context brightTheme = ThemeUtils.getThemedContext(this, tid);
                toolbarTextColor = ThemeUtils.getTextColor(brightTheme);
            }
        }
        else {
            toolbarTextColor = color;
        }

        // Compute an appropriate tint color.
        toolbarTint = toolbarTextColor;
        int tid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tid != 0) {
            Context baseTheme = ThemeUtils.getThemedContext(this, tid);
            toolbarTint = ThemeUtils.getMutedTextColor(baseTheme, toolbarTextColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels' colour with the text colour.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarTextColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarTextColor);

        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * needs mounted external storage, a loaded playlist and a valid position, rejects live
     * streams, and reports each refusal with a long toast naming the sound type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position becomes null and produces the could-not-get-item
                // message.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isNotGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist's folder and the type travel as extras; setting
                        // the sound is done by the service, not here.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the title in statusText before touching the view, so saved state and the Stopped
     * handling see it even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Starts a track in the bound player. The screen's list is handed to the service, autoplay is
     * turned off, and a play intent with TRACK_INDEX is sent. Nothing starts when the adapter has
     * no item at that index or the service is not yet connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is set in onCreate; the adapter exists once refreshPlaylistView has run.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying fetch the title again, since
            // it sets the title only when that view is null.
            trackTitleView = null;

            // The service can be known but not bound after onServiceDisconnected; binding with the
            // same intent brings onServiceConnected, which calls updateNowPlaying itself.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The service gets this screen's list and plays its current index, or index 0 when
                // there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list it moves the track itself; otherwise only the
                // local current index moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the move came from the user rather than from a
                    // finished track.
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // defaultPlaylistMode reads the local list's order, then the service's, then
                // SEQUENTIAL; any order other than SEQUENTIAL is switched to SEQUENTIAL.
                if (defaultPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // null mode counts as OFF.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // ContextMenu events

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 means the item did not come from the track
        // menu and goes to the superclass.
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_ITEM_RINGTONE:
                    // Without write-settings permission the settings screen comes first; both
                    // paths store the request code and position for the later callback.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_RINGTONE_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    break;
                case MENU_ITEM_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;

                case MENU_ITEM_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_ALARM_SOUND_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;

                case MENU_ITEM_SHARE:
                    // Shares the described track as plain text; an unknown position or missing
                    // list produces an error toast instead of a share.
                    if (shareInMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareTrack = playlist.getItem(position);
                            if (shareTrack != null) {
                                String howlin = describeTrack(shareTrack);
                                // Falls back to the listening_to text with the theme label when
                                // the description is empty.
                                if (howlin.length() == 0)
                                    howlin = getString(R.string.listening_to,
                                            PlayerLabels.getLabel(this, themeIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, howlin);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog, which runs when
                            // showDialog prepares the progress dialog and reads pendingTrack.
                            pendingTrack = trackItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                case MENU_ITEM_PLAY_NEXT:
                    // Only cacheable, non-live tracks are downloaded. A bound cache service gets a
                    // direct request; otherwise a DOWNLOAD intent starts it. This case passes true
                    // as the last argument and sets the AUTOPLAY extra to true, where
                    // MENU_ITEM_CACHE passes false in both places.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_ITEM_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_ITEM_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case MENU_ITEM_CACHE_PLAY:
                    // Play and queue both start the track at once through playTrack.
                    playTrack(position);
                    break;

                case MENU_ITEM_CACHE_QUEUE:
                    playTrack(position);
                    break;

                case MENU_ITEM_CACHE_PAUSE:
                    // Pause and stop act only on the track the service is currently playing from
                    // this same list; for any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_ITEM_CACHE_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_ITEM_CACHE_RESET:
                    // Reset restarts the service's player when the row is its current track, and
                    // sets the cached progress for the track's uri to 0 when the cache service is
                    // bound; rows are redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean needAdapterUpdate;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needAdapterUpdate = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needAdapterUpdate = true;
                        }
                        else {
                            needAdapterUpdate = false;
                        }
                        if (needAdapterUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENU_ITEM_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deletion goes straight to a bound cache service, or otherwise
                            // through a DELETE intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("con.tube.video.download.play.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups not handled here belong to menus added elsewhere.
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }
    // end ContextMenu events

    // TrackMenuListener

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position >= 0)
            playTrack(position);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track-info entry appears only when the item exists; otherwise the menu gets
                // a generic header.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_ITEM_TRACK_INFO, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires isNotGsmPhone, matching the check in setAsRingtone.
            if (ringtoneEnabled && isNotGsmPhone())
                contextMenu.add(MENU_ITEM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(MENU_ITEM_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(MENU_ITEM_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareInMenuEnabled)
                contextMenu.add(MENU_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the localised name of a RingtoneManager sound type for messages; any other value
     * throws IllegalArgumentException, so callers pass only the three TYPE_ constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String s;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    // end TrackMenuListener

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the track resource arrays and save it
        // afterwards. A track-less playlist carrying the name, modes and owner goes through the
        // manager's static current-playlist slot, while the intent carries the resource ids; the
        // result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("con.tube.video.download.play.Radio183797.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio183797_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Radio183797/radio_playlist_357615_10265_183797";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = defaultPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // This local shadows the field, so the screen keeps showing the old list until the
        // PLAYLIST_EXPANDED broadcast replaces it.
        Playlist playlist = expander.build();
        Radio183797_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio183797_track_files);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio183797_track_titles);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio183797_track_descriptions);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio183797_track_types);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio183797_playlist.json");
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshSpinner.
        showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use and swapping
     * its playlist afterwards, then scrolls to the row saved by savePosition under listIndex (0 by
     * default).
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183797);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int index = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // A pending refresh starts track 0 when the player is stopped, or paused on a
            // different list; a playing service is left alone.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Resolves the order to use: the local list's, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private PlaybackOrder defaultPlaylistMode() {
        PlaybackOrder result = null;
        if (result == null) {
            if (playlist != null)
                result = playlist.playbackOrder;
            else if (audioService != null)
                result = audioService.getPlaybackOrder();
            else
                result = PlaybackOrder.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences so refreshPlaylistView
     * can scroll back to it; -1, meaning no row is fully visible, is stored as 0. The list's
     * player state name and current index are stored alongside.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether or not it is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Below Android M there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE;
     * only devices reporting no phone radio get false.
     */
    private boolean isNotGsmPhone() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            result = true;

        return result;
    }

    /**
     * Puts an indeterminate progress view on the refresh item; if the menu is not built yet,
     * progressPending makes onCreateOptionsMenu do it later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal look and drops any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Updates elapsed time, and the seek bar when present, from the service position once a
     * second. It reposts itself with a 1000 ms delay only while the service reports playing, so it
     * stops on its own after a pause or stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is available: the text shows 0:00.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setTimeText(s);
                    }
                    else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    // Without a seek bar the runnable reposts through the time view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String s = TimeFormatter.format(pos);
                        setTimeText(s);
                    }
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible; start is called when
     * playback pauses, and stop on other states and in onDestroy.
     */
    private BlinkController blinker = new BlinkController(new Runnable() { public void run() {
        if (timeCurrentView != null) {
            if (blinkState)
                timeCurrentView.setVisibility(View.VISIBLE);
            else
                timeCurrentView.setVisibility(View.INVISIBLE);
            blinkState = !blinkState;
        }
    }});

    /**
     * Receives the AudioService from its binder, refreshes the now-playing display, and reconciles
     * the screen's list with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A service that is already paused on this list makes the time start blinking at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Make sure we have the same list.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the local one,
                // keeping the service's current index and state, and the adapter switches to it.
                // An empty or missing service list receives ours instead; a different non-empty
                // list is left playing.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                    // else they're different. Leave the new one in place.
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts track 0 once the service is connected, when the service
                // is stopped or paused on another list. The flag is then cleared so
                // refreshPlaylistView does not repeat it.
                if (needsRefresh) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which playTrack
            // uses to rebind.
            serviceBound = false;
        }
    };

    /**
     * Updates the controls from the player's broadcasts; every broadcast is ignored unless the
     * service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state name, so the STATE extra must hold
                    // an AudioService.PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing counts as playing for the buttons, stops any blinking and
                        // resets progress and time to zero.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null)
                                progressBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up here because onStop clears the reference.
                            if (progressBar == null)
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            if (progressBar != null)
                                progressBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayControls(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateNowPlaying();
                            updatePlayControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayControls(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the current-track marking
                    // follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        int newPos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(newPos);
                        String s = TimeFormatter.format(newPos);
                        setTimeText(s);
                    } else {
                        int newPos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        String s = TimeFormatter.format(newPos);
                        setTimeText(s);
                    }
                } else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text shows no_track; a non-empty one is blanked while
                    // the player is stopped and the title is not already no_track, so a stop keeps
                    // its cleared title.
                    String titleName = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
                    if (titleName == null || titleName.length() == 0)
                        titleName = getString(R.string.no_track);
                    else if (audioService != null
                            && AudioService.PlaybackState.Stopped == audioService.getPlaybackState()
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleName = "";
                    }
                    setTrackTitle(titleName);
                } else if (!"con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(action)
                        && "con.tube.video.download.play.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager: loaded and expanded lists replace the screen's
     * list and are synced with the player, a failed load triggers an expand, and an expand error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced because it compares against the old list:
                // the new list goes to the service only when the service has no list or already
                // holds this playlist.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always starts with repeat off and keeps the order currently in
                // use.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaybackOrder playbackOrder = defaultPlaylistMode();

                Playlist newPlaylist = Radio183797_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylist(Radio183797.this, playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved back right away through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try to re-generate the list.
                expandPlaylist();
            } else if ("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except there is no explicit save, since the expand
                // request already asked the manager to save, and the spinner is hidden even when
                // the manager has no playlist.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaybackOrder playbackOrder = defaultPlaylistMode();

                Playlist newPlaylist = Radio183797_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylist(Radio183797.this, playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Moves the player's current index and state onto a replacement list, then hands that list
         * to the service. When the service's list neither matches the activity's list nor is the
         * same playlist as the replacement, nothing changes and the service keeps its own list.
         */
        private void syncPlaylist(Radio183797 activity, Playlist other) {
            if (activity.audioService != null && other != null) {
                Playlist sp = activity.audioService.getPlaylist();
                if (sp != null) {
                    Playlist.ensureDefaults();
                    if (!sp.matches(activity.playlist)) {
                        if (!sp.isSamePlaylist(other)) {
                            return;
                        }
                        // Transfer the index from one list to the other.
                        int currentIndex = sp.getCurrentIndex();
                        if (currentIndex == -1
                                || !AudioItem.areSame(sp.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                            AudioItem item = activity.audioService.getCurrentItem();
                            if (item != null) {
                                currentIndex = other.indexOf(item);
                                if (currentIndex == -1) {
                                    currentIndex = other.indexOfUri(item.uri);
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }
                        // An index not valid in the new list leaves that list's current index
                        // unchanged.
                        if (other.isValidIndex(currentIndex)) {
                            other.setCurrentIndex(currentIndex);
                        }
                    }
                    other.playerState = activity.audioService.getPlaybackState();
                }
                activity.audioService.setPlaylist(other);
                activity.audioService.playerType = 3;
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "con.tube.video.download.play.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the playlist in the background, reconciling cache records with files on disk and with
     * the player's state, and returns whether rows need redrawing. The activity field must be
     * assigned before execute, since doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio183797 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean adapterRedrawNeeded;
            if (activity.playlist != null && activity.cacheService != null) {
                // With file verification on, a record marked downloaded keeps that mark only if
                // its file exists: downloaded, verify on and file missing clears the mark and asks
                // for a redraw.
                boolean autoCache = CachePreferences.shouldVerifyFiles();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isValidService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only when it plays this same list;
                    // otherwise the empty item stands in for it.
                    AudioItem currentItem = isValidService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    adapterRedrawNeeded = false;
                    // isCancelled is checked on each item, so onStop's cancel(true) ends the walk
                    // early.
                    for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(autoCache && isCached(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    adapterRedrawNeeded = true;
                                }

                                // Resynchronize status with audio player.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued records are re-requested when auto-download is on and the
                                // track can be cached; a record still marked playing or streaming
                                // that is not the service's current item is set to stopped.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isValidService || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    adapterRedrawNeeded = true;
                                }
                            }
                            // The service's current track takes its status from the live player:
                            // streaming, playing, or paused; any other player state leaves the
                            // record as it is.
                            if (isValidService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        adapterRedrawNeeded = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        adapterRedrawNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    adapterRedrawNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded marks are checked.
                    int playlistCount = activity.playlist.size();
                    adapterRedrawNeeded = false;
                    for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(autoCache && isCached(activity, uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                adapterRedrawNeeded = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // No playlist or no cache service means there is nothing to reconcile.
                adapterRedrawNeeded = false;
            }

            // The boxed result becomes the argument of onPostExecute.
            return new Boolean(adapterRedrawNeeded);
        }

        /**
         * True when the cache service maps the uri to a path that exists on disk; a null or empty
         * uri, or no cache service, gives false.
         */
        private boolean isCached(Radio183797 activity, String uri) {
            boolean result = false;
            if (activity.cacheService != null && uri != null && uri.length() > 0) {
                String filePath = activity.cacheService.getFilePath(uri);
                result = new File(filePath).exists();
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object args) {
            Boolean needRedraw = (Boolean)args;
            // A cancelled task or a walk that changed nothing leaves the list as drawn.
            if (!isCancelled() && needRedraw && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Takes the cache service from its binder and switches it to this screen's cache file, so
     * cache lookups here use this playlist's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder  serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Radio183797_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect only clears flags; cacheService keeps its last reference.
            cacheBound = false;
            playbackState = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" style name.
        return Radio183797.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen candidates come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio183797_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls; NO_ID keeps the id defined in that
            // layout on the inflated root.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is dereferenced without a check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set theme defaults for current theme.
        if (themeIndex == -1)
            themeIndex = PlayerLabels.getLabelIndex(this);

        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was under way, which is treated like an open
            // info dialog when choosing the load age below.
            if (pendingTrack != null)
                savedShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away instead of waiting for the first broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        // If the manager is not already busy, this screen starts the work; otherwise it waits for
        // the manager's broadcast.
        if (!Radio183797_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio183797_track_types,
                    R.array.Radio183797_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // An open or pending info dialog passes 0 as the maximum age; otherwise one day,
                // 24*60*60*1000 = 86,400,000 ms.
                long maxAge = showingTrackInfo || savedShowingTrackInfo
                        ? 0 : 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
            }
            else {
                // A list that needs no expansion is built in place from the four resource arrays
                // and shown immediately, with no broadcast round trip.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Radio183797/radio_playlist_357615_10265_183797";
                expander = expander.addTracks(this,
                        R.array.Radio183797_track_files,
                        R.array.Radio183797_track_titles,
                        R.array.Radio183797_track_descriptions,
                        R.array.Radio183797_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = defaultPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable and refresh flags are recomputed; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio183797_track_types,
                        R.array.Radio183797_track_files);
                refreshAction = playlistExpandable;
            }
            // A manager that is still expanding means a refresh is in progress, so the spinner is
            // shown again.
            if (Radio183797_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentHeader = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentHeader);

        Display screen = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screen != null)
            rotation = screen.getRotation();

        applyToolbarColor(0xffffffff); // magic number to force default
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with permission now granted and a request pending,
        // the flow continues with the storage permission check; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingType != -1) {
                    requestSavePermission(pendingRequestCode, pendingType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareOnActionBar is false in this class, so the share item is removed from the options
        // menu.
        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list is expandable, and a spinner requested
        // before the menu existed is applied now.
        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that also takes the inflater and the share
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, shareOnActionBar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        // Shares the player's now-playing text, plus the uri when its current item is remote,
        // while the service is active; otherwise the local current track's description; and
        // finally the theme label when neither yields text.
        if (itemId == R.id.share) {
            String shareMessage = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, title);
                }
                AudioItem item_ = audioService.getCurrentItem();
                if (item_ != null && item_.isRemote()) {
                    if (shareMessage.length() > 0)
                        shareMessage += " ";
                    shareMessage += item_.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareMessage = describeTrack(playlist.getCurrentItem());
            }
            if (shareMessage.length() == 0)
                shareMessage = getString(R.string.listening_to,
                        PlayerLabels.getLabel(this, themeIndex));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(shareIntent);

            result = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }
        else if (itemId == R.id.refresh) {
            // Save the refresh position so that when we're done it will be restored.
            savePosition();
            expandPlaylist();

            result = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle items leave result false, so the superclass also sees them.
            setPlaylistMode(PlaybackOrder.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Repeat modes are applied only when a playlist exists; otherwise the item falls
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (itemId == R.id.goto_current_track) {
            // Going to the current track only shows the no_current_track message here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }

        // The superclass is consulted only for items not handled above.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears showingTrackInfo, so saved state
                                // does not reopen it and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG:
                final ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops the task and discards the dialog, so
                        // the next showDialog creates a fresh one; with no task running,
                        // cancelling only closes it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case PROGRESS_DIALOG:
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    // Live streams ask the stream for stats, unless the same uri failed last time,
                    // in which case the dialog opens at once with the title and description only.
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingTrack = track;
                            MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback() {
                                @Override
                                public void onStats(StreamStats stats) {
                                    showTrackInfo(track, stats);
                                }

                                @Override
                                public void onError(final String uri, final int result) {
                                    // Failures NO_STATS and NO_ANSWER record the uri as the last
                                    // bad value.
                                    switch (result) {
                                        case MetadataTask.NO_STATS:
                                        case MetadataTask.NO_ANSWER:
                                            lastBadHtml = uri;
                                            break;

                                        default:
                                            break;
                                    }
                                    // Errors still open the info dialog, with the title and
                                    // description only.
                                    showTrackInfo(track, StreamStats.empty());
                                }
                            };

                            // Launch the task.
                            MetadataTask task = new MetadataTask(callback);
                            metadataTask = task;
                            String uri = track.uri;
                            task.execute(uri);
                        }
                        else {
                            showTrackInfo(track, StreamStats.empty());
                        }
                    }
                    else {
                        // Proceed as for a file.
                        pendingTrack = track;
                        // Shared by the asset and network fetches: fills artist, album and year
                        // from the result, or blanks them when it is null, and opens the info
                        // dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(PROGRESS_DIALOG);
                                pendingTrack = null;

                                trackInfoTitle = track.title;
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                }
                                else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                metadataTask = null;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };

                        // Assets are read through a file descriptor from the app's assets;
                        // anything else goes through a network fetch of the uri.
                        if (track.isAsset()) {
                            AssetInfoTask task_ = new AssetInfoTask(callback);
                            metadataTask = task_;
                            try {
                                String assetPath = track.uri;
                                // The playlist folder is prefixed when set: folder "music" and uri
                                // "a.mp3" give the asset path "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, for example when it is stored
                                // compressed.
                                AssetFileDescriptor fds = getAssets().openFd(assetPath);
                                task_.execute(fds);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // Show partial info.
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // The fallback is posted so the progress dialog is removed and
                                    // the info dialog shown after the current showDialog call has
                                    // finished.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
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
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Start the connection task.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            metadataTask = task;
                            String uri = track.uri;
                            task.execute(uri);
                        }
                    }
                }
                else {
                    // With no pending track, such as after recreation without a saved one, the
                    // progress dialog is removed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Radio183797.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            case TRACK_INFO_DIALOG:
                // Each section shows its heading, divider and text only when its value is
                // non-empty; the title always shows, using the track_has_no_title text when it is
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    final ScrollView scroll;
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View headingText = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingText != null)
                            headingText.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingText != null)
                            headingText.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Album
                    headingText = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingText != null)
                            headingText.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingText != null)
                            headingText.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Year
                    headingText = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingText != null)
                            headingText.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingText != null)
                            headingText.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Shoutcast status
                    headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingText != null)
                            headingText.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingText != null)
                            headingText.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Description
                    headingText = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingText != null)
                            headingText.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll position is restored only when a description is
                            // shown, since that is the section that makes the dialog long.
                            scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so scrollTo runs after the view has been laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingText != null)
                            headingText.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed when the screen returns: an EXPANDED status re-runs
        // the expansion, and SAVED reloads the saved list if it is at most a day old; any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio183797_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before binding so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent(
                    "con.tube.video.download.play.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);

            // Binds and updates the progress timer when the service is ready.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so each is registered at most once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.play.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
            filter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.Radio183797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Uses a service reference kept from an earlier connection; a fresh binding refreshes
        // again in onServiceConnected.
        updateNowPlaying();
    }

    /**
     * Refreshes title, elapsed time, the progress timer and the buttons, but only when the service
     * holds this screen's list.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is set only while the view reference is empty, which is after onStop
                // or playTrack cleared it.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int pos = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (pos != -1) {
                    String s = TimeFormatter.format(pos);
                    setTimeText(s);
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second updater while playing; it stops itself when playback
                // stops.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Saves the list to the JSON file: the playlist goes through the manager's static
     * current-playlist slot and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("con.tube.video.download.play.Radio183797.PlaylistManager.action.SAVE",
                null, this, Radio183797_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio183797_playlist.json");
        Radio183797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Radio183797_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) stops the cache walk at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when only binding too, since bindService has already registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes them be looked up again, and a null title view makes
        // updateNowPlaying reset the title.
        trackTitleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink cycle so it no longer touches the time view.
        blinker.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause so a later refreshPlaylistView can scroll back to
        // it.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Set the music controls background color.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissionNames, int[] permissionResults) {
        // Only the first result is checked; when granted, the stored item position in pendingType
        // is set as the matching sound type, and a refusal does nothing.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (permissionResults.length > 0
                        && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (permissionResults.length > 0
                        && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST_CODE:
                if (permissionResults.length > 0
                        && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissionNames, permissionResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        int scrollY;

        if (pendingTrack != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Last value that produced bad stream metadata.
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is shown; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate restore the spinner and the refresh item without
        // recomputing them after recreation.
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", refreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }
}
