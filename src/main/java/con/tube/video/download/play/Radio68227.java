/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the list, the transport buttons and the time display in step with the service's
 * broadcasts. The playlist is either built at once from resource arrays or requested from
 * Radio68227_PlaylistManager, whose LOAD, EXPAND and SAVE intents answer through broadcasts caught
 * by PlaylistManagerReceiver. The service connection and the loaded playlist can arrive in either
 * order, so both paths hand the playlist to the service, and the initialLoad flag makes sure track
 * 0 is started at most once. Per-track context menus open a track-info dialog filled by background
 * metadata tasks, share text, manage cached downloads, or set a track as a sound. Setting a sound
 * runs a chain of write-settings and storage permission requests that passes along
 * pendingRequestCode and pendingTrackIndex.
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
 * Acts as the click listener for the transport buttons and as the row-click and row-menu listener
 * that PlaylistAdapter calls back into.
 */
public class Radio68227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
  /**
   * File the playlist manager loads from and saves to; the same name goes in every LOAD, SAVE and
   * EXPAND intent, so they all refer to one stored list.
   */
  private static final String PLAYLIST_FILENAME = "Radio68227_playlist.json";
  /**
   * Cache file the cache service switches to once it is connected, keeping this activity's
   * download records apart from other players'.
   */
  private static final String CACHE_FILENAME = "Radio68227_cache.dat";
  /**
   * Name given to every playlist built here, whether expanded by the manager or built directly
   * from resources.
   */
  private static final String PLAYLIST_NAME = "Radio68227/radio_playlist_357615_10265_68227";
  private static final String AUDIO_PREFERENCES = "con.tube.video.download.play.AudioActivity";
  private static final String EXTRA_TRACK_INDEX = "con.tube.video.download.play.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "con.tube.video.download.play.extra.PLAYER_TYPE";
  /**
   * Player type written to the service each time the activity hands it a playlist or sends it a
   * play, pause or stop.
   */
  private static final int PLAYER_TYPE_AUDIOTRACK = 3;
  /**
   * Sound types sent to SetRingtoneService and turned into display names by getRingtoneTypeName;
   * any other value makes that method throw.
   */
  private static final int RINGTONE_TYPE_RINGTONE = 1;
  private static final int RINGTONE_TYPE_NOTIFICATION = 2;
  private static final int RINGTONE_TYPE_ALARM = 4;
  /**
   * Permission request codes. The ringtone code equals the storage code, and the notification and
   * alarm codes follow it, so each code also tells handleStoragePermission and
   * onRequestPermissionsResult which sound type to set.
   */
  private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
  private static final int RINGTONE_PERMISSION_REQUEST_CODE = STORAGE_PERMISSION_REQUEST_CODE;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = STORAGE_PERMISSION_REQUEST_CODE + 1;
  private static final int ALARM_PERMISSION_REQUEST_CODE = STORAGE_PERMISSION_REQUEST_CODE + 2;
  /**
   * Result code for the system write-settings screen, kept apart from the 1 to 3 range so
   * onActivityResult can tell it from the permission codes.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * A context menu item carries the action in its group id and the track position in its item id;
   * see onCreateTrackMenu and onContextItemSelected.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  /**
   * Keys in the activity's private preferences written by savePlaybackState; the list index is
   * read back by updateAdapter to restore the scroll position.
   */
  private static final String PREF_KEY_LIST_INDEX = "listIndex";
  private static final String PREF_KEY_PLAYER_STATE = "playerState";
  /**
   * Despite its name this key stores the current track index as an int, not a title.
   */
  private static final String PREF_KEY_CURRENT_TITLE = "currentTrack";
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate so the status line,
   * refresh state and track-info dialog survive recreation.
   */
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_html = "LastBad7Html";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  /**
   * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000), used as the largest age of a
   * stored playlist that loadPlaylist will accept.
   */
  private static final long ONE_DAY = 24 * 60 * 60 * 1000;
  private static boolean firstRun = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Index into PlayerLabels; -1 means not yet looked up, and onCreate resolves it once. Share
   * falls back to this label when there is no track text.
   */
  int accentIndex = -1;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private ConnectionTask playlistTask;
  private AudioService audioService;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop; audioService may still be
   * set when this is false.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  /**
   * True while the track-info dialog is open; saved in the bundle so a recreated activity restores
   * the dialog and does not expand the playlist.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
   * by onPrepareDialog after layout.
   */
  int trackInfoScrollY;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Last text written to the track title, kept even when the view is missing so it can be saved
   * and restored.
   */
  String statusText;
  /**
   * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
   * shows the spinner once the menu item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept; true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Fields shown by the track-info dialog; they are filled by the metadata callbacks and read in
   * onPrepareDialog, and an empty or null value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Track whose info is being fetched while the progress dialog is up; a non-null value in saved
   * state makes onCreate reload the playlist with no age limit.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata lookup ended with NO_STATS or NO_ANSWER;
   * isNewLastBad compares against it so that stream is not queried again.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * True only for a fresh creation with no saved state; cleared the first time the playlist and
   * the service are both present.
   */
  private boolean initialLoad;
  /**
   * Set when a non-config instance is retained and cleared again in onPause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  /**
   * Request code and track index waiting on a permission dialog; -1 in both means nothing pending.
   * They are cleared on every outcome of the chain.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private CacheSyncTask cacheTask;
  /**
   * Reused by showToast so a new message replaces the text of the one on screen.
   */
  private Toast messageToast = null;

  /**
   * Asks the manager to make the stored playlist current. A max age of 0 or ONE_DAY is passed
   * through unchanged; the outcome is expected as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter makes the receiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    // Call PlaylistManager service to load the current playlist (which may already be loaded)
    Intent startIntent = new Intent("con.tube.video.download.play.Radio68227.PlaylistManager.action.LOAD", null, this, Radio68227_PlaylistManager.class);
    startIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    startIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(startIntent);
  }

  /**
   * Picks the order from the activity's playlist first, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.PlaybackOrder getPlaybackOrder() {
    Playlist.PlaybackOrder order = null;

    if (order == null) {
      if (playlist != null) {
        order = playlist.playbackOrder;
      } else if (audioService != null) {
        order = audioService.getPlaybackOrder();
      } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Stores the first fully visible row so updateAdapter can scroll back to it. NO_POSITION, which
   * comes up with an empty list or when no row is fully visible, is stored as 0. The player state
   * and index are written only when a playlist exists, and commit writes synchronously before the
   * activity goes to the background.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
        firstVisibleItemPosition = 0;
      }

      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null) {
          spe.putInt(PREF_KEY_LIST_INDEX, firstVisibleItemPosition);
          if (playlist != null) {
            spe.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
            spe.putInt(PREF_KEY_CURRENT_TITLE, playlist.getCurrentIndex());
          }
          spe.commit();
        }
      }
    }
  }

  /**
   * The binder carries a reference to the service, which can already be cleared, so audioService
   * is null-checked throughout.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Updates the time and buttons first so the screen reflects a track already playing before
      // the playlists are reconciled.
      refreshPlaybackUi();

      // A service that is paused on this playlist makes the time text blink, as the Paused
      // broadcast would.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes the activity's playlist without playing it; autoplay is turned
        // off so handing it over does not start a track.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
          audioService.setAutoPlay(false);
        } else
        if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
          audioService.setAutoPlay(false);

          PlaylistAdapter fa = (PlaylistAdapter) recyclerView.getAdapter();
          if (fa != null) {
            fa.setPlaylist(servicePlaylist);
          }
        }
        // The playlist and the service connection can arrive in either order. updateAdapter checks
        // the same flag, and whichever path runs first with both present decides on track 0 and
        // clears the flag, so the start happens at most once.
        if (initialLoad) {
          // Starts track 0 when the service is stopped or is paused on some other playlist; a
          // service that is playing anything, or paused on this playlist, is left alone.
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
            playTrack(0);
          }
          initialLoad = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;

  /**
   * Once connected, the cache service is told which cache file this activity uses before any item
   * is looked up.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchCache(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      playlistTask = null;
    }
  };

  /**
   * Reconciles the cache service's records with the playlist on a worker thread and reports
   * whether anything changed, so the list is redrawn only then. It reads through the activity
   * field, which must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio68227 activity;

    // Note: This is called from a non-UI thread
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Both cache preferences are read once per run, so a change takes effect on the next sync.
        final boolean deleteSongsNotInPlaylist = CachePreferences.shouldVerifyFiles();
        final boolean autoDownloadSongsInPlaylist = CachePreferences.isAutoDownload();

        if (activity.audioService != null) {
          // isPlaying means the service plays this same playlist; when it doesn't, currentItem is
          // empty so no row counts as current.
          boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int size = activity.playlist.size();
          // Cancellation is checked before each item, so onStop's cancel ends the loop within one
          // item.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);

              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // If the item is cached but the file is missing, update it
                if (cacheItem.downloaded) {
                  // The file counts as present only with verification on, a non-empty uri and an
                  // existing file at the cache path; if any of these fails, the item is marked not
                  // downloaded and the list is flagged for redraw.
                  boolean fileIsInCache = (deleteSongsNotInPlaylist &&
                      activity.audioCacheService != null &&
                      uri != null && uri.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(uri)).exists());
                  if (!fileIsInCache) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // A queued item is downloaded in the background when auto-download is on, but only
                // if it can be cached and is not a live stream.
                if (autoDownloadSongsInPlaylist && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(item.uri, false, false);
                  }
                } else
                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaying || !isCurrent) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's state is written again on each pass; every write sets changed,
              // so the list is redrawn whenever a track is playing or paused.
              if (isPlaying && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else
                if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound service, only the downloaded-file check runs and playback states are
          // left untouched.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // If the item is cached but the file is missing, update it
                if (cacheItem.downloaded) {
                  boolean fileIsInCache = (deleteSongsNotInPlaylist &&
                      activity.audioCacheService != null &&
                      uri != null && uri.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(uri)).exists());
                  if (!fileIsInCache) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      } else
      if (activity.playlist != null && activity.audioCacheService != null) {

      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {

    }

    // Note: This is called from the UI thread
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter fa = (RecyclerView.Adapter) activity.recyclerView.getAdapter();
        if (fa != null) {
          fa.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when the caller says a player is
   * active and the service is on this playlist. Views are looked up lazily because the controls
   * come from an inflated stub.
   */
  private void updatePlayPauseButtons(boolean containExpectedPlayer) {
    final boolean playing = (containExpectedPlayer && isPlayingThisPlaylist());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the index on the activity's playlist first; the adapter shares that playlist, so it
   * returns the same item. With no item or no service nothing is sent, but the index stays moved.
   * When unbound, binding here lets onServiceConnected refresh the screen later.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter fa = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (fa != null ? (AudioItem) fa.getItem(index) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
      audioService.setAutoPlay(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra(EXTRA_TRACK_INDEX, index);
      startService(startIntent);
      // Clearing the view forces refreshPlaybackUi to set the title again for the new track.
      trackTitleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * On API levels below M, writing settings needs no runtime grant, so this is always true there.
   */
  private boolean canWriteSettings() {
    // The WRITE_SETTINGS permission is a special permission from Android M on
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Records what to resume, then explains the need. The positive button opens the system
   * write-settings page for this package and the answer comes back in onActivityResult; any other
   * button or a cancel drops the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:con.tube.video.download.play"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                break;
              }
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a
   * device without telephony.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      result = false;
    }
    return result;
  }

  /**
   * Does nothing unless the service plays this playlist. The title is set only when the view
   * reference was cleared. A position of -1 counts as unknown and shows 0:00, and while playing
   * the progress updater is scheduled to tick a second later.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          setTimeText(TimeFormatter.format(currentPosition));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      // Passes isPlaying as the active flag, so a paused or preparing service shows the play
      // button.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * False when either the service or the playlist is missing; otherwise the playlist decides via
   * isSamePlaylist.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Creates the adapter on the first call and only swaps its playlist afterwards. It then scrolls
   * to the row saved in preferences, or to 0 if none was saved, and, on first creation with the
   * service already bound, starts track 0 under the same rule as onServiceConnected.
   */
  private void updateAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68227));
      } else {
        PlaylistAdapter fa = (PlaylistAdapter) recyclerView.getAdapter();
        if (fa != null) {
          fa.setPlaylist(playlist);
        }
      }

      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        int listIndex = sp.getInt(PREF_KEY_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (initialLoad && playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        final boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);

        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        initialLoad = false;
      }
    }
  }

  /**
   * Refreshes the seek bar and time once a second and schedules itself again only while the
   * service reports playing, so the chain stops by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the text for sharing. For example, title "Song", artist "A" and year "1999" give "Song
   * (A, 1999)", and a remote item adds a space and its uri. With no title the uri alone is used;
   * with neither, an empty string goes into the listening_to format.
   */
  private String getNowPlayingText(AudioItem item) {
    String mediaInfo = "";

    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        final boolean hasArtist = (artist != null && artist.length() > 0);
        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          mediaInfo = trackTitle + " (";
          if (hasArtist) {
            mediaInfo = mediaInfo + artist;
            if (hasAlbum) {
              mediaInfo = mediaInfo + ", " + album;
            }
            if (hasYear) {
              mediaInfo = mediaInfo + ", " + year;
            }
          } else if (hasAlbum) {
            mediaInfo = mediaInfo + album;
            if (hasYear) {
              mediaInfo = mediaInfo + ", " + year;
            }
          } else if (hasYear) {
            mediaInfo = mediaInfo + year;
          }
          mediaInfo = mediaInfo + ")";
        } else {
          mediaInfo = trackTitle;
        }
        if (item.isRemote()) {
          if (mediaInfo.length() > 0) {
            mediaInfo += " ";
          }
          mediaInfo += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          mediaInfo = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, mediaInfo);
  }

  /**
   * The same click listener is passed to a and b, so the listener tells the buttons apart by the
   * which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .a(clickListener)
        .b(clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Called by the metadata callbacks. It clears the task and the pending item at once, then posts
   * the UI work to handler so the dialog calls run on the activity's thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamStats stats) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);

          // For a live stream with stats, the song title is appended after a blank line and the
          // listener and bitrate lines form the stream section; without stats that section is
          // empty and hidden.
          if (stats != null && stats != StreamStats.empty()) {
            String newLine = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine +
                  stats.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, stats.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewLastBad(item.uri);
        }
      });
    }
  }

  /**
   * A grant resumes setting the sound for the remembered track; whether granted or refused, the
   * pending pair is cleared afterwards. Codes other than the three sound codes go to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
        }
        break;

      case NOTIFICATION_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
        }
        break;

      case ALARM_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Back from the write-settings screen, the permission is checked again rather than trusting
   * resultCode. If it was granted and a request is pending, the chain goes on to the storage step;
   * otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            handleStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Second step of the sound chain. The pair is stored first because the rationale dialog and the
   * permission result arrive later and need it. With storage already granted, the request code
   * picks the sound type and the pair is cleared; an unknown code then does nothing.
   */
  private void handleStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    final boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED;
    if (!hasStoragePermission) {
      final boolean mustShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (mustShowRationale) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses pendingRequestCode rather than the parameter, since the dialog may
                    // outlive this call.
                    ActivityCompat.requestPermissions(Radio68227.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST_CODE:
          setTrackAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST_CODE:
          setTrackAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST_CODE:
          setTrackAsSound(trackIndex, RINGTONE_TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private int tintColor = -536870913;
  private int toolbarTintColor = -536870913;
  /**
   * Background colour of the music controls, set when the toolbar swatch becomes available.
   */
  private int toolbarSwatchColor;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Throws IllegalArgumentException for any value other than the three sound constants; every
   * caller here passes one of them.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName;

    switch (ringtoneType) {
      case RINGTONE_TYPE_RINGTONE:
        ringtoneTypeName = getString(R.string.ringtone);
        break;

      case RINGTONE_TYPE_NOTIFICATION:
        ringtoneTypeName = getString(R.string.notification_sound);
        break;

      case RINGTONE_TYPE_ALARM:
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return ringtoneTypeName;
  }

  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();

      if (!"con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
        "con.tube.video.download.play.SetRingtoneService.ERROR".equals(intentAction);
      }
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
   * telephony present for a ringtone. The first that fails shows a long toast. Only when all pass
   * is SetRingtoneService started with the item, the playlist folder and the type.
   */
  private void setTrackAsSound(int trackIndex, int ringtoneType) {
    final String state = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else
          if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Display rotation taken at creation.
   */
  private int lastRotation = -1;

  @Override
  protected void onUserLeaveHint() {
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
    setContentView(R.layout.audio_main);
  }

  /**
   * Play starts the playlist's current index, or 0 with no playlist. Previous and next go to the
   * service only when it is on this playlist; otherwise they just move the playlist's cursor and
   * redraw the list. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The play path hands the service the playlist first, so pressing play after browsing
          // another list switches the service to this one.
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_AUDIOTRACK;

          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
          startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIOTRACK);
          startService(startIntent);
        }
      } else
      if (id == R.id.pause) {
        if (audioService != null) {
          Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
      } else
      if (id == R.id.stop) {
        if (audioService != null) {
          Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
      } else
      if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(startIntent);
        } else {
          if (playlist != null) {
            playlist.previous();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else
      if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(startIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else
      if (id == R.id.indicator_shuffle) {
        Playlist.PlaybackOrder order = getPlaybackOrder();
        if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
          setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else
      if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the track position set in onCreateTrackMenu; -1 goes to super. Every group
    // handled below counts as handled even when its action was skipped. Unknown groups are
    // returned to super.
    final int trackIndex = menuItem.getItemId();
    boolean handled;
    if (trackIndex != -1) {
      switch (menuItem.getGroupId()) {
        // Write-settings comes before storage: without it the settings page is requested first,
        // and the storage step follows from onActivityResult. With the feature flag off, the item
        // is still treated as handled.
        case MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
              break;
            }
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
          }
          break;

        case MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
              break;
            }
            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
          }
          break;

        case MENU_GROUP_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
              break;
            }
            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
          }
          break;

        case MENU_GROUP_SHARE:
          // An empty now-playing text falls back to the player label, so the share intent always
          // carries text.
          if (shareEnabled) {
            Intent txtIntent;
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                String mediaInfo = getNowPlayingText(item);
                if (mediaInfo.length() == 0) {
                  mediaInfo = getString(R.string.listening_to, PlayerLabels.getLabel(this, accentIndex));
                }
                txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, mediaInfo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                txtIntent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              txtIntent = null;
            }
            if (txtIntent != null) {
              startActivity(txtIntent);
            }
          }
          break;

        case MENU_GROUP_TRACK_INFO:
          // Only stores the item and opens the progress dialog; onPrepareDialog starts the fetch,
          // so a recreated activity can restart it from the saved item.
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              item.type.isLiveStream();
              pendingTrackInfoItem = item;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;

        case 11: // download and play
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
              // A bound cache service takes the request directly; otherwise an intent starts the
              // service with the uri and the autoplay flag.
              if (audioCacheService != null) {
                audioCacheService.requestDownload(item.uri, false, true);
                break;
              }
              Intent downloadIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
          }
          break;

        case 12: // download without playing
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(item.uri, false, false);
                break;
              }
              Intent downloadIntent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
          break;

        case 13: // cancel download
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;

        // Both this group and the next play the chosen row.
        case 14:
          playTrack(trackIndex);
          break;

        case 15:
          playTrack(trackIndex);
          break;

        case 16: // pause the current track
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17: // stop the current track
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        // Resets the saved progress to 0. When the row is the service's current track, the service
        // is also reset. The list is redrawn only if something was reset.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
              audioService.setAutoPlay(false);
              audioService.reset();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19: // delete the cached file
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(item.uri);
                break;
              }
              Intent deleteIntent = new Intent("con.tube.video.download.play.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
          break;

        default:
          // Unknown groups return from super at once and skip the handled flag below.
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Handles the manager's answers. A loaded or expanded playlist replaces the activity's one and
   * is handed to the service, a missing stored list triggers an expansion, and an expansion error
   * ends the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();
      if ("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // Worked out against the old playlist before it is replaced: true when the service exists
        // and holds no playlist or the same one.
        boolean isPlaying = !((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        // Repeat is always reset to OFF on load, while the order is read from the current playlist
        // or service before replacement so shuffle carries over.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
        Playlist newPlaylist = Radio68227_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;

          // The service is synced before the adapter is updated, so updateAdapter's first-load
          // check sees the service's new playlist.
          syncServicePlaylist(playlist);

          updateAdapter();
          // Saving right after a load persists the order and repeat values just applied.
          savePlaylist();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
          }

          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else
      if ("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        expandPlaylist();
      } else
      if ("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        // Same as a load but without saving, since the expand intent asked the manager to save
        // after expanding; the spinner is hidden even when no playlist came back.
        boolean isPlaying = !((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
        Playlist newPlaylist = Radio68227_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;

          syncServicePlaylist(playlist);

          updateAdapter();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
          }
        }
        hideRefreshProgress();
      } else
      if ("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        String state = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
        if (state != null) {
          // valueOf needs the exact enum name; only ERROR_EXPANDING changes the screen, and other
          // statuses are ignored.
          PlaylistStatus playlistState = PlaylistStatus.valueOf(state);
          switch (playlistState) {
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

  // Hands the new playlist to the audio service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist temp) {
    // With a service playlist that doesn't match, a different playlist is left alone and this
    // returns before the handover. For the same playlist the track is found again: the service's
    // index when it still points at its current item, else that item is looked up in the new list
    // by item and then by uri, and an index found that way is set on the new list.
    if (audioService != null && temp != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureDefaults();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(temp)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackIndex = temp.indexOf(item);
              if (trackIndex == -1) {
                trackIndex = temp.indexOfUri(item.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (temp.isValidIndex(trackIndex)) {
            temp.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes the service's playback state so row indicators stay right after the
        // swap.
        temp.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(temp);
      audioService.playerType = PLAYER_TYPE_AUDIOTRACK;
    }
  }

  /**
   * Each tick flips the time view between visible and invisible. It is started on pause and
   * stopped on Preparing, Stopped and Playing, which also force the view back to visible.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (blinkVisible ? false : true);
      }
    }
  });

  private boolean blinkVisible = false;
  /**
   * Created with the activity, so its posts run on the activity's thread; the metadata callbacks
   * use it to reach the dialogs.
   */
  private final Handler handler = new Handler();

  private void setTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  /**
   * statusText is recorded even when the view isn't found, so the text is still saved with the
   * instance.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Empty or null messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (messageToast == null) {
        messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (messageToast != null) {
        messageToast.setText(message);
        messageToast.show();
      }
    }
  }

  /**
   * -1 means take the text colour of the toolbar theme; any other value is used as is. The muted
   * toolbar colour is derived from the result, and the tint goes on the play, pause and stop
   * buttons and both text views.
   */
  private void applyTintColor(int appNameTint) {
    if (appNameTint == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        Context context = ThemeUtils.getThemedContext(this, theme);
        tintColor = ThemeUtils.getTextColor(context);
      }
    } else {
      tintColor = appNameTint;
    }
    toolbarTintColor = tintColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      final Context context = ThemeUtils.getThemedContext(this, theme);
      toolbarTintColor = ThemeUtils.getMutedTextColor(context, tintColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void savePlaylist() {
    // Call PlaylistManager service to save the current playlist.
    // Pending operations with the service are executed in order,
    // so this runs once the list has been loaded.
    Intent startIntent = new Intent("con.tube.video.download.play.Radio68227.PlaylistManager.action.SAVE", null, this, Radio68227_PlaylistManager.class);
    startIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    // Publishing the playlist before the intent makes the manager save this instance and not one
    // it loaded earlier.
    Radio68227_PlaylistManager.setCurrentPlaylist(playlist);

    startService(startIntent);
  }

  /**
   * Feature switches read by onCreateTrackMenu and onContextItemSelected; sound setting is off and
   * sharing is on.
   */
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareInActionBar = false;
  private boolean ringtoneEnabled = false;
  /**
   * Set as soon as bindService is called so onStart doesn't bind twice before the connection
   * arrives; onStop unbinds when this or serviceBound is set.
   */
  private boolean bindRequested = false;

  /**
   * Publishes an empty placeholder playlist with the current order, then asks the manager to fill
   * it from the track resource arrays and save it. The reply is a PLAYLIST_EXPANDED or ERROR
   * broadcast, and the refresh spinner runs until then.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("con.tube.video.download.play.Radio68227.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio68227_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = PLAYLIST_NAME;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.playbackOrder = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio68227_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68227_track_files);
    expandIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68227_track_titles);
    expandIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68227_track_descriptions);
    expandIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68227_track_types);
    expandIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshProgress();
  }

  /**
   * If the menu item does not exist yet, only the flag is set and onCreateOptionsMenu shows the
   * spinner later.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Applies the order to the activity's and the service's playlist objects, which may be the same
   * one, and stores it under PLAYLIST_MODE in the shared audio preferences. A null or empty
   * message shows no toast.
   */
  private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
    if (playlist != null) {
      playlist.playbackOrder = playbackOrder;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackOrder;
    }
    SharedPreferences sp = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString("PLAYLIST_MODE", playbackOrder.name());
        spe.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the mode on the service and the playlist, then stores it under REPEAT_MODE like the
   * playback order.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sp = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString("REPEAT_MODE", repeatMode.name());
        spe.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu m) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, m);

    // shareInActionBar is false by default, so the share item is removed from the options menu.
    if (shareInActionBar) {
      MenuItem item = m.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      m.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists; a spinner asked for before the menu
    // existed is shown now.
    if (needRefreshAction) {
      refreshMenuItem = m.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      m.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, m, false);
  }

  private AudioServiceReceiver audioReceiver;

  /**
   * Ignores every broadcast unless the service is on this playlist. Playback state changes drive
   * the title, buttons, seek bar and blinking, and the list is redrawn after each one so row
   * indicators follow.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action)) {
          String newState = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
          intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
          AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(newState);

          switch (newPlaybackState) {
            // The title is set while preparing and the time resets to 0:00 before the first
            // position update.
            case Preparing:
              // Set the track title while preparing.
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              if (blinkTimer != null) {
                if (timeCurrentView != null) {
                  blinkTimer.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;

            // On stop the title is cleared, unless it already shows the no-track text.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                if (timeCurrentView != null) {
                  blinkTimer.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Playing:
              refreshPlaybackUi();

              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (timeCurrentView != null) {
                  blinkTimer.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }
              break;

            // Play shows again and the time starts blinking until playback resumes or stops.
            case Paused:
              updatePlayPauseButtons(false);

              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;

            default:
              break;
          }

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else
        if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            int position = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
        } else
        if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
          // Empty text shows the no-track string; while the service is stopped, a new text is
          // blanked unless the title already shows no-track.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        } else
        if ("con.tube.video.download.play.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    setToolbarTitle(R.string.Radio68227_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated layout with its own root id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentIndex == -1) {
      accentIndex = PlayerLabels.getLabelIndex(this);
    }

    boolean forceLoad = false;
    if (state != null) {
      showingTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO);
      lastBadHtml = state.getString(STATE_LAST_BAD_html);

      pendingTrackInfoItem = (AudioItem) state.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) {
        forceLoad = true;
      }

      trackInfoTitle = state.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = state.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = state.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

      statusText = state.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = state.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }

    // Only a fresh creation may start track 0.
    initialLoad = (state == null);

    // When the manager is idle, an expandable playlist is loaded with a one-day limit, or with 0
    // when restoring the track-info dialog or a pending fetch. For example, a rotation during a
    // fetch gives forceLoad true and maxAgeMS 0. A fixed playlist is built directly from the
    // resource arrays.
    if (!Radio68227_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio68227_track_types,
          R.array.Radio68227_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Call PlaylistManager service to load the playlist
        final boolean needExpand = !showingTrackInfo && !forceLoad;
        final long maxAgeMS = (needExpand ? ONE_DAY : 0);
        loadPlaylist(maxAgeMS);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
            R.array.Radio68227_track_files, R.array.Radio68227_track_titles, R.array.Radio68227_track_descriptions, R.array.Radio68227_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.playbackOrder = getPlaybackOrder();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();

        updateAdapter();
      }
    } else {
      // While the manager is busy its result will arrive as a broadcast; only a fresh start
      // recomputes the flags, since restored ones came from the bundle.
      if (state == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio68227_track_types,
            R.array.Radio68227_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio68227_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Keep the media volume association,
    // regardless of which type of track is playing
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this,
         (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyTintColor(-1); // Automatic App Name color
  }

  @Override
  protected void onStart() {
    super.onStart();

    audioPlayMode = PodcastPreferences.getPlayMode(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent startIntent = new Intent("con.tube.video.download.play.audio.action.START", null,
          this, AudioService.class);
      startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIOTRACK);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      // Register a listener for "audio state changed" events

      IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
      intentFilter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
      intentFilter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
      intentFilter.addAction("con.tube.video.download.play.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      // Register a listener for "ringtone set" events

      IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      // Register a listener for "playlist manager" events

      IntentFilter intentFilter = new IntentFilter("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("con.tube.video.download.play.Radio68227.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    refreshPlaybackUi();
  }

  private PlayerMode audioPlayMode = PlayerMode.STREAM;

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Radio68227_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist(); // Save the playlist (even though we're stopping the activity)
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    blinkTimer.stop();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int appBarTitleDark) {
    if (swatch != -1) {
      toolbarSwatchColor = swatch;
      LinearLayout diskView = (LinearLayout) findViewById(R.id.music_controls);
      if (diskView != null) {
        diskView.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyTintColor(appBarTitleDark);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(STATE_LAST_BAD_html, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistState = Radio68227_PlaylistManager.getStatus(this);
      if (playlistState == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else
      if (playlistState == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY); // This may extract the playlist from memory or asset
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem itm) {
    switch (itm.getItemId()) {
      // Prefers the service's now-playing text unless it is the no-track string, adding the uri
      // for remote items. Without an active service the playlist's current item is used, and an
      // empty result falls back to the player label.
      case R.id.share: {
          String mediaInfo = "";
          if (audioService != null && audioService.isActive()) {
            final String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
              mediaInfo = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
              if (mediaInfo.length() > 0) {
                mediaInfo += " ";
              }
              mediaInfo += item.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            mediaInfo = getNowPlayingText(item);
          }
          if (mediaInfo.length() == 0) {
            mediaInfo = getString(R.string.listening_to, PlayerLabels.getLabel(this, accentIndex));
          }
          Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
          txtIntent.setType("text/plain");
          txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, mediaInfo);
          startActivity(txtIntent);
        return true;
      }

      case R.id.refresh:
        // The scroll position is saved before expanding, so the rebuilt list reopens at the same
        // row.
        savePlaybackState();
        expandPlaylist();
        return true;

      case R.id.stop: {
          if (audioService != null) {
            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(startIntent);
          }
        return true;
      }

      case R.id.shuffle_mode_on: {
          // The shuffle items break out of the switch and so also reach super.
          setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
          break;
        }

      case R.id.shuffle_mode_off: {
          setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
          break;
        }

      case R.id.repeat_mode_off: {
          // Repeat items count as handled only when a playlist exists; otherwise they fall through
          // to super.
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            return true;
          }
          break;
        }

      case R.id.repeat_mode_single: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            return true;
          }
          break;
        }

      case R.id.repeat_mode_all: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            return true;
          }
          break;
        }

      case R.id.goto_current_track: {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          return true;
        }

      default:
        break;
    }
    return super.onOptionsItemSelected(itm);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }

          View v1 = trackInfoView.findViewById(R.id.artist_heading);
          View v2 = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (v1 != null) {
              v1.setVisibility(View.VISIBLE);
            }
            if (v2 != null) {
              v2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v1 != null) {
              v1.setVisibility(View.GONE);
            }
            if (v2 != null) {
              v2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          v1 = trackInfoView.findViewById(R.id.album_heading);
          v2 = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (v1 != null) {
              v1.setVisibility(View.VISIBLE);
            }
            if (v2 != null) {
              v2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v1 != null) {
              v1.setVisibility(View.GONE);
            }
            if (v2 != null) {
              v2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          v1 = trackInfoView.findViewById(R.id.year_heading);
          v2 = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (v1 != null) {
              v1.setVisibility(View.VISIBLE);
            }
            if (v2 != null) {
              v2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v1 != null) {
              v1.setVisibility(View.GONE);
            }
            if (v2 != null) {
              v2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
          v2 = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (v1 != null) {
              v1.setVisibility(View.VISIBLE);
            }
            if (v2 != null) {
              v2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v1 != null) {
              v1.setVisibility(View.GONE);
            }
            if (v2 != null) {
              v2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          v1 = trackInfoView.findViewById(R.id.description_heading);
          v2 = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (v1 != null) {
              v1.setVisibility(View.VISIBLE);
            }
            if (v2 != null) {
              v2.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll is applied after the text has been laid out; scrolling
                // sooner would be clamped to the old height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (v1 != null) {
              v1.setVisibility(View.GONE);
            }
            if (v2 != null) {
              v2.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
      }
    } else
    if (id == DIALOG_PROGRESS) {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // A live stream is queried only when its uri differs from the last failed one; a repeat
        // failure opens the dialog at once with empty stats.
        if (item.type.isLiveStream()) {
          final boolean newLastBad = isNewLastBad(item.uri);
          if (newLastBad) {
            pendingTrackInfoItem = item;
            MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback() {
              @Override
              public void onStats(StreamStats stats) {
                showTrackInfo(item, stats);
              }

              @Override
              public void onError(String uri, int errorCode) {
                switch (errorCode) {
                  // These two codes mark the stream so later requests skip the lookup; other
                  // errors are not remembered.
                  case MetadataTask.NO_STATS:
                  case MetadataTask.NO_ANSWER: {
                    lastBadHtml = uri;
                    break;
                  }

                  default:
                    break;
                }
                showTrackInfo(item, StreamStats.empty());
              }
            };
            MetadataTask task = new MetadataTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, StreamStats.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
              removeDialog(DIALOG_PROGRESS);

              pendingTrackInfoItem = null;

              trackInfoTitle = item.title;
              if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
              } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
              }
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;

              trackInfoTask = null;

              showDialog(DIALOG_TRACK_INFO);
            }
          };
          // Asset tracks are read locally through a file descriptor; other tracks go through
          // MetadataFetchTask with their uri.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;

            try {
              String assetPath = item.uri;
              String assetDirectory = playlist.folder;
              // The asset path is prefixed by the playlist folder when one is set, e.g. folder
              // "music" and uri "a.mp3" give "music/a.mp3".
              if (assetDirectory != null && !"".equals(assetDirectory)) {
                assetPath = assetDirectory + '/' + assetPath;
              }
              AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{assetFd});
            } catch (IOException e) {
              // If the asset can't be opened, the dialog still opens with title and description
              // only.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    pendingTrackInfoItem = null;
                    trackInfoTask = null;

                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            MetadataFetchTask task = new MetadataFetchTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // With no pending item, which can happen when the dialog is prepared again after the fetch
        // finished, the progress dialog is removed and a toast shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);
              Toast.makeText(Radio68227.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * True when the uri is non-null and differs from the last failed stream; a null uri gives false.
   */
  private boolean isNewLastBad(String uri) {
    boolean streamChecked = false;
    if (uri != null) {
      final boolean showingCurrentBad = uri.equals(lastBadHtml);
      if (!showingCurrentBad) {
        streamChecked = true;
      }
    }
    return streamChecked;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_PROGRESS: {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          // Cancelling the progress dialog cancels the fetch and clears the pending item, so no
          // info dialog follows.
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(DIALOG_PROGRESS);
              }
            }
          });
          break;
        }

      case DIALOG_TRACK_INFO: {
          // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
          // onSaveInstanceState reads its scroll position.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          dialog = new android.support.v7.app.AlertDialog.Builder(this)
              .a()
              .setView(trackInfoView)
              .a(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Closing or cancelling the dialog clears the flag so it is not restored after
                  // recreation.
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
        }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public void onItemClick(int index) {
    // Negative positions, such as a row without a position, are ignored.
    if (index >= 0) {
      playTrack(index);
    }
  }

  @Override
  public void onCreateTrackMenu(final ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      boolean isRingtoneEnabled = ringtoneEnabled && hasTelephony();
      if (isRingtoneEnabled) {
        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
}
