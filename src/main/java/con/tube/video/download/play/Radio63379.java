/*
 * Shows a radio playlist in a list with play controls and sends playback commands to AudioService
 * as intents, while AudioCacheService handles downloads. The list is either built here from
 * resource arrays or, when expandable, loaded, expanded and saved by Radio63379_PlaylistManager,
 * whose results come back as broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers the receivers, onStop undoes both, and audioConnection reconciles the
 * activity's list with the service's. Track info starts from the context menu through progress
 * dialog 3, whose prepare step launches a background fetch; the fetch's callback fills the
 * trackInfo fields and opens dialog 2. Ringtone, notification and alarm requests pass through
 * write-settings and storage permission steps, carried by pendingType and pendingPosition.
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
 * Implements the list's item-click and track-menu callbacks itself, so the adapter built in
 * refreshPlaylistView receives this activity in both roles; view clicks are dispatched by id in
 * onClick.
 */
public class Radio63379 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private static boolean sFirstLaunch = true;
    /**
     * Stays -1 until onCreate stores the label index from PlayerLabels; both share paths turn it
     * into the fallback label when no track text is available.
     */
    int defaultTheme = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private ConnectionTask serviceLink;
    private Playlist playlist;
    /**
     * Track whose info progress dialog 3 is loading. It must be set before showDialog(3), because
     * onPrepareDialog reads it to choose and start the fetch. It is saved as "GettingTrackInfo" so
     * a recreated activity can resume, and package access lets the callback classes clear it.
     */
    AudioItem pendingTrack;
    /**
     * Ringtone request held across permission prompts: the type is a menu group (1 ringtone, 2
     * notification, 3 alarm) and the position is a track index. Both are -1 when nothing is
     * pending and are reset after every grant, denial or cancel.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private String statusText;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still in flight,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Feature switches: each one gates both the context menu entry in onCreateTrackMenu and the
     * matching action in onContextItemSelected.
     */
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when the track arrays need Radio63379_PlaylistManager to build the list. It decides
     * whether onCreate and onRestart load or expand through that service and whether onStop writes
     * the list file; it is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * True only for a creation without saved state. Whichever of audioConnection and
     * refreshPlaylistView first has both the playlist and the service may start track 0, then
     * clears the flag so later reconnects and refreshes do not restart playback.
     */
    private boolean refreshOnStart;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * replays the spinner once refreshItem is found. It is saved so a pending spinner survives
     * recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and forgets refreshItem.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private int swatchColor;
    /**
     * Icon and text colour applied by applyToolbarTint; toolbarTint is the muted variant derived
     * from it when a toolbar theme exists.
     */
    private int iconTint = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    private PlayerMode playerType = PlayerMode.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the previous
     * one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Uri of the last live stream whose stats fetch failed with NO_STATS or NO_ANSWER. isNewError
     * compares against it so the same stream is not fetched again, and onSaveInstanceState keeps
     * it. volatile makes a write from the metadata callback visible to whichever thread reads it
     * next.
     */
    volatile String lastErrorHtml;
    /**
     * State of info dialog 2: showingTrackInfo says it is open, the strings below are its sections
     * and trackInfoScrollY is its description scroll. Callbacks fill them before showDialog(2),
     * onPrepareDialog reads them, and the bundle keeps them across recreation.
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
     * The running info fetch; it is cancelled by the progress dialog's cancel listener or by
     * onDestroy, and cleared by every result path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Reconciles playlists once the bind completes. A missing or empty service list is replaced by
     * this activity's list. A service list equal to this one by isSamePlaylist replaces the
     * activity's instance, so the rows show the live index and state. A different service list is
     * left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; get() may yield null, which is
            // why every later step checks audioService.
            audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this list makes the elapsed time blink, matching what the Paused
            // broadcast does.
            if(audioService!=null)
                if(isPlayingCurrentPlaylist()&&audioService.getPlaybackState()==AudioService.PlaybackState.Paused)
                    startStatusBlink();
            if (playlist!=null&&audioService!=null)
            {
                Playlist p = audioService.getPlaylist();

                if(p!=null&&p.size()!=0) // service has playlist already
                {
                    if (playlist.isSamePlaylist(p))
                    {
                        // The service's instance is adopted rather than copied, so index changes
                        // the service makes are visible to the adapter without further syncing.
                        playlist = p;
                        // Marks the service with player type 3, the value this activity puts in
                        // every play and bind intent, and turns autoplay off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter!=null )
                            adapter.setPlaylist(p);
                    }
                }
                else
                {
                    // give activity's playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Fresh launch with the service now bound: start track 0 once when the service is
                // stopped, or paused on another list. The flag is cleared so later reconnects do
                // not restart playback.
                if (refreshOnStart)
                {
                    // Example: service stopped, so track 0 starts; service paused on another list,
                    // so track 0 starts; service paused on this list, so nothing starts and the
                    // user resumes by hand.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                    {
                        playTrackAtIndex(0);
                    }
                    refreshOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the download cache service; on connect it points the service at this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Radio63379_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            serviceLink = null;
        }
    };
    /**
     * Toggles the elapsed-time view between visible and invisible on each BlinkController tick,
     * which produces the paused blink. blinkOn carries the phase between ticks, and
     * stopStatusBlink or onStop force the view back to visible.
     */
    private BlinkController statusBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread. Callbacks post dialog work through it so that
     * removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Polls the service position once a second while it plays. The runnable reposts itself only
     * when isPlaying() is true, so it ends on pause or stop, and onStop removes pending posts. A
     * position of -1 means none is known and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if(pos!=-1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else
                {
                    int pos = audioService.getPosition();

                    if(pos!=-1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Without a seek bar, the time view carries the repeating post instead.
                        timeCurrentView.postDelayed(
                                progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then any non-empty artist, album and year in
     * parentheses, then the uri for remote items. Example: title "Song", artist "A", album "",
     * year "1999" gives "Song (A, 1999)"; with only album "B" it gives "Song (B)". The result is
     * formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String s1 = item.artist;
                String s2 = item.album;
                String s3 = item.year;
                boolean have1 = s1 != null && s1.length() > 0;
                boolean have2 = s2 != null && s2.length() > 0;
                boolean have3 = s3 != null && s3.length() > 0;
                text = item.title;
                if (have1 || have2 || have3)
                {
                    text += " (";
                    if (have1)
                    {
                        text += s1;
                        if (have2)
                        {
                            text += ", " + s2;
                        }
                        if (have3)
                        {
                            text += ", " + s3;
                        }
                    }
                    else if (have2)
                    {
                        text += s2;
                        if (have3)
                        {
                            text += ", " + s3;
                        }
                    }
                    else if (have3)
                    {
                        text += s3;
                    }
                    text += ")";
                }
                // Remote tracks get their uri appended after a space, so "Song (A)" becomes "Song
                // (A) " followed by the uri.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text = text + item.uri;
                }
            }
            else
            {
                // A track without a title uses only a non-empty uri, so an item with neither
                // yields an empty inner text.
                boolean haveUrl = item.uri != null && item.uri.length() > 0;
                if (haveUrl)
                    text += item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches on the clicked view id. Play, pause and stop go to the bound service as intents,
     * so nothing happens before the bind completes. Prev and next go to the service only when it
     * is playing this list; otherwise they just move the local selection and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this list first, so the index in the intent refers to
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, Radio63379.this,
                            audioService.getClass());
                    // Defaults to track 0 without a playlist. With a playlist, the current index
                    // is sent, which getCurrentIndex can report as -1 when nothing is selected.
                    int initialTrack = 0;
                    if (playlist != null)
                        initialTrack = playlist.getCurrentIndex();
                    serviceIntent.putExtra(
                            "con.tube.video.download.play.extra.TRACK_INDEX",
                            initialTrack);
                    serviceIntent.putExtra(
                            "con.tube.video.download.play.extra.PLAYER_TYPE",
                            3);
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, Radio63379.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, Radio63379.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(), null, Radio63379.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // When the service is not playing this list, only the selection moves; no
                    // playback starts until the user presses play.
                    playlist.previous();
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                    {
                        adp.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio63379.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null, Radio63379.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                    {
                        adp.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio63379.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any order other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL;
                // the toast text names the new state.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode reads as OFF, so the first tap selects ONE_TRACK, which is still stored on
                // the service and in preferences.
                Playlist.RepeatMode currentRepeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu group id selects the action, and the item id carries the track index set in
     * onCreateTrackMenu. Known groups report handled even when their feature flag is off, so the
     * tap is consumed rather than passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Track items use their track index as item id, so -1 marks a menu item that is not tied
        // to a track and goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // ringtone
                {
                    if (ringtoneEnabled)
                    {
                         // Ringtone changes need write-settings access first. With it, the storage
                         // permission step runs now; without it, the settings page is offered and
                         // onActivityResult with request 50 continues the request.
                         if (canWriteSettings())
                         {
                             setRingtoneWithPermission(1, trackIndex);
                         }
                         else
                         {
                             requestWriteSettingsPermission(1, trackIndex);
                         }
                    }
                    handled = true;
                    break;
                }
                case 2: // notification
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: // alarm
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                             setRingtoneWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: // share
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            // Sharing uses the long-pressed row's own track, not the playing one,
                            // and builds its text with buildNowPlayingText.
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null)
                            {
                                String title = buildNowPlayingText(item2);
                                // An empty text falls back to the label chosen by defaultTheme.
                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to,
                                            PlayerLabels.getLabel(this, defaultTheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                }
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null)
                        {
                            if (item2.type.isLiveStream())
                            {
                                // pendingTrack must be set before showDialog(3), because
                                // onPrepareDialog for dialog 3 reads it to choose and start the
                                // fetch.
                                pendingTrack = item2;
                                showDialog(3);
                            }
                            else
                            {
                                pendingTrack = item2;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: // queue cacheservice
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if (item2 != null)
                        {
                            // Only cacheable, non-live tracks are queued. With the cache service
                            // bound, the request goes straight to it; otherwise a DOWNLOAD intent
                            // starts the service with the uri. AUTOPLAY and the last
                            // requestDownload argument are true here and false in the download
                            // case below, which otherwise matches.
                            if (item2.isCacheable() && !item2.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(
                                            item2.uri, false, true);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent(
                                            "con.tube.video.download.play.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "con.tube.video.download.play.extra.FROM_URI",
                                            item2.uri);
                                    serviceIntent.putExtra(
                                            "con.tube.video.download.play.extra.AUTOPLAY",
                                            true);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: // download cacheservice
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if (item2 != null)
                        {
                            if (item2.isCacheable() && !item2.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(
                                            item2.uri, false, false);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent(
                                            "con.tube.video.download.play.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "con.tube.video.download.play.extra.FROM_URI",
                                            item2.uri);
                                    serviceIntent.putExtra(
                                            "con.tube.video.download.play.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: // cancel download
                {
                    // Cancelling works only through the bound cache service; with it unbound, the
                    // item is consumed without effect.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: // resume
                {
                    // Resume and play both start the track at that index through playTrackAtIndex.
                    playTrackAtIndex(trackIndex);
                    handled = true;
                    break;
                }
                case 15: // play
                {
                    playTrackAtIndex(trackIndex);
                    handled = true;
                    break;
                }
                case 16: // pause
                {
                    // Pause and stop act only when the service plays this list and the tapped row
                    // is its current track; any other row is consumed without effect.
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null )
                    {
                        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                    }
                    if (isCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null, Radio63379.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    handled = true;
                    break;
                }
                case 17: // stop
                {
                    boolean isCurrent = false;
                    if ( audioService != null && playlist != null )
                    {
                        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                    }
                    if (isCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null, Radio63379.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    handled = true;
                    break;
                }
                case 18: // reset
                {
                    // Reset rewinds a track. For the playing row, the service is reset and the
                    // stored cache progress set to 0. For other rows, only the cache progress is
                    // zeroed, which needs the bound cache service. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = false;
                        boolean changed = false;

                        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setProgress(playlist.getUri(trackIndex),
                                                              0);
                            }
                            changed = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex),
                                                          0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adp = recyclerView.getAdapter();
                            if (adp != null)
                            {
                                adp.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: // delete download
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if (item2 != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item2.uri);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent(
                                        "con.tube.video.download.play.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "con.tube.video.download.play.extra.FROM_URI",
                                        item2.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Unknown groups return super's answer directly instead of going through handled.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Fills the long-press menu for one row. Group ids match the cases of onContextItemSelected,
     * and the item id is the row index, which that method reads back. An index outside the list
     * gives an empty menu, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored; any other index starts that track.
        if (trackIndex >= 0)
        {
            playTrackAtIndex(trackIndex);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // Request 50 is the write-settings page opened by requestWriteSettingsPermission. The
        // pending request resumes only if access was granted there and both pending values are
        // still set; a refusal clears them.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the screen and obtains the playlist. Saved state restores the dialog, status and menu
     * flags, while a fresh start sets refreshOnStart. When the playlist manager is idle, the list
     * is either loaded through it (expandable) or built here from resource arrays; when the
     * manager is busy, its broadcast delivers the list after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        View childView;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio63379_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(NO_ID) leaves the inflated root with the id it has in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            childView = stub.inflate();
            if (childView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, and are wired only if the layout has
        // them.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the list's own size, so it need not relayout
        // itself for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1)
        {
            defaultTheme = PlayerLabels.getLabelIndex(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending = false;
        // Restores the values written by onSaveInstanceState: info dialog fields, status line and
        // menu flags.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track or an open info dialog counts as pending, which makes the load
            // below pass a max age of 0 instead of 24 hours.
            trackInfoPending = pendingTrack != null || showingTrackInfo;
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
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh creation may auto-start track 0; rotations and restores leave playback
        // alone.
        refreshOnStart = (savedInstanceState == null);

        // When the manager is neither loading nor expanding, this activity decides how the list is
        // made; otherwise the manager's running job delivers it by broadcast.
        if (!Radio63379_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio63379_track_types, R.array.Radio63379_track_files );

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Expandable lists come from the saved JSON through the manager. 86400000 ms is 24
                // hours; 0 is passed while track info is pending or shown.
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : 86400000L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // repeat off and the current playback order, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio63379/radio_playlist_357615_10265_63379";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio63379_track_files,
                        R.array.Radio63379_track_titles,
                        R.array.Radio63379_track_descriptions,
                        R.array.Radio63379_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playbackOrder = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView( );
            }
        }
        else
        {
            // With the manager busy, a fresh start recomputes the expandable flag so the refresh
            // item appears; the list itself arrives later in the manager's broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio63379_track_types, R.array.Radio63379_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio63379_PlaylistManager.isExpanding(this))
            {
                // refreshItem is still null in a new instance, so this only sets progressPending
                // for onCreateOptionsMenu to act on.
                showRefreshProgress( );
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTint take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a text colour.
        applyToolbarTint(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during the fetch;
     * other ids go to super. Managed dialogs are created once and reused until removed, which is
     * why onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the section
                // views and the scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.a().setView(trackInfoView)
                       .a(new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               // Closing or cancelling clears the flag, so onPrepareDialog stops
                               // filling the dialog and onSaveInstanceState stops saving its
                               // scroll.
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                               showingTrackInfo = false;
                           }
                       })
                       .create();
                break;
            }
            case 3: // getting info
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and clears pendingTrack, so neither the
                        // bundle nor a later prepare restarts it; removeDialog drops the instance
                        // so the next fetch gets a new one. With no task running, the cancel only
                        // closes the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, share becomes an always-visible action with its own icon.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so showRefreshProgress can swap a spinner in; a spinner requested
        // earlier is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics( )
    {
        return "Radio";
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Cancels a running fetch and drops the pending track and the service reference, which
        // onStop deliberately keeps.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = false;

        switch (item.getItemId())
        {
            // Share text priority: what an active service is playing (unless it reports no_track),
            // plus the uri of a remote current item; otherwise the selected row of this list;
            // otherwise the label from defaultTheme.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                                     PlayerLabels.getLabel(this, defaultTheme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                done = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, Radio63379.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                done = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can scroll back to it.
                savePlaylistPosition();
                expandPlaylist( );
                done = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat items need a playlist; without one, done stays false and the item goes to
                // super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track toast.
                Toast.makeText(Radio63379.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
        }
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position, player state and current index; refreshPlaylistView reads
        // the scroll position back.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an expandable list is refreshed. EXPANDED status
        // re-expands it from the track arrays, SAVED reloads the JSON with a 24-hour max age, and
        // other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Radio63379_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist( );
            }
            else if (status == PlaylistStatus.SAVED )
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Fills a managed dialog each time it is shown: for 2 it writes every section from the
     * trackInfo fields, and for 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) // track info
        {
            // Filling happens only while showingTrackInfo is set; trackInfoView exists by then
            // because onCreateDialog creates it for id 2.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, divider and text together when its string is non-empty, and hides all
                // three otherwise. Example: a live stream with stats has empty artist, album and
                // year, so only the title, stats and any non-empty description appear.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once would find no content height and stay at the top.
                            scrollView.post(new Runnable()
                            {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) // get track info
        {
            // Chooses the fetch for pendingTrack. Live streams query stream stats unless the same
            // uri failed last time. Local assets are read through a file descriptor, and other
            // tracks are fetched by uri.
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                   if (isNewError(item.uri))
                   {
                       pendingTrack = item;
                        MetadataTask.MetadataCallback callback = new Radio63379StatsCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // Repeat request for a stream whose last fetch failed: the info dialog
                        // opens with empty stats and no network call.
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else
                {
                    pendingTrack = item;
                    TrackInfoCallback trackInfoCallback = new Radio63379TrackInfoCallback(this, item);
                    // The asset path is the playlist folder plus the uri, so folder "radio" and
                    // uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses the uri alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        try
                        {
                            String assetPath = "";
                            String assetDir = (playlist != null) ? playlist.folder : null;
                            if (assetDir != null && !"".equals(assetDir))
                            {
                                assetPath += (assetDir + "/");
                            }
                            assetPath += item.uri;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Radio63379AssetFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        MetadataFetchTask task = new MetadataFetchTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending track, the posted notice closes dialog 3 and reports that no
                // info could be fetched.
                handler.post(new Radio63379NoTrackNotice(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending types passed to requestPermissions: 1 ringtone, 2
     * notification, 3 alarm, with alarm mapped to setAsRingtone type 4. A denial or an empty
     * result does nothing, and the pending values are cleared in every case, including unknown
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override 
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a non-null pending track is written, so a restore finds null when no fetch was
        // running.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the info dialog is open; otherwise no
        // value is written and it restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public String[] getParentClassNamesArray( )
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds the audio service and registers the three receivers. Each step is guarded so a
     * repeated onStart without onStop does nothing twice. Broadcasts reach this activity only
     * between onStart and onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // Binding uses the START action with player type 3. BIND_AUTO_CREATE creates the
            // service if it is not running, and onServiceConnected then reconciles the playlists.
            Intent serviceIntent = new Intent(
                    "con.tube.video.download.play.audio.action.START", null,
                    Radio63379.this, AudioService.class);
            serviceIntent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts (state, now-playing text, position, track change and error) all go
        // to AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "con.tube.video.download.play.broadcast.STATE_CHANGED");

            intentFilter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
            intentFilter.addAction("con.tube.video.download.play.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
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

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // audioService survives onStop, so after a restart this refreshes the UI from the previous
        // binding before the new connection arrives; on a first start it does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is written back through the manager unless the manager is already
        // saving or expanding.
        if (playlistExpandable)
        {
            if (!Radio63379_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not yet connected, so the
        // connection is not leaked.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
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
        // Stops the blink, leaves the time visible, and removes queued position updates from both
        // views that may carry them.
        statusBlinker.stop();
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing the cached title view makes the next updatePlaybackUi write the service's title
        // again; the seek bar is looked up anew in resetProgressView.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means no colour was found, so the controls keep their background; the text
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTint(textColor);
    }

    @Override
    protected void onUserLeaveHint( )
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A textColor of -1 takes the icon colour from the toolbar theme's text colour when that theme
     * is set; otherwise the given colour is used. toolbarTint becomes the theme's muted version of
     * it. The colour tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarTint(int textColor)
    {
        if (textColor == -1)
        {
            int textTheme = ThemeUtils.getThemeResId(Radio63379.this, R.attr.toolbar_theme);
            if(textTheme != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(Radio63379.this, textTheme);
                iconTint = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            iconTint = textColor;
        }
        toolbarTint = iconTint;
        int textTheme = ThemeUtils.getThemeResId(Radio63379.this, R.attr.toolbar_theme);
        if(textTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(Radio63379.this, textTheme);
            toolbarTint = ThemeUtils.getMutedTextColor(themedContext, iconTint);
        }

        ImageView buttonView = (ImageView)(findViewById(R.id.play));
        if (buttonView != null)
        {
            buttonView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)(findViewById(R.id.pause));
        if (buttonView != null)
        {
            buttonView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)(findViewById(R.id.track_title));
        if (textView != null)
        {
            textView.setTextColor(iconTint);
        }
        textView = (TextView)(findViewById(R.id.time_current));
        if (textView != null)
        {
            textView.setTextColor(iconTint);
        }
        buttonView = (ImageView)(findViewById(R.id.stop));
        if (buttonView != null)
        {
            buttonView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to read Radio63379_playlist.json, passing maxAge in milliseconds as the
     * allowed age. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent(
                "con.tube.video.download.play.Radio63379.PlaylistManager.action.LOAD", null,
                Radio63379.this, Radio63379_PlaylistManager.class);
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio63379_playlist.json");
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Selects the index locally, then asks the service to play it. The item is read from the
     * adapter, so without an adapter or service only the selection changes. If the service is not
     * yet bound, the same play intent is used to bind; otherwise the UI updates at once.
     */
    private void playTrackAtIndex(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null,
                    Radio63379.this, audioService.getClass());
            serviceIntent.putExtra( "con.tube.video.download.play.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Forces updatePlaybackUi to rewrite the title for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the four track arrays and save the result to the
     * JSON file. A playlist carrying name, modes and owner is handed over through the manager's
     * static slot. The local variable shadows the field, so this activity's list changes only when
     * PLAYLIST_EXPANDED arrives. The spinner stays until that broadcast or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist( )
    {
        Intent serviceIntent = new Intent(
                "con.tube.video.download.play.Radio63379.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio63379_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio63379/radio_playlist_357615_10265_63379";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();

        Radio63379_PlaylistManager.setCurrentPlaylist(playlist);

        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63379_track_files);
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63379_track_titles);
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63379_track_descriptions);
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63379_track_types);
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio63379_playlist.json");
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * The manager takes the list from its static slot, so setCurrentPlaylist runs before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile( )
    {
        Intent serviceIntent = new Intent(
                "con.tube.video.download.play.Radio63379.PlaylistManager.action.SAVE", null, Radio63379.this,
                Radio63379_PlaylistManager.class);
        serviceIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio63379_playlist.json");
        Radio63379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Final step after the permission checks. It requires mounted external storage, a valid index
     * and a non-live track; a phone ringtone (type 1) also requires telephony. SetRingtoneService
     * then receives the item, the playlist folder and type 1, 2 or 4, and its result broadcasts
     * arrive at SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(this,
                                                          SetRingtoneService.class);
                        serviceIntent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText( Radio63379.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then checks the storage write permission. If it is missing, a rationale
     * dialog may come first, and requestPermissions uses the type as request code so
     * onRequestPermissionsResult can finish the job. If it is granted, the request runs now,
     * mapping menu type 3 (alarm) to ringtone type 4, and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Confirming repeats the request with pendingType as the code;
                                    // any other button drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE: // request permission
                                    {
                                        ActivityCompat.requestPermissions(Radio63379.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: // cancel
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        };
                showConfirmDialog(msg, okListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                {
                    setAsRingtone(position, 1);
                    break;
                }
                case 2:
                {
                    setAsRingtone(position, 2);
                    break;
                }
                case 3:
                {
                    setAsRingtone(position, 4);
                    break;
                }
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Android 6.0 (API 23) introduced the user-granted write-settings permission; earlier versions
     * need no check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony() 
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and offers this app's system write-settings page; returning from it lands
     * in onActivityResult with request code 50. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // request permission
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // specifically, not the general list.
                                intent.setData(Uri.parse("package:con.tube.video.download.play"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
        showConfirmDialog(msg, okListener, cancelListener);
    }

    /**
     * cancelListener runs when the dialog is dismissed without a button, and in both callers it
     * clears the pending request.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).a(okListener).b(okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces play only when the service plays this list and the caller reports
     * playing; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isSelectedAndPlaying)
    {
        boolean showPause = isSelectedAndPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the mode to the service and to this list, then stores its name under REPEAT_MODE in
     * the shared AudioActivity preferences. Menu calls pass null and stay silent, while button
     * taps pass a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
                               String messageString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.AudioActivity",
                                                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (messageString != null && messageString.length() > 0)
        {
            showToast(messageString);
        }
    }

    /**
     * The order comes from this list if one is loaded, otherwise from the service, otherwise
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        Playlist.PlaybackOrder mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playbackOrder;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getPlaybackOrder();
                }
                else
                {
                    mode = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the order on this list and on the service's list, which may be the same object, then
     * stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder newPlaylistMode,
                                 String messageString)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = newPlaylistMode;
        }
        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.playbackOrder = newPlaylistMode;
        }

        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.AudioActivity",
                                                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                editor.commit();
            }
        }

        if (messageString != null && messageString.length() > 0)
        {
            showToast(messageString);
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display name for error toasts. Any other value,
     * including the menu's alarm group 3, throws, so callers convert 3 to 4 first.
     */
    private String getRingtoneTypeName(int type)
    {
        String str;
        switch (type)
        {
            case 1:
            {
                str = getString( R.string.ringtone );
                break;
            }
            case 2:
            {
                str = getString(R.string.notification_sound);
                break;
            }
            case 4:
            {
                str = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getTimeTextFor(int pos)
    {
        return TimeFormatter.format(pos);
    }

    /**
     * True only while the service is bound and its list is the same list as this one by
     * isSamePlaylist, which need not be the same object.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist!= null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * statusText is recorded even when the view is missing, so it is still saved and restored.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Refreshes title, time and buttons only while the service plays this list. The title is
     * written only when trackTitleView is still unset, such as after onStop or playTrackAtIndex
     * cleared it; later changes arrive by broadcast. While playing, it starts the once-a-second
     * position updater.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setTimeText(getTimeTextFor(pos));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetProgressView()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only once the time view exists; the blink may have left it invisible, so it is forced
     * visible.
     */
    private void stopStatusBlink()
    {
        if (statusBlinker != null)
        {
            if (timeCurrentView != null)
            {
                statusBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startStatusBlink()
    {
        if (statusBlinker != null)
        {
            statusBlinker.start();
        }
    }

    /**
     * Fetch state is cleared at once, and the dialog swap is posted to the handler, which runs it
     * on the thread that created the activity. The scroll is reset for the new content.
     */
    void showTrackInfo(AudioItem item, StreamStats stats)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            final StreamStats trackInfo = stats;
            final AudioItem currentItem = item;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    applyTrackInfo(currentItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(currentItem.uri);
                }
            });
        }
    }

    /**
     * With stats, the title gains the current song after a blank line, and the stats section lists
     * online status (status non-zero), current and unique listeners, peak, maximum and bitrate on
     * separate lines. Without stats, only the item's title remains and the stats section is
     * hidden. Artist, album and year are always blank here, and the description comes from the
     * item.
     */
    private void applyTrackInfo(AudioItem item, StreamStats stats)
    {
        if (stats != null && stats != StreamStats.empty())
        {
            String EOL = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + EOL + EOL + (stats.getSongTitle());
            }
            else
            {
                trackInfoTitle = item.title;
            }
            String status;
            if (stats.status != 0)
            {
                status = getString(R.string.metadata_status_online);
            }
            else
            {
                status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = status + EOL + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + EOL + getString(R.string.metadata_peak_listeners, stats.peakListeners) + EOL + getString(R.string.metadata_max_listeners, stats.maxListeners) + EOL + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isFileCached(String uri)
    {
        if (audioCacheService != null
                && uri != null
                && uri.length() > 0)
        {
            File file = new File(audioCacheService.getFilePath(
                    uri));
            if (file.exists())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * False for a null uri or for one equal to the last failed uri; for example, after a NO_ANSWER
     * for a stream, asking again for that stream skips the fetch.
     */
    private boolean isNewError(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is remembered in
     * progressPending and replayed there.
     */
    private void showRefreshProgress( )
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshProgress( )
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, (View) null );
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on first use, with this activity as context, click listener and menu
     * listener, and swaps the list into it afterwards. It then scrolls to the row saved under
     * listIndex and, on a fresh start with the service bound, applies the same auto-start rule as
     * audioConnection.
     */
    private void refreshPlaylistView( )
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist, R.layout.audio_list_row_radio63379));
            }
            else
            {
                PlaylistAdapter adp = (PlaylistAdapter)(recyclerView.getAdapter());
                if ( adp != null )
                {
                    adp.setPlaylist(playlist);
                }
            }            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if ( layoutManager != null )
                    layoutManager.scrollToPosition(index);
            }
            // Whichever of this method and onServiceConnected first sees both the list and the
            // service does the auto-start; clearing the flag stops the other one.
            if (refreshOnStart && playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(p);
                int index = 0;

                if (audioService.isStopped())
                {
                    playTrackAtIndex(index);
                }
                else if (audioService.isPaused() && !isCurrent)
                {
                    playTrackAtIndex(index);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex (-1 when none is fully visible, saved as
     * 0), plus the player state and current index when a list exists.
     */
    private void savePlaylistPosition( )
    {
        if ( layoutManager != null )
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
            {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Prepares a freshly loaded list for the service. If the service holds a different list that
     * is not the same list as the copy, nothing is handed over. Otherwise the copy's index is
     * aligned with what the service plays, the player state is copied, and the copy becomes the
     * service's list; a service without a list simply receives the copy.
     */
    private void syncPlaylistWithService(Playlist playlistCopy)
    {
        if (audioService != null && playlistCopy != null)
        {
            Playlist p = audioService.getPlaylist();
            if (p != null)
            {
                Playlist.ensureDefaults();
                if (!p.matches(this.playlist))
                {
                    if (!p.isSamePlaylist(playlistCopy))
                    {
                        return;
                    }
                    // The service list's index is trusted only if its item is the one playing.
                    // Otherwise the playing item is looked up in the copy, first as the same item,
                    // then by uri. Example: service index 2 while item X plays, and X is row 5 of
                    // the copy, so the copy selects 5; if X cannot be found, the copy keeps its
                    // index.
                    int index = p.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(p.getItem(index),
                                                         audioService.getCurrentItem()))
                    {
                        AudioItem cur = audioService.getCurrentItem();
                        if (cur != null)
                        {
                            index = playlistCopy.indexOf(cur);
                            if (index == -1)
                            {
                                index = playlistCopy.indexOfUri(cur.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlistCopy.isValidIndex(index))
                    {
                        playlistCopy.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, even when no
                // realignment was needed.
                playlistCopy.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlistCopy);
            audioService.playerType = 3;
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
     * Playback broadcasts update the controls only while the service plays this list; broadcasts
     * about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a null or unknown state name, so the service must
                    // send a PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(stateText))
                    {
                        // Paused shows the play button and makes the time blink. Preparing and
                        // Playing stop the blink. Stopped resets progress and clears the title
                        // unless it already reads no_track.
                        case Paused:
                            updatePlayPauseButtons( false );
                            startStatusBlink();
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons( true );
                            stopStatusBlink();
                            break;
                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons( true );
                            stopStatusBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress( 0 );
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgressView();
                            updatePlayPauseButtons( false );
                            stopStatusBlink();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so their state follows the player.
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                    {
                        adp.notifyDataSetChanged();
                    }
                }
                else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int pos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(getTimeTextFor(pos));
                    }
                    else
                    {
                        int pos = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
                        setTimeText(getTimeTextFor(pos));
                    }
                }
                else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes no_track. A non-empty text arriving while the service
                    // is stopped is blanked, unless the title already reads no_track or is unset.
                    String title = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                title = "";
                            }
                        }
                    }
                    else
                    {
                        title = getString(R.string.no_track);
                    }
                    setTitleText(title);
                }
                else if ("con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("con.tube.video.download.play.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a missing message changes nothing.
                    String msgStr = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
                    if (msgStr != null)
                    {
                        setTitleText(msgStr);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the list that brings cache entries in line with storage and with the
     * player. activity must be assigned before execute, since doInBackground reads it. The Boolean
     * result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio63379 activity;

        @Override
        protected final Object doInBackground(Object[] none)
        {
            boolean needUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // keepOnCard comes from shouldVerifyFiles: when it is false, or when the cached
                // file is missing, a downloaded entry is marked not downloaded.
                boolean keepOnCard = CachePreferences.shouldVerifyFiles();
                boolean cacheAutoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null)
                {
                    boolean needUpdate2 = false;
                    boolean isCurrentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curAudioItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount
                            && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(curAudioItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem ci = activity.audioCacheService
                                        .getItem(uri);
                                if (ci.downloaded)
                                {
                                    if (!keepOnCard
                                            || !activity.isFileCached(uri))
                                    {
                                        activity.audioCacheService
                                                .setDownloaded(uri,
                                                               false);
                                        needUpdate2 = true;
                                    }
                                }
                                CacheItem.CacheState status = ci.state;
                                // With auto-download on, QUEUED cacheable non-live entries are
                                // requested. PLAYING or STREAMING entries that are not the playing
                                // row are set back to STOPPED.
                                if (cacheAutoDownload
                                        && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService
                                                .requestDownload(item.uri,
                                                                 false,
                                                                 false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!(isCurrentPlaylist && isCurrentItem))
                                    {
                                        activity.audioCacheService
                                                .setStatus(uri,
                                                           CacheItem.CacheState.STOPPED);
                                        needUpdate2 = true;
                                    }
                                }
                            }
                            // The playing row's entry is set from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService
                                                .setStatus(
                                                        uri,
                                                        CacheItem.CacheState.STREAMING);
                                        needUpdate2 = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService
                                                .setStatus(uri,
                                                           CacheItem.CacheState.PLAYING);
                                        needUpdate2 = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService
                                            .setStatus(uri,
                                                       CacheItem.CacheState.PAUSED);
                                    needUpdate2 = true;
                                }
                            }
                        }
                    }
                    needUpdate = needUpdate2;
                }
                else
                {
                    // Without a bound player, only the downloaded flags are checked.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount
                            && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem ci = activity.audioCacheService
                                        .getItem(uri);
                                if (ci.downloaded)
                                {
                                    if (!keepOnCard
                                            || !activity.isFileCached(uri))
                                    {
                                        activity.audioCacheService
                                                .setDownloaded(uri,
                                                               false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean( needUpdate );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needUpdate = (Boolean) result;
            // Runs on the UI thread; a cancelled task or an unchanged result leaves the list as it
            // is.
            if (!isCancelled() && needUpdate)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adp = activity.recyclerView.getAdapter();
                    if (adp != null)
                    {
                        adp.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces this activity's list,
     * with repeat forced to OFF and the current playback order kept, and is then synced to the
     * service and shown. A failed load triggers a full expand, and an expand error only hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean syncPlayer = false;
            String action = intent.getAction();
            if ("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced, so it compares the service's list with the
                // previous one: the new list goes to the service if the service had none or had
                // that same list.
                syncPlayer = (audioService != null
                                && (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatOverride = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistModeOverride = getPlaylistMode();
                Playlist p = Radio63379_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatOverride;
                    playlist.playbackOrder = playlistModeOverride;
                    syncPlaylistWithService( playlist );
                    refreshPlaylistView( );
                    // The loaded list is written back through the manager.
                    savePlaylistFile( );

                    if (syncPlayer)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and resumes the paused blink, as onServiceConnected
                    // does.
                    updatePlaybackUi();
                    if ( audioService!=null&&isPlayingCurrentPlaylist()&&
                            audioService.getPlaybackState()==AudioService.PlaybackState.Paused)
                        startStatusBlink();
                }
            }
            else if ("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so it is rebuilt from the track arrays.
                expandPlaylist();
            }
            else if ("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                syncPlayer = (audioService != null
                                && (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatOverride = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistModeOverride = getPlaylistMode();
                Playlist p = Radio63379_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatOverride;
                    playlist.playbackOrder = playlistModeOverride;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (syncPlayer)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager's slot held no list.
                hideRefreshProgress();
            }
            else if ("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("con.tube.video.download.play.Radio63379.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // Enum.valueOf throws for names outside PlaylistStatus; of the valid statuses,
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
}
