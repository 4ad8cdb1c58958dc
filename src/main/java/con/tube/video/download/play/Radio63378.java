/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause, stop and skip controls
 * that command a bound AudioService through intents, while broadcast receivers feed state,
 * position and now-playing text back into the controls. The playlist is either built in onCreate
 * from resource arrays or, when those need expansion, loaded, expanded and saved by
 * Radio63378_PlaylistManager, which answers with broadcasts and passes playlists through a static
 * slot. A per-track context menu can show track info fetched by background tasks into dialogs,
 * share the track, or set it as a sound through SetRingtoneService after write-settings and
 * storage permission steps. onStart binds and registers receivers, onStop saves, unbinds and
 * unregisters, and the playlist object may be shared with the service when both hold the same
 * list.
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

import con.tube.video.download.play.AudioService.PlaybackState;
import con.tube.video.download.play.CacheItem.CacheState;
import con.tube.video.download.play.MetadataTask.MetadataCallback;
import con.tube.video.download.play.Playlist.AdvanceReason;
import con.tube.video.download.play.Playlist.ExpandMode;
import con.tube.video.download.play.Playlist.PlaybackOrder;
import con.tube.video.download.play.Playlist.PlaylistExpander;
import con.tube.video.download.play.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener and the PlaylistAdapter row-click and track-menu
 * callbacks, so rows and buttons route straight back into playTrack, onClick and
 * onCreateTrackMenu.
 */
public class Radio63378 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Shared by every instance of the activity; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	/**
	 * Text last written to the title view by setTrackTitle. It is saved as "StatusText" and
	 * compared with the no_track string when the player stops, so a stop blanks a real title but
	 * leaves the no-track message in place.
	 */
	private String statusText;
	private int toolbarColor;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheConnected;
	/**
	 * PlayerLabels index, filled once in onCreate while still -1 and used for the fallback share
	 * text.
	 */
	int labelStyle = -1;
	/**
	 * Sound request waiting on a permission step: type 1, 2 or 3 (ringtone, notification, alarm)
	 * and the playlist row. Both are -1 when nothing waits; the type doubles as the permission
	 * request code read back in onRequestPermissionsResult.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	private int iconColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceConnected turns true only in onServiceConnected, bindRequested as soon as bindService
	 * is called; onStart binds only when both are false and onStop unbinds when either is true, so
	 * one binding exists per start.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * Gates for the context-menu entries. Only shareAllowed starts true and nothing here assigns
	 * any of them, so onCreateTrackMenu adds just the track-info and share entries.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;
	/**
	 * Cache reconciling task; onStop cancels it and drops the reference.
	 */
	private CacheRefreshTask cacheRefreshTask;
	private boolean blinkOn = false;
	/**
	 * Root view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text. It is reset to 0 for each new lookup, saved
	 * only while the dialog shows, and reapplied after layout by onPrepareDialog.
	 */
	int scrollY;
	/**
	 * Contents of the track info dialog. The lookup callbacks fill them just before showDialog(2),
	 * onPrepareDialog reads them, and they ride through recreation in the saved state; a null or
	 * empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set while progress dialog 3 is up. Saved as
	 * "GettingTrackInfo", so a recreated activity knows a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose metadata lookup ended with NO_STATS or NO_ANSWER; isNewBadHtml
	 * then skips the network lookup for that same uri and shows empty stats. volatile makes a
	 * write on one thread visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource track list needs expansion; then the
	 * playlist comes from Radio63378_PlaylistManager broadcasts instead of being built in
	 * onCreate, and a refresh menu item is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state. Whichever of updateList or onServiceConnected
	 * first sees both a playlist and the service may start track 0 and clears the flag, so
	 * auto-start happens at most once per fresh creation.
	 */
	private boolean startPending;
	/**
	 * Set true while the framework asks for a retained instance, reset to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there; used to move
	 * dialog changes out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null before the menu exists or when no refresh action is offered;
	 * showRefreshSpinner checks it.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner was asked for while refreshItem was still null; onCreateOptionsMenu shows it once
	 * the item exists. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It may be swapped for the service's own instance when both are
	 * the same playlist, or for the one the playlist manager delivers.
	 */
	private Playlist playlist;
	private ConnectionTask connectionTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each receiver is registered in onStart and unregistered in onStop; null means not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Restores saved fields, chooses where the playlist comes from and wires the controls. The
	 * audio service is not bound yet; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio63378_activity_title);
		// The controls stub becomes radio_controls. With NO_ID the inflated root keeps whatever id
		// its own layout gives it instead of taking one from the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}
		// Each button is looked up only if not cached yet, and gets this activity as click
		// listener only when found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelStyle == -1) {
			labelStyle = PlayerLabels.getLabelIndex(this);
		}
		boolean restoringTrackInfo;
		// restoringTrackInfo is true when a lookup was running or the info dialog was open; e.g. a
		// rotation while the progress dialog shows restores trackInfoItem and sets it true even
		// though showingTrackInfo is false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back in the title view at once, before any broadcast
			// arrives.
			if (statusText != null) setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else restoringTrackInfo = false;
		startPending = savedInstanceState == null;
		// When the manager service is idle the activity starts the work itself; otherwise a load
		// or expansion is already running and its broadcast will deliver the playlist.
		if (!Radio63378_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio63378_track_types,
					R.array.Radio63378_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load accepts a saved file up to 86400000 ms old, that is 24 hours; while the
				// track info dialog is being restored the max age passed is 0 instead.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// Non-expandable lists are built here from the four resource arrays. Both playlist
				// and audioService are still null in onCreate, so currentOrder yields SEQUENTIAL
				// at this point.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Radio63378/radio_playlist_357615_10265_63378";
				PlaylistExpander loaded = expander.addTracks(this, R.array.Radio63378_track_files,
						R.array.Radio63378_track_titles,
						R.array.Radio63378_track_descriptions,
						R.array.Radio63378_track_types);
				loaded.expandMode = ExpandMode.AUTOMATIC;
				loaded.playbackOrder = currentOrder();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				// updateList attaches the adapter and scrolls to the saved row.
				updateList();
			}
		}
		else {
			// On a fresh start the flags are recomputed because nothing was restored; after
			// recreation the saved values stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio63378_track_types, R.array.Radio63378_track_files);
			}
			// refreshItem is still null here, so this only records refreshInProgress and the
			// spinner appears once the menu is created.
			if (Radio63378_PlaylistManager.isExpanding(this)) showRefreshSpinner();
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
		// -1 makes applyColors take the icon color from the toolbar theme.
		applyColors(-1);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// showShareAction is false and nothing here sets it, so the share item is removed from
		// this menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		// The refresh item stays only when needRefreshAction is set, which happens for expandable
		// playlists; a spinner request made before the menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) showRefreshSpinner();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Handles toolbar items; when handled stays false the item also goes to the superclass, as for
	 * both shuffle items, which change the order but leave handled unset.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String labelNameText = "";
		Intent intent;
		switch (item.getItemId()) {
			// Share text comes from the service when it is active, else from the playlist's
			// current item, else a generic label. A remote current item adds a space and its uri
			// after the listening-to text.
			case R.id.share: {
				if (audioService != null && audioService.isActive()) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0
							&& !currentTrack.equals(getString(R.string.no_track))) {
						labelNameText = getString(R.string.listening_to, currentTrack);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (labelNameText.length() > 0) labelNameText += " ";
						labelNameText += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					labelNameText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (labelNameText.length() == 0) {
					labelNameText = getString(R.string.listening_to, PlayerLabels.getLabel(this, labelStyle));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, labelNameText);
				startActivity(intent);
				handled = true;
				
				break; }
			// Stop goes through startService with the service's stop action, like every other
			// playback command here.
			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				
				break; }
			// The scroll row is saved first so updateList can restore it when the expanded list
			// arrives.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				handled = true;
				
				break; }
			case R.id.shuffle_mode_on: {
				setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
				
				break; }
			case R.id.shuffle_mode_off: {
				setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
				
				break; }
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				
				break; }
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break; }
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break; }
			// No lookup happens; this item only shows the no-current-track message.
			case R.id.goto_current_track:
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				handled = true;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}
	/**
	 * Builds "title (artist, album, year)" from the parts present, then the uri for remote items,
	 * all wrapped in the listening_to string. E.g. title "T", artist "A", album "B" and no year
	 * give "T (A, B)". Without a title the bare uri is used with no parentheses; a null item or
	 * empty uri gives "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String currentTrack;
		if (item != null) {
			currentTrack = item.title;
			if (currentTrack != null && currentTrack.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					currentTrack += " (";
					if (hasArtist) {
						currentTrack += artist;
						if (hasAlbum) currentTrack += ", " + album;
						if (hasYear) currentTrack += ", " + year;
					}
					else if (hasAlbum) {
						currentTrack += album;
						if (hasYear) currentTrack += ", " + year;
					}
					else if (hasYear) currentTrack += year;
					currentTrack += ")";
				}
				if (item.isRemote()) {
					if (currentTrack.length() > 0) currentTrack += " ";
					currentTrack += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					currentTrack = item.uri;
				}
				else currentTrack = "";
			}
		}
		else currentTrack = "";
		return getString(R.string.listening_to, currentTrack);
	}
	/**
	 * Storage step for setting a sound, reached once write-settings access is confirmed. Records
	 * the pending request, then asks for storage write permission, with a rationale dialog first
	 * when the system says one is due; if already granted it sets the sound at once and clears the
	 * pending state.
	 */
	private void requestSoundPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
							break;
							case DialogInterface.BUTTON_POSITIVE:
								final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// The request code is pendingType, so onRequestPermissionsResult
								// maps the answer back to type 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio63378.this, permissions, pendingType);
							break;
							default:
								pendingType = -1;
								pendingPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	/**
	 * Asks Radio63378_PlaylistManager to load the saved JSON playlist; the answer comes as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long goodTime) {
		Intent intent = new Intent("con.tube.video.download.play.Radio63378.PlaylistManager.action.LOAD", null, this,
				Radio63378_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio63378_playlist.json");
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", goodTime);
		startService(intent);
	}
	/**
	 * Shows an AlertDialog with the message and the two listeners. The callers treat
	 * BUTTON_POSITIVE as proceed and clear the pending request on any other button or on cancel.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener proceedHandler,
												DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this).
					setMessage(msg).
					a(proceedHandler).
					b(proceedHandler).
					setOnCancelListener(cancelHandler).
					create().
					show();
	}
	/**
	 * The time view is looked up once and cached; nothing happens when the layout has none.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Pause shows only when playing is true and the service holds this activity's playlist; e.g.
	 * the service playing another playlist leaves the play button visible here.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean showPause = playing && isOwnPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows a dialog whose positive button opens the system screen granting this package write
	 * access to settings. The result returns to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS, where the pending request moves on to the storage step.
	 */
	private void requestWriteSettingsPermission(int ringtone, int position) {
		pendingType = ringtone;
		pendingPosition = position;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
					break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:con.tube.video.download.play"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
					default:
						pendingType = -1;
						pendingPosition = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}
	/**
	 * One Toast is reused, so a new message replaces the one on screen; null or empty text is
	 * ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * Applies the mode to the service and to this playlist and stores its name under REPEAT_MODE;
	 * commit writes synchronously. Playlist loads and expansions set the mode back to OFF.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	/**
	 * colorSpace -1 takes the text color of the toolbar theme, any other value is used as is. The
	 * color tints play, pause and stop and colors the title and time text; accentColor becomes a
	 * muted variant when the theme resolves.
	 */
	private void applyColors(int colorSpace) {
		if (colorSpace == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		}
		else iconColor = colorSpace;
		accentColor = iconColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			accentColor = ThemeUtils.getMutedTextColor(ThemeUtils.getThemedContext(this, id), iconColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
	 * phone radio for ringtones; the first failure shows a message. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int ringtone) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						CharSequence text = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtone));
						//Toast.LENGTH_LONG = 1
						Toast.makeText(this, text, 1).show();
					}
					else if (!hasPhone() && ringtone == RingtoneManager.TYPE_RINGTONE) {
						CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
						//Toast.LENGTH_LONG = 1
						Toast.makeText(this, text, 1).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", ringtone);
						startService(intent);
					}
				}
				else {
					CharSequence text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			}
			else {
				CharSequence text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		}
		else {
			CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException. Callers here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}
	/**
	 * Each entry uses its group id as the action and its item id as the row, which
	 * onContextItemSelected reads back; group 6 is track info, 1 to 3 the sound types, 4 share.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * The item id carries the row and the group the action; id -1 and unknown groups go to the
	 * superclass. For sound types write-settings access is checked first, and if missing that
	 * permission is asked for before the storage step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					/* Ringtone */
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(1, position);
						}
						else requestWriteSettingsPermission(1, position);
					}
				break;
				case 2:
					/* Notification */
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(2, position);
						}
						else requestWriteSettingsPermission(2, position);
					}
				break;
				case 3:
					/* Alarm */
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(3, position);
						}
						else requestWriteSettingsPermission(3, position);
					}
				break;
				case 4:
					/* Share */
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null) {
								String listeningTo = getNowPlayingText(currentItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to,
												PlayerLabels.getLabel(this, labelStyle));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else {
								String msg = getString(R.string.error_could_not_get_selected_item);
								//Toast.LENGTH_LONG = 1
								Toast.makeText(this, msg, 1).show();
							}
						}
						else {
							String msg = getString(R.string.error_no_playlist);
							//Toast.LENGTH_LONG = 1
							Toast.makeText(this, msg, 1).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				break;
				// showDialog(3) opens the progress dialog, and its onPrepareDialog starts the
				// lookup for trackInfoItem.
				case 6:
					/* get track info for the item at the clicked position */
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							item1.type.isLiveStream();
							trackInfoItem = item1;
							showDialog(3);
						}
					}
				break;
				// Calls the cache service directly when bound, otherwise starts it with a DOWNLOAD
				// intent; non-cacheable items and live streams are skipped. Group 11 asks for
				// autoplay, group 12 does not.
				case 11:
					/* Add to cache and start playing */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() &&!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								/* bypass the broadcast receiver */
								audioCacheService.requestDownload(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
										 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("con.tube.video.download.play.extra.FROM_URI", audioItem.uri);
								intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				break;
				case 12:
					/* Add to cache in background */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() &&!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
								intent.putExtra("con.tube.video.download.play.extra.FROM_URI", audioItem.uri);
								intent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				break;
				case 13:
					/* Cancel cache download */
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				break;
				case 14:
					/* Listen now */
					playTrack(position);
				break;
				case 15:
					/* Listen now */
					playTrack(position);
				break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; autoplay is switched off first.
				case 16:
					/* pause */
					boolean goPause = false;
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position)) {
							goPause = true;
						}
					}
					if (goPause) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				break;
				case 17:
					/* stop */
					boolean goStop = false;
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position)) {
							goStop = true;
						}
					}
					if (goStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				break;
				// For the service's current track the player is reset as well; for any other row
				// only the cached progress goes to 0, and only when the cache service is bound.
				// The rows are redrawn only when something was reset.
				case 18:
					/* reset playback position */
					if (audioService != null && playlist != null) {
						boolean doUpdate = false;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null) {
								String uri = playlist.getUri(position);
								audioCacheService.setProgress(uri, 0);
							}
							doUpdate = true;
						}
						else if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setProgress(uri, 0);
							doUpdate = true;
						}
						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
				break;
				case 19:
					/* Delete cache file(s) */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								/* bypass the broadcast receiver */
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("con.tube.video.download.play.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("con.tube.video.download.play.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else handled = super.onContextItemSelected(item);
		return handled;
	}
	/**
	 * Marks the row current, then, when the adapter returns an item there and the service is
	 * known, hands the service the playlist and sends the play action with the row. The same
	 * intent serves to bind when no connection is up yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem)adapter.getItem(index): null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", index);
			startService(intent);
			connectionTask = null;
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateTrackUi();
			}
		}
	}
	/**
	 * Play starts from the playlist's current index, or 0 without a playlist; prev and next go
	 * through the service only while it holds this playlist, otherwise they move the local index
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					int currentIndex = -1;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) currentIndex = playlist.getCurrentIndex();
					else currentIndex = 0;
					intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isOwnPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					//Toast.LENGTH_LONG = 1
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			}
			else if (id == R.id.next) {
				if (isOwnPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (currentOrder() == PlaybackOrder.SEQUENTIAL) {
					setPlaybackOrder(PlaybackOrder.SHUFFLE,
													getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaybackOrder(PlaybackOrder.SEQUENTIAL,
													getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each time;
				// no playlist counts as OFF, so the first tap picks ONE_TRACK.
				RepeatMode what = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (what) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
					break; }
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
					break; }
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF,
									getString(R.string.repeat_is_off));
					break; }
				}
			}
		}
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Binds to AudioService unless bound or binding, registers each of the three receivers only
	 * when not yet registered, and refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayMode(this);
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("con.tube.video.download.play.audio.action.START", null, this, AudioService.class);
			intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
			filter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
			filter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
			filter.addAction("con.tube.video.download.play.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
			filter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}
		updateTrackUi();
	}
	/**
	 * Saves the scroll row, player state and current index every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache refresh, unbinds and unregisters. Clearing trackTitleView makes the next updateTrackUi
	 * rewrite the title, since it sets the title only while that view is null.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio63378_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceConnected || bindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	/**
	 * Stops the blink, cancels any lookup and drops the service reference; the binding itself
	 * ended in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkController.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
		{ return false; }
	@Override
	protected boolean isDetailActivity()
		{ return false; }
	@Override
	protected void onUserLeaveHint()
		{ }
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	/**
	 * A swatch of -1 leaves the controls background as it is; the text color always goes through
	 * applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int colorSpace, final int textColor) {
		if (colorSpace != -1) {
			toolbarColor = colorSpace;
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}
	/**
	 * Request codes 1 to 3 are the pending types; when granted, the stored row gets that sound.
	 * The pending request is cleared afterwards in every case, denial and other codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
														  int[] grantResults) {
		switch (requestCode) {
			case 1: {
				/* Set ringtone */
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			break; }
			case 2: {
				/* Set notification sound */
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			break; }
			case 3: {
				/* Set alarm sound */
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			break; }
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingPosition = -1;
	}
	/**
	 * Back from the settings screen: with write access now granted the pending request goes on to
	 * the storage step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestSoundPermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Writes the keys onCreate reads back. The scroll offset is captured and saved only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				scrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * On return to an expandable list the manager's last status decides: EXPANDED expands again,
	 * SAVED reloads the file with a 24-hour max age, any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio63378_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	/**
	 * Id 2 is the track info dialog, whose click and cancel listeners both clear showingTrackInfo;
	 * id 3 is an indeterminate progress dialog whose cancel stops a running lookup and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				/* track info */
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			break;
			case 3: {
				/* progress while fetching track info */
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Acts only while a task exists; once the lookup has finished, cancelling
						// changes nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			break; }
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * For id 2 fills each section, showing heading, line and text only for non-empty values. For
	 * id 3 starts the lookup that suits the item; each path ends by removing dialog 3 and opening
	 * dialog 2, or by a message.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View v1;
				View v2;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else textView.setText(getString(R.string.track_has_no_title));
				}
				v1 = trackInfoView.findViewById(R.id.artist_heading);
				v2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable so it runs after the
						// text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Live streams use MetadataTask unless the uri failed last time; packaged assets read
			// tags from the asset file; any other item uses MetadataFetchTask.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataCallback callback = new MetadataCallback() {
							@Override
							public void onStats(StreamStats stats) {
								showTrackInfo(item, stats);
							}
							@Override
							public void onError(String uri, int error) {
								// Only these two errors mark the uri, so other failures are tried
								// again on the next request.
								switch (error) {
									case MetadataTask.NO_STATS:
									case MetadataTask.NO_ANSWER:
										lastBadHtml = uri;
								}
								showTrackInfo(item, StreamStats.empty());
							}
						};
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
					else showTrackInfo(item, StreamStats.empty());
				}
				else {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo track) {
							removeDialog(3);
							trackInfoItem = null;
							trackInfoTitle = item.title;
							if (track != null) {
								trackInfoArtist = track.artist;
								trackInfoAlbum = track.album;
								trackInfoYear = track.year;
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							scrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					// Asset uris are relative to the playlist folder; e.g. folder "radio" and uri
					// "a.mp3" open "radio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetInfoTask.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoItem = null;
									trackInfoTask = null;
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									scrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					else {
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					}
				}
			}
			else if (handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String msg = getString(R.string.unable_to_get_track_info);
					Toast.makeText(Radio63378.this, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	/**
	 * Takes the playlist's order first, then the service's, then SEQUENTIAL; e.g. no playlist and
	 * no service yields SEQUENTIAL.
	 */
	private PlaybackOrder currentOrder() {
		PlaybackOrder result = null;
		if (result == null) {
			if (playlist != null) result = playlist.playbackOrder;
			else if (audioService != null) result = audioService.getPlaybackOrder();
			else result = PlaybackOrder.SEQUENTIAL;
		}
		return result;
	}
	/**
	 * True whenever the service holds this activity's playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isOwnPlaylistPlaying()
		{ return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }
	/**
	 * Below Android M there is no runtime grant for this, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else result = true;
		return result;
	}
	/**
	 * A null telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Walks the playlist in the background to bring cache entries in line with the files and the
	 * player, returning Boolean true when any entry changed; onPostExecute then redraws the list.
	 * radio must be set before execute, since doInBackground reads through it.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio63378 radio;
		@Override
		protected final Object doInBackground(Object[] param) {
			boolean result = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean verifyFiles = CachePreferences.shouldVerifyFiles();
				boolean downloadQueued = CachePreferences.isAutoDownload();
				boolean sameList = false;
				AudioItem item = null;
				int size, pos;
				String uri;
				CacheItem cacheItem;
				AudioItem playlistItem = null;
				boolean match;
				// With the service present, item is its current track only when it plays this
				// playlist; otherwise an empty item, so no row matches.
				if (radio.audioService != null) {
					sameList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					if (sameList) {
						item = radio.audioService.getCurrentItem();
					}
					else item = AudioItem.empty();
					size = radio.playlist.size();
					for (pos = 0; pos < size; pos++) {
						if (isCancelled()) break;
						playlistItem = (AudioItem)radio.playlist.getItem(pos);
						if (playlistItem != null) {
							/*
							 * Refresh the cache state for files that existed
							 * at last cache refresh.
							 */
							uri = playlistItem.uri;
							match = playlistItem.isSameTrack(item);
							if (radio.audioCacheService.contains(uri)) {
								boolean isDownloaded;
								boolean exists;
								cacheItem = radio.audioCacheService.getItem(uri);
								isDownloaded = cacheItem.downloaded;
								if (isDownloaded) {
									exists = false;
									// With file verification on, a downloaded entry whose file is
									// gone is marked not downloaded.
									if (verifyFiles && radio.audioCacheService != null && uri != null &&
												uri.length() > 0) {
										File file = new File(radio.audioCacheService.getFilePath(uri));
										exists = file.exists();
									}
									if (!exists) {
										radio.audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued entries are sent to download when auto download is on;
								// entries still marked playing or streaming that are not the
								// current track are set to STOPPED.
								if (downloadQueued && state == CacheState.QUEUED) {
									if (playlistItem.isCacheable() &&!playlistItem.type.isLiveStream()) {
										radio.audioCacheService.requestDownload(playlistItem.uri, false, false);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
										 (!sameList || !match)) {
										radio.audioCacheService.setStatus(uri, CacheState.STOPPED);
										result = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (sameList && match) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(uri, CacheState.STREAMING);
										result = true;
									}
									else {
										radio.audioCacheService.setStatus(uri, CacheState.PLAYING);
										result = true;
									}
								}
								else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(uri, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					/* no audio service: only verify downloaded files */
					size = radio.playlist.size();
					for (pos = 0; pos < size; pos++) {
						if (isCancelled()) break;
						playlistItem = radio.playlist.getItem(pos);
						if (playlistItem != null) {
							boolean exists;
							uri = playlistItem.uri;
							if (radio.audioCacheService.contains(uri)) {
								cacheItem = radio.audioCacheService.getItem(uri);
								boolean isDownloaded = cacheItem.downloaded;
								if (isDownloaded) {
									exists = false;
									if (verifyFiles && radio.audioCacheService != null && uri != null &&
												uri.length() > 0) {
										File file = new File(radio.audioCacheService.getFilePath(uri));
										exists = file.exists();
									}
									if (!exists) {
										radio.audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(result);
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		 * The list is redrawn only when the task ran to the end and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed.booleanValue() && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * True for a non-null uri other than the last failed one; null gives false, so a stream
	 * without uri shows empty stats with no lookup.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	/**
	 * Stores the first fully visible row, or 0 when none is, for updateList, plus the playlist's
	 * player state and current index, in this activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstPosition);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	/**
	 * Hands the manager a playlist template (name, expand mode, order, owner, no tracks added)
	 * through its static slot before starting it with the resource array ids to expand; the
	 * manager is told to save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("con.tube.video.download.play.Radio63378.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio63378_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Radio63378/radio_playlist_357615_10265_63378";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.playbackOrder = currentOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio63378_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63378_track_files);
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63378_track_titles);
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63378_track_descriptions);
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63378_track_types);
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio63378_playlist.json");
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}
	/**
	 * The adapter is created once and afterwards only given the new playlist; the saved row is
	 * then scrolled to.
	 */
	private void updateList() {
		SharedPreferences prefs;
		int scrollPos;
		PlaylistAdapter adapter;
		boolean match;
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio63378));
			}
			else {
				adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				scrollPos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(scrollPos);
			}
			// Auto-start from the list path applies only if the service is stopped, or is paused
			// on a different playlist. The pending flag is dropped either way.
			if (startPending && playlist != null && audioService != null) {
				match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(0);
				}
				startPending = false;
			}
		}
	}
	/**
	 * Clears the lookup state at once and posts the dialog switch. With stats the song goes after
	 * a blank line, e.g. item "S" and song "N" give "S", separator, separator, "N", and the stream
	 * section lists status, listeners, peak, maximum and bitrate. Artist, album and year are
	 * always blank for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				if (stats != null && stats != StreamStats.empty()) {
					String property = System.getProperty("line.separator");
					if (stats.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + property + property + stats.getSongTitle();
					}
					else trackInfoTitle = item.title;
					// Any nonzero status counts as online. The lines are joined with the
					// platform line separator.
					trackInfoShoutcast = (stats.status != 0? getString(R.string.metadata_status_online):
																getString(R.string.metadata_status_offline)) + property +
										getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + property +
										getString(R.string.metadata_peak_listeners, stats.peakListeners) + property +
										getString(R.string.metadata_max_listeners, stats.maxListeners) + property +
										getString(R.string.metadata_bitrate, stats.bitrate);
				}
				else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				scrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
	}
	/* Hands a freshly loaded playlist to the audio service, keeping the current track where possible. */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureDefaults();
				// When the service's playlist does not match this one, a different list leaves the
				// service alone, while the same list has its current track located in the loaded
				// copy.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(loaded)) {
						return;
					}
					// The service playlist's index is kept only when its item is the one the
					// service is playing; otherwise the loaded list is searched by item, then by
					// uri. E.g. a track moved from row 3 to row 5 is found at 5.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) index = loaded.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}
					// An index of -1 or out of range leaves the loaded list's own current index.
					if (loaded.isValidIndex(index)) loaded.setCurrentIndex(index);
				}
				// The loaded list takes over the service's playback state before the service
				// receives it.
				loaded.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}
	/**
	 * Passes the playlist through the manager's static slot, not the intent, then starts the SAVE
	 * action with the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("con.tube.video.download.play.Radio63378.PlaylistManager.action.SAVE", null, this,
				Radio63378_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME", "Radio63378_playlist.json");
		Radio63378_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Sets the order on this playlist and on the service's playlist, which can be a different
	 * object, and stores its name under PLAYLIST_MODE.
	 */
	private void setPlaybackOrder(PlaybackOrder playbackOrder, String msg) {
		if (playlist != null) playlist.playbackOrder = playbackOrder;
		Playlist currentPlaylist = audioService != null? audioService.getPlaylist(): null;
		if (currentPlaylist != null) currentPlaylist.playbackOrder = playbackOrder;
		SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", playbackOrder.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	/**
	 * Without a menu item yet, the request is kept in refreshInProgress for onCreateOptionsMenu to
	 * apply.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else refreshInProgress = true;
	}
	/**
	 * A null action view puts the plain refresh item back.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			View progressBar = null;
			MenuItemCompat.setActionView(refreshItem, progressBar);
		}
		refreshInProgress = false;
	}
	/**
	 * Also records the text in statusText so it survives recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	/**
	 * Does nothing unless the service holds this playlist. While the service is active it shows
	 * the position and, when playing, starts progressUpdater one second later; otherwise it shows
	 * "0:00".
	 */
	private void updateTrackUi() {
		if (audioService != null && isOwnPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else setTimeText("0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else setTimeText("0:00");
			setPlayPauseVisible(audioService.isPlaying());
		}
	}
	/**
	 * On connect, a service without a playlist receives this one, a service holding the same
	 * playlist lends its instance, and a pending fresh start may play track 0; a paused service on
	 * this playlist starts the blink.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceConnected = true;
			updateTrackUi();
			if (audioService != null && isOwnPlaylistPlaying() &&
						audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// From here the activity and the service share one Playlist object, so
						// index changes on either side are seen by both.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				}
				// Auto-start when the service is stopped, or paused on another playlist; a service
				// already playing is left alone.
				if (startPending) {
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !match)) {
						playTrack(0);
					}
					startPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};
	/**
	 * Stores the cache service and switches it to this activity's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheConnected = true;
			//Set the cache name for this activity to use:
			audioCacheService.switchCache("Radio63378_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheConnected = false;
			connectionTask = null;
		}
	};
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("con.tube.video.download.play.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Applies manager results. match is computed before playlist is replaced, so it compares the
	 * service's list with the previous one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean match;
			PlaybackOrder playbackOrder;
			RepeatMode repeatMode;
			Playlist loaded;
			// A loaded file gets repeat OFF and the current order, then the service is synced, the
			// list redrawn and the playlist saved back.
			if ("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				match = audioService != null && (audioService.getPlaylist() == null ||
									audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = RepeatMode.OFF;
				playbackOrder = currentOrder();
				loaded = Radio63378_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					updateList();
					savePlaylist();
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateTrackUi();
					if (audioService != null && isOwnPlaylistPlaying() &&
								audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkController != null) blinkController.start();
					}
				}
			}
			else if ("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				match = audioService != null && (audioService.getPlaylist() == null ||
									audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = RepeatMode.OFF;
				playbackOrder = currentOrder();
				loaded = Radio63378_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					updateList();
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			}
			else if ("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("con.tube.video.download.play.Radio63378.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
	/**
	 * Ignores every broadcast unless the service holds this activity's playlist. State changes
	 * adjust the controls and then redraw the list; position changes update the seek bar and the
	 * time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isOwnPlaylistPlaying()) {
				if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("con.tube.video.download.play.extra.STATE");
					intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);
					PlaybackState state = PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing shows the new title and the pause button, stops the blink and
						// resets progress to "0:00".
						case Preparing:
							/*
							 * Update the track title:
							 */
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							setPlayPauseVisible(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");
						break;
						// Stopped resets progress, shows play, and blanks a real title while
						// keeping the no-track message.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");
							setPlayPauseVisible(false);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null &&
										!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						break;
						case Playing:
							updateTrackUi();
							setPlayPauseVisible(true);
							if (blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						break;
						// Paused shows play and starts the blink on the time view.
						case Paused:
							setPlayPauseVisible(false);
							if (blinkController != null) blinkController.start();
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("con.tube.video.download.play.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no-track message; a real text arriving while stopped
					// is blanked unless the title already reads no-track.
					String text = intent.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null &&
								audioService.getPlaybackState() == PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				}
				else if ("con.tube.video.download.play.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
					if (errorMessage != null) setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Each run flips the time view between visible and invisible; started when paused, stopped in
	 * the other states and in onDestroy.
	 */
	private BlinkController blinkController =
							new BlinkController(new Runnable() {
								@Override
								public void run() {
									if (currentTimeView != null) {
										if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
										else currentTimeView.setVisibility(View.INVISIBLE);
										blinkOn = !blinkOn ? true : false;
									}
								}
	});
	/**
	 * Refreshes the position once and reschedules itself every 1000 ms while the service plays, on
	 * the seek bar when known, otherwise on the time view; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			int position = 0;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else setTimeText("0:00");
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Request code for the write-settings screen; 50 keeps it apart from the permission codes 1 to
	 * 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
}
