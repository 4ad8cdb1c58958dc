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
 * Radio track list screen. It binds AudioService for playback and AudioCacheService for downloads,
 * and receives its playlist from Radio63381_PlaylistManager through broadcasts.
 */
public class Radio63381 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK = 3;

	// context menu groups of the track list
	private static final int ITEM_RINGTONE = 1;
	private static final int ITEM_NOTIFICATION = 2;
	private static final int ITEM_ALARM = 3;
	private static final int ITEM_SHARE = 4;
	private static final int ITEM_TRACK_INFO = 6;
	private static final int ITEM_CACHE_REQUEST = 11;
	private static final int ITEM_CACHE_DOWNLOAD = 12;
	private static final int ITEM_CACHE_CANCEL = 13;
	private static final int ITEM_PLAYER_PLAY = 14;
	private static final int ITEM_STREAM = 15;
	private static final int ITEM_PLAYER_RESUME = 16;
	private static final int ITEM_PLAYER_RESTART = 17;
	private static final int ITEM_PLAYER_RESET = 18;
	private static final int ITEM_CACHE_DELETE = 19;

	// request codes for the storage permission
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * Request codes 1 to 3 are also stored in pendingRequestCode and mapped to the TYPE_* values
	 * in requestStoragePermissionForSound.
	 */
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	// sound types passed to the ringtone service
	private static final int TYPE_RINGTONE = 1;
	/**
	 * Sound types for SetRingtoneService. Alarm is 4, not 3, so these differ from the request
	 * codes.
	 */
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private boolean ringtoneMenuEnabled, notificationMenuEnabled, alarmMenuEnabled;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;
	private int controlColor = -536870913, tintedControlColor = -536870913, toolbarSwatchColor;
	private boolean retainedForConfigChange;


	// the time display blinking state
	private boolean blinkVisible = false;

	// handler for UI-thread actions
	private final Handler handler = new Handler();

	private String statusText;

	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set while a bind is in flight so onStart does not bind twice before the connection callback
	 * arrives.
	 */
	private boolean serviceBindRequested;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private int displayRotation = -1;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean firstResume;

	// whether the playlist is loaded and expanded by the playlist manager service
	private boolean playlistExpandable;

	private Playlist playlist;

	private TextView timeCurrentView;

	private TextView trackTitleView;
	/**
	 * The pending request code and track index survive the permission dialogs. -1 in either means
	 * no pending work.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// show item track info
	private volatile String lastErrorHtml;
	/**
	 * Set while track info is being fetched. It is saved across rotation so the query can restart.
	 */
	AudioItem pendingTrack;
	int trackInfoScrollY;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
	String trackInfoDescription, trackInfoShoutcast;
	boolean trackInfoShowing;
	private View trackInfoView;


	private ConnectionTask playbackInfo;

	// time passed in playback of the current track
	private SeekBar seekBar;
	private int themeResId = -1;

	// toast for short notifications
	private Toast toast = null;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Reconciles the two copies of the playlist once the player service is bound. If the service
	 * holds no tracks, it gets this activity's list. If it holds the same list, the activity
	 * adopts the service's instance, so current item and player state are shared and not copied.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// handle connects from service

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// get service instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// playTrack reads this flag to decide between binding again and refreshing the display
			// directly.
			serviceBound = true;

			// update the display with the service's playback state
			updatePlaybackDisplay();

			// A service that is still paused on our list after rebinding gets the blinking time
			// display back, since blinkTimer is otherwise only started by a Paused broadcast.
			if (audioService != null && isOurPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// if the audio track list is empty, then load copy of active playlist from service for display
			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					// service has no active playlist, supply our current playlist copy to it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else if (playlist.isSamePlaylist(loadedPlaylist)) {
					// service has same playlist as this activity, assign it to us so we can sync up item state
					playlist = loadedPlaylist;
					// The service's instance replaces ours here, so later writes to playlist in
					// this activity change what the service plays from.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// refresh the list view to show updated state of the new playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					// The adapter must be pointed at the adopted instance too, or rows would show
					// the state of the discarded copy.
					if (adapter != null) {
						adapter.setPlaylist(loadedPlaylist);
					}
				}

				// firstResume is true only on a launch without saved state. refreshTrackList also
				// auto-starts on it, and whichever path first has both a playlist and a service
				// may start track 0, with the same service state check. Clearing the flag keeps
				// the other path and later rebinds from starting it again.
				if (firstResume) {
					boolean serviceHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
						// start playing from the beginning
						playTrack(0);
					}
					firstResume = false;
				}
			}
		}

		// handle disconnects from service
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// handle connects from cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// get service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Radio63381_cache.dat");
		}

		// handle disconnects from service
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playbackInfo = null;
		}
	};

	// blinks the time display while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			// if the time view exists
			if (timeCurrentView != null) {
				// Applies the current flag first and then inverts it, so successive ticks
				// alternate between visible and invisible.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// change the visibility state for the next timer period
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Reposts itself every 1000 ms only while the service is playing. Once playback stops or
	 * pauses, the chain ends until updatePlaybackDisplay posts it again. A position of -1 shows
	 * 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public final void run() {
			// Nothing happens without a bound service, which also ends the repost chain.
			if (audioService != null) {
				if (seekBar != null) {
					// ask service for current position
					int position = audioService.getPosition();

					// if service has position
					if (position != -1) {
						// update seekbar display
						seekBar.setProgress(position);
						// update time display
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// update seekbar display
						seekBar.setProgress(position);
						// update time display
						setCurrentTimeText("0:00");
					}

					// if we have a song playing
					if (audioService.isPlaying()) {
						// schedule update to position again in one second
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					// ask service for current position
					int position = audioService.getPosition();

					// if service has position
					if (position != -1) {
						// update time display
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// update time display
						setCurrentTimeText("0:00");
					}

					// if we have a song playing
					if (audioService.isPlaying()) {
						// schedule update to position again in one second
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	private PlayerMode playerMode = PlayerMode.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Returns a readable "listening to" text for the given track.
	private String getListeningText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty. Title "Song",
		// artist "Band", empty album and year "1999" give "Song (Band, 1999)". Remote items get a
		// space and their URL appended. Without a title only the URL is used, and with neither an
		// empty string is formatted.
		String nowPlayingText = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			// start with the item's title
			nowPlayingText = audioItem.title;

			// add any non-empty artist, album, and year fields
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if (hasArtist || hasAlbum || hasYear) {
				nowPlayingText += " ("; // opening delimiter round bracket

				if (hasArtist) {
					nowPlayingText += artist;
					if (hasAlbum) {
						nowPlayingText += ", " + album;
					}
					if (hasYear) {
						nowPlayingText += ", " + year;
					}
				} else if (hasAlbum) {
					nowPlayingText += album;
					if (hasYear) {
						nowPlayingText += ", " + year;
					}
				} else if (hasYear) {
					nowPlayingText += year;
				}

				nowPlayingText += ")"; // closing delimiter round bracket
			}

			if (audioItem.isRemote()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += audioItem.uri;
			}
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			nowPlayingText = audioItem.uri;
		}

		// The result always goes through the listening_to format string, even when nowPlayingText
		// is empty.
		return getString(R.string.listening_to, nowPlayingText);
	}

	// if there is a need to refresh the track display data
	private boolean refreshNeeded;

	/**
	 * type is a REQUEST_* code (1 to 3), not a TYPE_* sound type. It doubles as the permission
	 * request code, so onRequestPermissionsResult can tell the three sounds apart. The pending
	 * fields are stored first because the rationale dialog and the permission result read them
	 * later.
	 */
	private void requestStoragePermissionForSound(int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// Without storage permission the work resumes in onRequestPermissionsResult. With it, the
		// sound is set right away below.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain to the user why we need to write to the device's external storage
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// ask the user to approve the write needed for the audio
										// file
										ActivityCompat.requestPermissions(Radio63381.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// forget the pending work from the context menu item
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									default:
										// forget the pending work from the context menu item
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface arg0) {
								// forget the pending work from the context menu item
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// ask the user to approve the write needed for the audio file
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// the access is already granted by user, continue from where we left the work
			switch (type) {
				// Request codes map to sound types here. REQUEST_ALARM_PERMISSION is 3 but
				// TYPE_ALARM is 4, so the two sets of constants must not be mixed.
				case 1:
					setTrackAsSound(trackIndex, TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, TYPE_ALARM);
					break;
			}
			// Cleared after a direct run, so a later permission or settings result cannot repeat
			// the work.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// ask the playlist manager service to load our cached playlist
	private void loadPlaylistService(long maxAgeMillis) {
		// maxAgeMillis limits how old a cached playlist may be. 0 is passed while track info is
		// shown or being fetched, and 86400000 (24 × 60 × 60 × 1000 ms, one day) otherwise.
		Intent managerIntent = new Intent("con.tube.video.download.play.Radio63381.PlaylistManager.action.LOAD", null,
				this, Radio63381_PlaylistManager.class);
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME",
				"Radio63381_playlist.json");
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	// Stores the fetched stream information and shows it to the user in the track info dialog.
	private void showTrackInfo(final AudioItem audioTrack, final StreamStats stats) {
		// The task reference and pending track are cleared before posting, so a configuration
		// change during the post does not restart the query.
		trackInfoTask = null;
		pendingTrack = null;
		// Called from the metadata task's callback, so all dialog and field changes are posted to
		// the UI handler.
		if (handler != null) {
			// get back on the UI thread
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// Turn off the loading metadata dialog box in order to display the track info dialog
					removeDialog(DIALOG_GETTING_TRACK);

					// if the track info was in a stream
					if (stats != null && stats != StreamStats.empty()) {
						// stats is compared to StreamStats.empty() by reference, so only the very
						// object empty() returns counts as no data.
						String lineSep = System.getProperty("line.separator");
						String title = stats.getSongTitle();
						// if the track info has a title
						if (title.length() > 0) {
							// use shoutcast track info
							trackInfoTitle = audioTrack.title + lineSep + lineSep + title;
						} else {
							// use podcast item title
							trackInfoTitle = audioTrack.title;
						}

						// A non-zero status is shown as online and zero as offline. The
						// listener, peak, maximum and bitrate lines follow, one per line.
						trackInfoShoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSep
								+ getString(R.string.metadata_current_listeners, stats.currentListeners,
								stats.uniqueListeners)
								+ lineSep
								+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ lineSep
								+ getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ lineSep
								+ getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						// use podcast item title
						trackInfoTitle = audioTrack.title;
						// Streams without stats and files share the same dialog. An empty
						// shoutcast text hides that section in onPrepareDialog.
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioTrack.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(audioTrack.uri);
				}
			});
		}
	}

	// helper to show a dialog with one "OK" button and one "Cancel" button
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Callers pass one listener for both buttons and tell them apart by the button id it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
	}

	// update the play/pause buttons to match the current system state
	private void updatePlayPauseButtons(boolean isOurItem) {
		// Exactly one of play and pause is visible. Pause shows only when the caller's flag is set
		// and the service is on our list.
		boolean playing = isOurItem && isOurPlaylistActive();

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

	// whether the URL differs from the last one whose stream metadata failed to load
	private boolean isNewErrorHtml(String trackUrl) {
		// Returns false for a null URL and for the URL equal to the last remembered error, so such
		// live streams skip the network query. lastErrorHtml holds whatever onError received
		// for statuses -3 and -1.
		boolean isNewError = (trackUrl != null && !trackUrl.equals(lastErrorHtml));
		return isNewError;
	}

	/**
	 * The pending fields are stored before the dialog because the answer arrives much later in
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// ask the user to approve the write needed for the ringtone
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI must name this app's package so the settings
								// screen opens its own write-settings toggle.
								intent.setData(Uri.parse("package:con.tube.video.download.play"));
								// Result comes back under code 50 in onActivityResult.
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// forget the pending work from the context menu item
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								// forget the pending work from the context menu item
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface arg0) {
						// forget the pending work from the context menu item
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// hand a newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Only hands the new list over when the service is on this activity's list or has no list
		// at all. A service playing a different list is left untouched by the early return. When
		// the service has no list, the new one is given as is, with no index or state copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureDefaults();
				// When the service's list equals the activity's current one, the index search is
				// skipped and only the player state is carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own current index is trusted only when the item at that index
					// is the item the service is actually playing. Otherwise the playing item is
					// looked up again in the new list.
					int index = servicePlaylist.getCurrentIndex();

					// if the service is not on the same track as its playlist's current item
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// find the track the service is playing in the new playlist
						AudioItem servicePlaying = audioService.getCurrentItem();
						if (servicePlaying != null) {
							index = newPlaylist.indexOf(servicePlaying);
							// Falls back to a URL match when no equal item is found in the new
							// list. Both lookups return -1 when nothing matches.
							if (index == -1) {
								index = newPlaylist.indexOfUri(servicePlaying.uri);
							}
						} else {
							index = -1;
						}
					}

					// update the playlist to use the current track position
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied for every service that has a list, so the list shown and
				// saved reports the service's real state even when the index was kept.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// set service to play from the new playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// show information to the user in a brief manner
	private void showToast(String message) {
		// Null or empty messages show nothing. One Toast instance is reused, so a new message
		// replaces the text of the previous one.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// update button image colors based on detected image color data in active theme
	private void applyThemeColors(int bitmapColor) {
		// apply the detected color to the main control buttons
		if (bitmapColor == -1) {
			// -1 means no detected color. The toolbar theme's control color is used, and
			// controlColor keeps its previous value when the theme attribute is absent.
			int champsTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (champsTheme != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, champsTheme));
			}
		} else {
			controlColor = bitmapColor;
		}
		// The tinted color starts as the control color and is replaced only when a toolbar theme
		// exists.
		tintedControlColor = controlColor;

		int champsTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (champsTheme != 0) {
			tintedControlColor = ThemeUtils.getMutedTextColor(ThemeUtils.getThemedContext(this, champsTheme), controlColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and phone service for ringtones. Only then is the work handed to SetRingtoneService. A
	 * pendingTrackIndex of -1 ends at the could-not-get-item toast.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		// if write access is possible and configured
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// if the track list exists
			if (playlist != null) {
				// get track item from index argument
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					// if the track is a live stream
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasPhoneService() && type == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service reports back through the RINGTONE_SET and ERROR broadcasts
						// caught by SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// set the time display to the given time
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	// start the given track playing
	private void playTrack(int trackIndex) {
		// mark the track as the current item and get the item for the URL
		AudioItem audioTrack = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioTrack = (AudioItem) adapter.getItem(trackIndex);
		}

		// get the audio service and play the track
		if (audioTrack != null && audioService != null) {
			// store the (new) playlist into the player service, and set to restart play
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The service now has all the parameters needed, communicate to start the player.
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The play intent carries the index explicitly. The same intent is reused for binding
			// when not yet bound.
			playerIntent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX", trackIndex);
			startService(playerIntent);

			// forget the title view so it is looked up again
			trackTitleView = null;

			// Binding again only when unbound avoids a second connection. A bound service gets its
			// display refreshed immediately.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// the service is already bound, so get the track info display updated right now
				updatePlaybackDisplay();
			}
		}
	}

	// update the display to show the title of the currently playing track
	private void setTrackTitle(String trackTitle) {
		// save track title in case UI is not ready
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Passing a request code such as
	 * 3 throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// Starts playlist expansion service to load embedded resources or a dynamically generated list
	// of audio tracks. The intent service will notify this UI when the loading is complete.
	private void expandPlaylist() {
		Intent managerIntent = new Intent("con.tube.video.download.play.Radio63381.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio63381_PlaylistManager.class);

		// build the playlist expander and pass it to the manager
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio63381/radio_playlist_357615_10265_63381";

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		// pass expander info to manager
		Radio63381_PlaylistManager.setPlaylist(builder.build());

		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio63381_track_files);
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio63381_track_titles);
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio63381_track_descriptions);
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio63381_track_types);
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME",
				"Radio63381_playlist.json");
		// Saving after expansion lets the next launch load from the JSON cache in place of
		// expanding again.
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshProgress();
	}

	// Update the track display with current state of playlist. Set the active track to match
	// the active player if currently playing.
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio63381));
			} else {
				PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.setPlaylist(playlist);
				}
			}

			// scroll the list display to the last saved position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int savedListIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedListIndex);
				}
			}

			// now that the list is filled, automatically start the player on first launch
			if (firstResume && playlist != null && audioService != null) {
				// determine whether the player already has our playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean serviceHasOurPlaylist = playlist.isSamePlaylist(servicePlaylist);

				// Auto-start happens when the service is stopped, or when it is paused on another
				// list. A service paused on our own list stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
					// start at top of playlist
					playTrack(0);
				}

				// Cleared only when a service and a playlist were both available, so a later call
				// can still auto-start if one was missing.
				firstResume = false;
			}
		}
	}

	// Returns the playback order of the playlist, else of the audio service, else sequential.
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder mode = null;

		if (mode == null) {
			// if the play list exists
			if (playlist != null) {
				// get the play order
				mode = playlist.playbackOrder;
			} else {
				// if the audio service exists
				if (audioService != null) {
					// ask the audio service for the playback mode
					mode = audioService.getPlaybackOrder();
				} else {
					// set to default mode to sequential playback
					mode = Playlist.PlaybackOrder.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	// save the list scroll position and the current player state and track index
	private void savePlaylistState() {
		if (layoutManager != null) {
			// save the current playlist item index
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty, and is stored
			// as 0.
			if (itemIndex == -1) {
				itemIndex = 0; // scroll at top if view doesn't exist
			}

			// remember the current position in the list of tracks
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);

					// save the current state of the player and current track
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// if the service is using this activity's playlist
	private boolean isOurPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// if Android allows permission to write to system settings
	private boolean canWriteSettings() {
		boolean canWrite = true;

		// SDK 23 and above need to request "run-time" permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	// if the device has a phone service
	private boolean hasPhoneService() {
		boolean hasService = true;

		// if the device can get telephony info
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// if the device is not phone capable, assume that it is tablet
			hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasService;
	}

	// if the data refresh indicator should appear rotating in the action bar
	private boolean progressSpinning;

	// display the rotating refresh progress indicator in action bar
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressSpinning = false;
		} else {
			// show the progress once the menu item is ready
			progressSpinning = true;
		}
	}

	// the refresh action in the options menu
	private MenuItem refreshMenuItem;

	// hide the data refresh indicator rotating in the action bar
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressSpinning = false;
	}

	// update UI on current state of any active playback on the current track
	private void updatePlaybackDisplay() {
		// if the player is playing a track
		if (audioService != null && isOurPlaylistActive()) {
			// if the player is preparing or playing
			if (audioService.isActive()) {
				// restore the title of the playing track if the title view is not known yet
				if (trackTitleView == null) {
					// Only called when the service is on our list. The position updater is started
					// here only while playing, and the buttons follow isPlaying.
					setTrackTitle(audioService.getNowPlayingText());
				}

				// get the current play time and display it in UI
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				// if the player is playing
				if (audioService.isPlaying()) {
					// ensure periodic position updates happen only while playing
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				// player is not preparing or playing, so set zero for time display
				setCurrentTimeText("0:00");
			}
			// show the state of playback
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// ask the playlist manager service to save our cached playlist
	private void savePlaylistService() {
		Intent managerIntent = new Intent("con.tube.video.download.play.Radio63381.PlaylistManager.action.SAVE", null,
				this, Radio63381_PlaylistManager.class);
		managerIntent.putExtra("con.tube.video.download.play.PlaylistManager.extra.FILENAME",
				"Radio63381_playlist.json");
		// The manager receives the playlist through its static setter before the save intent
		// starts it.
		Radio63381_PlaylistManager.setPlaylist(playlist);
		startService(managerIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// if we have a valid track
		if (position >= 0) {
			// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
			playTrack(position);
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// Track info is offered only for a non-null item, and the ringtone choice only
				// when the device reports phone service.
				menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// code to request user permission to write to Android global system settings
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * resultCode is ignored for the settings screen. The grant is read again from the system
	 * through canWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handle the result from the user's approval the settings permission request
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			// check if the user granted the permission
			if (canWriteSettings()) {
				// apply the new ringtone/notification sound if user's request is pending
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Continues the chain with the storage permission step for the same pending
					// request and track.
					requestStoragePermissionForSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// forget the pending work from the context menu item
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

	@Override
	public void onClick(View button) {
		// safety check
		if (button != null) {
			// get the button ID from the View instance passed as arg
			int buttonId = button.getId();

			// if the Play button was pressed
			if (buttonId == R.id.play) {
				// start the playback of the selected track index
				if (audioService != null) {
					// store the current playlist into the audio service and set to restart play
					audioService.setPlaylist(playlist);
					// Play always hands this activity's list to the service and starts at its
					// current index, or at 0 without a playlist.
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("con.tube.video.download.play.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else
				// if the Pause button was pressed
				if (buttonId == R.id.pause) {
					// pause the playback
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else
					// if the Stop button was pressed
					if (buttonId == R.id.stop) {
						// stop the playback
						if (audioService != null) {
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					} else
						// if the Previous button was pressed
						if (buttonId == R.id.prev) {
							// if the active player is not this activity's player
							if (!isOurPlaylistActive()) {
								// if the track list exists
								if (playlist != null) {
									// set up the playlist with the previous track, and rebuild the
									// list to reflect the new current item
									playlist.previous();
									// With the service on another list, previous and next only
									// move this list's current item and start no playback.
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(Radio63381.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
											.show();
								}
							} else {
								Intent intent = new Intent(audioService.getPreviousAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
						} else
							// if the Next button was pressed
							if (buttonId == R.id.next) {
								// if the active player is not this activity's player
								if (!isOurPlaylistActive()) {
									// if the track list exists
									if (playlist != null) {
										// set up the playlist with the next track, and rebuild
										// the list to reflect the new current item
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(Radio63381.this, R.string.error_no_playlist,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Intent intent = new Intent(audioService.getNextAction(), null, this,
											audioService.getClass());
									startService(intent);
								}
							} else
								// if the Shuffle button was pressed
								if (buttonId == R.id.indicator_shuffle) {
									// if the playback mode is sequential
									if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
										// switch the playback mode to shuffle
										setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
												getString(R.string.audio_shuffle_is_on));
									} else {
										// switch the playback mode to sequential playback
										setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
												getString(R.string.audio_shuffle_is_off));
									}
								} else
									// if the Repeat button was pressed
									if (buttonId == R.id.indicator_repeat) {
										// the current repeat mode
										Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
										{
											switch (mode) {
												// if the repeat mode is in the repeat-off state,
												// then set repeat current item state
												case OFF:
													setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
															getString(R.string.repeating_current_song));
													break;

												// enter the repeat playlist state
												case ONE_TRACK:
													setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
															getString(R.string.repeating_all_songs));
													break;

												// exit the repeat playlist state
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
	}

	// respond to the user's choice from the context menu for the playlist item
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean wasHandled;

		// The item id carries the row position set in onCreateTrackMenu, and the group id carries
		// the action.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			switch (item.getGroupId()) {

				case ITEM_TRACK_INFO:
					// get the track
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							// live streams and files both start the track info query
							track.type.isLiveStream();
							// The query itself starts in onPrepareDialog when the progress dialog
							// is shown, reading pendingTrack.
							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK);
						}
					}
					wasHandled = true;
					break;

				case ITEM_SHARE:
					Intent shareIntent = null;
					if (shareMenuEnabled) {
						// get the track
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemIndex);
							if (track != null) {
								String shareText = getListeningText(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											PlayerLabels.getLabel(this, themeResId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// if a valid share intent exists
						if (shareIntent != null) {
							// let another app handle the share content
							startActivity(shareIntent);
						}
					}
					wasHandled = true;
					break;

				case ITEM_STREAM:
					// play the selected track
					playTrack(itemIndex);
					wasHandled = true;
					break;

				case ITEM_RINGTONE:
					// verify enabled
					if (ringtoneMenuEnabled) {
						// Setting a sound needs two grants in sequence. Write-settings comes
						// first, through the system screen and onActivityResult, and storage
						// permission comes second.
						if (canWriteSettings()) {
							// the app must be able to write the sound file, so verify the storage access
							requestStoragePermissionForSound(REQUEST_RINGTONE_PERMISSION, itemIndex);
						} else {
							// request the user approve the access by jumping to Settings to turn
							// on the "change settings permission" for app
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemIndex);
						}
					}
					wasHandled = true;
					break;

				case ITEM_NOTIFICATION:
					// verify enabled
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							// the app must be able to write the sound file, so verify the storage access
							requestStoragePermissionForSound(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
						} else {
							// request the user approve the access by jumping to Settings to turn
							// on the "change settings permission" for app
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
						}
					}
					wasHandled = true;
					break;

				case ITEM_ALARM:
					// verify enabled
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							// the app must be able to write the sound file, so verify the storage access
							requestStoragePermissionForSound(REQUEST_ALARM_PERMISSION, itemIndex);
						} else {
							// request the user approve the access by jumping to Settings to turn
							// on the "change settings permission" for app
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemIndex);
						}
					}
					wasHandled = true;
					break;

				case ITEM_PLAYER_PLAY:
					playTrack(itemIndex);
					wasHandled = true;
					break;

				case ITEM_PLAYER_RESUME:
					// if the audio service is ready for playback commands
					if (audioService != null && playlist != null) {
						// Resume and restart act only when the service is on our list and this row
						// is its current item.
						boolean playerActive = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemIndex);

						if (playerActive) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}

					wasHandled = true;
					break;

				case ITEM_PLAYER_RESTART:
					// if the audio service is ready for playback commands
					if (audioService != null && playlist != null) {
						boolean playerActive = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemIndex);

						if (playerActive) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}

					wasHandled = true;
					break;

				case ITEM_PLAYER_RESET:
					// if the audio service is ready for playback commands
					if (audioService != null && playlist != null) {
						boolean playerActive = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemIndex);
						boolean changed;

						if (playerActive) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// A reset clears the player and zeroes the cached progress for the
							// URL. The rows are refreshed only when something changed.
							audioService.reset();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							changed = true;
						} else {
							changed = false;
						}

						// update the track data, row by row
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					wasHandled = true;
					break;

				case ITEM_CACHE_REQUEST:
					if (playlist != null) {
						// get the track
						AudioItem track = playlist.getItem(itemIndex);
						// Request and download differ only in the flag passed on, which is true
						// for a request and false for a plain download. With the cache service
						// unbound, the same flag travels in the AUTOPLAY extra.
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							// if the caching service exists
							if (audioCacheService != null) {
								// request a download
								audioCacheService.requestDownload(track.uri, false, true);
							} else {
								// start up the service with a download request
								Intent cacheIntent =
										new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					wasHandled = true;
					break;

				case ITEM_CACHE_DOWNLOAD:
					if (playlist != null) {
						// get the track
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							// if the caching service exists
							if (audioCacheService != null) {
								// request a download
								audioCacheService.requestDownload(track.uri, false, false);
							} else {
								// start up the service with a download request
								Intent cacheIntent =
										new Intent("con.tube.video.download.play.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("con.tube.video.download.play.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					wasHandled = true;
					break;

				case ITEM_CACHE_CANCEL:
					// Cancelling needs a bound cache service. There is no intent fallback as the
					// other cache actions have.
					if (playlist != null && audioCacheService != null) {
						// get the track
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					wasHandled = true;
					break;

				case ITEM_CACHE_DELETE:
					if (playlist != null) {
						// get the track
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							// if the caching service exists
							if (audioCacheService != null) {
								// request the deletion of the downloaded file
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								// start up the service with a delete request
								Intent cacheIntent =
										new Intent("con.tube.video.download.play.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("con.tube.video.download.play.extra.FROM_URI", track.uri);
								startService(cacheIntent);
							}
						}
					}
					wasHandled = true;
					break;

				default:
					wasHandled = super.onContextItemSelected(item);
			}
		} else {
			wasHandled = super.onContextItemSelected(item);
		}

		return wasHandled;
	}

	// set up the controls, the track list and the playlist
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub is inflated before the buttons are looked up, since they live in the
		// inflated layout.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio63381_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);

			int viewId = View.NO_ID;
			// With NO_ID the inflated root keeps the id given in the controls layout.
			stub.setInflatedId(viewId);

			// inflate the controls layout in place of the stub
			View newView = stub.inflate();
			if (newView == null) {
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
		// Fixed size is declared, so row changes do not re-measure the list's own bounds.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get the theme id
		if (themeResId == -1) {
			themeResId = PlayerLabels.getLabelIndex(this);
		}

		// track list is in the saved instance
		boolean canHaveTrackInfo = false;
		if (savedInstanceState != null) {
			// cache active state of track info and any busy async task
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a query was running or the info dialog was open. The playlist is then
			// loaded with max age 0 below.
			canHaveTrackInfo = (pendingTrack != null || trackInfoShowing);

			// retrieve previous track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// get track title text view and update the title if there is one available
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// automatically start the progress indicator after view is ready
			progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a launch without saved state may auto-start playback.
		firstResume = (savedInstanceState == null); // allow default playback started on first launch

		// if there is no saved playlist
		if (!Radio63381_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability depends only on the track type and file arrays, so it is evaluated
			// again only when no saved instance state exists to restore it from.
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio63381_track_types,
							R.array.Radio63381_track_files);
			// An expandable list is first requested from the cache, and PLAYLIST_NOT_LOADED
			// triggers expansion. Otherwise the list is built synchronously from the resource
			// arrays.
			if (playlistExpandable) {
				// set flag change to expanding playlist
				refreshNeeded = true;

				// Ask playlist manager service to load the playlist cache. Ask for zero as the max age
				// while track info is shown or being fetched.
				loadPlaylistService((trackInfoShowing || canHaveTrackInfo) ? 0
						: 86400000L);
			} else {
				// build the playlist from the embedded resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio63381/radio_playlist_357615_10265_63381";
				builder = builder.addTracks(this, R.array.Radio63381_track_files,
						R.array.Radio63381_track_titles,
						R.array.Radio63381_track_descriptions,
						R.array.Radio63381_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playbackOrder = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				// store the resource data into a new playlist
				playlist = builder.build();

				// show the new playlist
				refreshTrackList();
			}
		} else {
			// a saved playlist exists
			if (savedInstanceState == null) {
				// With a saved playlist the activity waits for a manager broadcast. The indicator
				// is shown if the manager is still expanding.
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio63381_track_types,
								R.array.Radio63381_track_files);
				refreshNeeded = playlistExpandable;
			}
			// if the playlist manager is busy, start the progress indicator for the refresh
			if (Radio63381_PlaylistManager.isExpanding(this)) {
				// show progressbar for refresh
				showRefreshProgress();
			}
		}

		// set controls to adjust media streams sent directly to multimedia device in hardware
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// attempt to load an ad at this activity's content location
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// remember the display rotation
		Display thisDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (thisDisplay != null) {
			displayRotation = thisDisplay.getRotation();
		}

		// Uses theme colors until onToolbarSwatchReady supplies detected ones.
		applyThemeColors(-1);
	}

	// create the track info dialog and the progress dialog shown while track info is fetched
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// These are managed dialogs. removeDialog drops the instance, so each showDialog after it
		// builds a new one here.
		Dialog dialog = null;
		switch (dialogId) {
			// create a pop-up box with enhanced information about the track
			case DIALOG_TRACK_INFO:
				// inflate the layout
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info,
								null);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				dialog =
						new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView)
								.a(new DialogInterface.OnClickListener() {

									// hide the dialog box on OK click
									@Override
									public final void onClick(DialogInterface dialog, int id) {
										trackInfoShowing = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public final void onCancel(DialogInterface dialog) {
										trackInfoShowing = false;
									}
								}).create();
				break;

			// create a modal ProgressDialog with spinner
			case DIALOG_GETTING_TRACK:
				// create an object for the progress dialog box
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;

				// initialize the dialog values
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);

				// hook up to cancel the task associated with the progress
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// if the track info task is running
						if (trackInfoTask != null) {
							// cancel the task
							trackInfoTask.cancel(true);
							// Cancelling only cleans up when a task exists. Cancelling after the
							// result arrived just dismisses the dialog.
							trackInfoTask = null;
							pendingTrack = null;

							// turn off the dialog box
							removeDialog(DIALOG_GETTING_TRACK);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu defined in XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);


		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// if there is no need to refresh the track display data, then remove the refresh menu item
		if (refreshNeeded) {
			// get the menu item for the refresh action
			refreshMenuItem = menu.findItem(R.id.refresh);

			// if the refresh progress should be activated (i.e. after recreating from an orientation
			// change)
			if (progressSpinning) {
				// Starts the indicator deferred by showRefreshProgress before the menu existed, or
				// restored from saved state.
				showRefreshProgress();
			}
		} else {
			// refreshMenuItem stays null when refresh is not needed, so the progress helpers then
			// do nothing but keep the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// clean up when the activity is destroyed
	@Override
	protected void onDestroy() {
		// The binding was already released in onStop. Dropping the service reference here stops
		// late callbacks from using it.
		super.onDestroy();
		blinkTimer.stop();

		// cancel the pending track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	// handle menu command
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String shareText = "";

				// use the text of the playing track if there is one
				if (audioService != null && audioService.isActive()) {
					// The now-playing text is shared only when the service is active and the text
					// is not the no-track text. A remote item's URL is appended after a space.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioTrack = audioService.getCurrentItem();
					boolean isRemote =
							(audioTrack != null && audioTrack.isRemote());
					if (isRemote) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioTrack.uri;
					}
				} else
					// if track is available for sharing
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = getListeningText(playlist.getCurrentItem());
					}

				// if no track is available
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, PlayerLabels.getLabel(this, themeResId));
				}

				// create text to share
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				// let another app handle the share content
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// save the current state of the playlist and the current track being played
				savePlaylistState();

				// start the expander service to load current tracks into the play list
				expandPlaylist();
				handled = true;
				break;

			// randomly select files to play
			case R.id.shuffle_mode_on:
				// The shuffle menu items leave handled false, so the superclass also sees them.
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;

			// set files to play sequentially
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;

			// turn off repeat mode
			case R.id.repeat_mode_off:
				// if the player state exists
				if (playlist != null) {
					// change the repeat state
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// repeat the current track
			case R.id.repeat_mode_single:
				// if the player state exists
				if (playlist != null) {
					// change the repeat state
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}
				break;

			// repeat all tracks
			case R.id.repeat_mode_all:
				// if the player state exists
				if (playlist != null) {
					// change the repeat state
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				// do nothing
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// save the list position and player state when the activity pauses
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainedForConfigChange = false;
	}

	// initialize the content of the dialog box that gets shown asynchronously
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs every time a managed dialog is shown, so DIALOG_GETTING_TRACK starts a fresh query
		// each time it appears. removeDialog elsewhere forces onCreateDialog and this method to
		// run again on the next showDialog.
		super.onPrepareDialog(dialogId, dialog);

		// if the track info dialog box is on-screen
		if (dialogId == DIALOG_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null) {
				// copy the fetched metadata into the dialog for item track info item
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// if title exists
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// if the track has an artist entry which is not null or empty
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// if the track has an album entry
				heading = trackInfoView.findViewById(R.id.album_heading);
				headingLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// if the track has a year entry
				heading = trackInfoView.findViewById(R.id.year_heading);
				headingLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// if the track has a shoutcast entry
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// if the track has a description entry
				heading = trackInfoView.findViewById(R.id.description_heading);
				headingLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// restore the scrollview to the position before a screen rotation
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it applies after the new description text
							// has been laid out. Scrolling immediately would be clamped to the old
							// content height.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK) {
			// The item is copied into a final local because the callbacks below run later, after
			// pendingTrack may have been cleared or replaced.
			final AudioItem pendingItem = pendingTrack;
			// pendingTrack is null when the dialog is shown again without a track to query, for
			// example after a restore that saved none. The dialog is then removed with a message
			// and no task is started.
			if (pendingItem != null) {
				// if the track is a live stream
				if (pendingItem.type.isLiveStream()) {
					// only query the stream metadata if this URL has not failed before
					if (isNewErrorHtml(pendingItem.uri)) {
						// pendingTrack stays set while the task runs so onSaveInstanceState can
						// store it and a recreated activity restarts the query.
						pendingTrack = pendingItem;
						MetadataTask downloadTask =
								new MetadataTask(new MetadataTask.MetadataCallback() {

									// update UI with stream stats when loaded
									@Override
									public final void onStats(StreamStats streamStats) {
										showTrackInfo(pendingItem, streamStats);
									}

									// remember the URL for failed loads
									@Override
									public final void onError(String uri, int status) {
										// Only NO_STATS and NO_ANSWER are remembered. Any other
										// failure leaves lastErrorHtml unchanged, so the same URL
										// is queried again next time.
										switch (status) {
											case MetadataTask.NO_STATS:
											case MetadataTask.NO_ANSWER:
												lastErrorHtml = uri;
												break;

											default:
												break;
										}
										showTrackInfo(pendingItem, StreamStats.empty());
									}
								});
						// The running task is kept so cancelling the progress dialog or destroying
						// the activity can cancel it.
						trackInfoTask = downloadTask;
						downloadTask.execute(new String[]{pendingItem.uri});
					} else {
						// pass no meaningful track data
						showTrackInfo(pendingItem, StreamStats.empty());
					}
				} else {
					pendingTrack = pendingItem;
					TrackInfoCallback metadataCallback = new TrackInfoCallback() {

						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							// Turn off the loading metadata dialog box in order to display the
							// track info dialog
							removeDialog(DIALOG_GETTING_TRACK);
							pendingTrack = null;

							// set the track info
							trackInfoTitle = pendingItem.title;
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
							trackInfoDescription = pendingItem.description;
							trackInfoScrollY = 0;
							trackInfoShowing = true;

							// forget the task
							trackInfoTask = null;

							showDialog(DIALOG_TRACK_INFO);
						}

					};

					// if the track is an asset file
					if (pendingItem.isAsset()) {
						// Asset tracks are read from the packaged assets, not fetched, but still
						// go through a task and the same callback.
						AssetInfoTask metadataTask =
								new AssetInfoTask(metadataCallback);
						trackInfoTask = metadataTask;

						// asset files are referenced either as path or directory + path
						try {
							String path = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// With folder "music" and uri "a.mp3" the asset path becomes
								// "music/a.mp3". A null or empty folder uses the uri alone.
								path = folder + "/" + path;
							}
							metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException exception) {
							// openFd failure shows the dialog with only the playlist's title and
							// description. It is posted to the handler so the dialog change
							// happens outside onPrepareDialog.
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;

							// turn off the loading dialog box in order to display the track info dialog
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK);
										pendingTrack = null;
										trackInfoTask = null;

										// set the default track info
										trackInfoTitle = pendingItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = pendingItem.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// read the metadata from the track's URL
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
				// there is no track to get info for
				if (handler != null) {
					// get back on the UI thread
					handler.post(new Runnable() {

						@Override
						public final void run() {
							// turn off the loading metadata dialog box
							removeDialog(DIALOG_GETTING_TRACK);
							Toast.makeText(Radio63381.this, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// response to user's permission request to access files
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// respond to the user's answer to the request to write the ringtone/notification sound
		switch (requestCode) {
			// Request codes are the REQUEST_* values set in requestStoragePermissionForSound. An
			// empty grantResults, which the platform gives when the request is interrupted, counts
			// as a denial.
			case REQUEST_RINGTONE_PERMISSION:
				// If user granted the access then continue on to the ringtone processing
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				// If user granted the access then continue on to the Notification processing
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_PERMISSION:
				// If user granted the access then continue on to the Alarm processing
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, TYPE_ALARM);
				}
				break;

			default:
				// Let the superclass handle the permissions it knows about.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// forget the pending work from the context menu item
		pendingRequestCode = -1;
		// Pending work is forgotten after every result, granted or not, including codes handled by
		// the superclass.
		pendingTrackIndex = -1;
	}

	// When the user returns to this activity, expand or reload the playlist depending on the
	// playlist manager's state.
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio63381_PlaylistManager.readStatus(this);
			// EXPANDED expands again from the resources. SAVED reloads a cache up to one day old.
			// Other statuses do nothing here.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// ask the playlist manager service to reload the cached playlist
				loadPlaylistService(86400000L);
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


	/**
	 * retainedForConfigChange is true only between this call and the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// save the activity state before closing the activity
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		// Keys here must match those read in onCreate. The scroll offset is saved only while the
		// info dialog is showing.
		super.onSaveInstanceState(saveInstanceState);

		// save state of any async task for metadata
		if (pendingTrack != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		saveInstanceState.putString("LastBad7Html", lastErrorHtml);

		// retain track info dialog box and contents
		saveInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			// get the current scroll position of the dialog text to restore on rotate
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// save the track info
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// remember that the progress indicator was showing in case it is busy working
		saveInstanceState.putBoolean("StartProgressWhenActionReady", progressSpinning);
		saveInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save the status text of the current track
		saveInstanceState.putString("StatusText", statusText);
	}

	// bind to the media player service and register the broadcast receivers
	@Override
	protected void onStart() {
		// Bind and receiver registration happen once per start. onStop undoes them and nulls the
		// receivers so the next start registers again.
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		// get a reference to the service
		if (!serviceBound && !serviceBindRequested) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice.
			serviceBindRequested = true;

			Intent bindIntent =
					new Intent("con.tube.video.download.play.audio.action.START", null, this,
							AudioService.class);
			bindIntent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}



		// subscribe to the broadcasts of the audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("con.tube.video.download.play.broadcast.STATE_CHANGED");
			intentFilter.addAction("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("con.tube.video.download.play.broadcast.POSITION_CHANGED");
			intentFilter.addAction("con.tube.video.download.play.broadcast.TRACK_CHANGED");
			intentFilter.addAction("con.tube.video.download.play.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// create the receiver for the audio service broadcasts
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// create the receiver to respond to ringtone created by the service
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("con.tube.video.download.play.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// create the playlist broadcast receiver to respond to completion of read/save tasks
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// update the player state and current track
		updatePlaybackDisplay();
	}

	// save the playlist, unbind from the service and unregister the receivers
	@Override
	protected void onStop() {
		// The playlist is saved only when expandable and the manager is idle. The views are
		// forgotten so they are looked up again after restart.
		super.onStop();

		// save the playlist unless the playlist manager is busy
		if (playlistExpandable && !Radio63381_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistService();
		}

		// stop any running sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unregister from the service
		if (serviceBound || serviceBindRequested) {
			// Unbinds a completed or a pending connection. Both flags are reset so onStart binds
			// again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	// update button image colors based on the detected swatch changes
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int bitmapColor) {
		// A statusBarColor of -1 leaves the controls background unchanged. Button colors are
		// applied either way.
		if (statusBarColor != -1) {
			// make the top-level controls bar match the image color changes
			toolbarSwatchColor = statusBarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// apply the detected color to the main control buttons
		applyThemeColors(bitmapColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The order is written to this list, to the service's list (possibly the same object) and to
	 * shared preferences under "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder newMode, String alert) {
		// store new order with the playlist
		if (playlist != null) {
			playlist.playbackOrder = newMode;
		}

		// get the playlist of the audio service
		Playlist trackList = null;
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				trackList = servicePlaylist;
			}
		}

		// if the service has a playlist
		if (trackList != null) {
			// store new order with the service playlist
			trackList.playbackOrder = newMode;
		}

		// store new order in the preferences for playlist restore
		SharedPreferences preferences = getSharedPreferences("con.tube.video.download.play.AudioActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// store the new playlist order
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// update the display with the Toast if provided
		if (alert != null && alert.length() > 0) {
			showToast(alert);
		}
	}

	// Sets the repeat mode of the service and the playlist and stores it in the preferences.
	// If the second argument is not empty, it is shown as a toast.
	private void setRepeatMode(Playlist.RepeatMode newMode, String alert) {
		// pass the new mode to the audio service
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		// store new mode with the playlist
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// store new mode in the preferences for playlist restore
		SharedPreferences preferences = getSharedPreferences("con.tube.video.download.play.AudioActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// store the new playlist mode
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// update the display with the Toast if provided
		if (alert != null && alert.length() > 0) {
			showToast(alert);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// results of the ringtone service are not shown
			if ("con.tube.video.download.play.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do when the ringtone is set
			} else if ("con.tube.video.download.play.SetRingtoneService.ERROR".equals(action)) {
				// errors are not shown
			}
		}
	}

	/**
	 * The PLAYLIST_LOADED and PLAYLIST_EXPANDED branches both decide whether to switch the service
	 * to the new list. They switch only when the service exists and its playlist is null or the
	 * same list as the activity's old one. Service unbound gives false, service with no list gives
	 * true, service on our list gives true, and service on another list gives false, which leaves
	 * another screen's playback alone.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// if the playlist manager has a list of audio items to load
			if ("con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// whether the service should switch to the loaded playlist
				boolean mustSwitchPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Loaded lists always start with repeat off and the order from getPlaylistMode,
				// whatever was stored with them.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // loaded playlists start with repeat off
				Playlist.PlaybackOrder playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio63381_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// use loaded playlist which refreshes list view
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;

					// hand the loaded playlist to the service
					syncServicePlaylist(playlist);

					// refresh the list view
					refreshTrackList();

					// save the loaded playlist
					savePlaylistService();

					// mustSwitchPlaylist was computed before the playlist field was replaced, so
					// it describes whether the service held the old list. syncServicePlaylist has
					// usually set the service's playlist already, so this repeats it for the cases
					// where it returned early.
					if (mustSwitchPlaylist) {
						// switch the service to the new playlist as the current list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackDisplay();
					// if the audio service exists
					if (audioService != null && isOurPlaylistActive()) {
						// start the blinking again if player is still in paused state
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			// if the playlist manager has no list of audio items to load
			else
				if ("con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					// expand the playlist into memory and its cache in the background
					expandPlaylist();
				}
				// if the playlist manager has finished expanding a list of audio items
				else
					if ("con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action)) {
						// whether the service should switch to the expanded playlist
						boolean mustSwitchPlaylist = !(audioService == null
								|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist));

						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // expanded playlists start with repeat off
						Playlist.PlaybackOrder playlistMode = getPlaylistMode();
						Playlist loadedPlaylist = Radio63381_PlaylistManager.getPlaylist();
						if (loadedPlaylist != null) {
							// use loaded playlist which refreshes list view
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.playbackOrder = playlistMode;

							// hand the expanded playlist to the service
							syncServicePlaylist(playlist);

							// refresh the list view
							refreshTrackList();

							if (mustSwitchPlaylist) {
								// switch the service to the new playlist as the current list
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						// reset the refresh indicator now that expand playlist is finished
						hideRefreshProgress();
					}
					// if the playlist manager has finished saving a list of audio items
					else
						if ("con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED"
								.equals(action)) {
							// nothing to do after saving
						}
						// if the playlist manager has had a problem
						else
							if ("con.tube.video.download.play.Radio63381.PlaylistManager.broadcast.ERROR"
									.equals(action)) {
								// get the status of the playlist manager if available
								String errorMessage =
										intent.getStringExtra("con.tube.video.download.play.PlaylistManager.extra.STATUS");
								if (errorMessage != null) {
									// PlaylistStatus.valueOf throws for a status name that is not
									// a constant.
									PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
									switch (status) {
										case ERROR_EXPANDING:
											// turn off progress indicator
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
			// cache broadcasts are not handled
		}
	}

	/**
	 * Every broadcast is ignored unless the service is on this activity's list, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get broadcast message from the service to update track info
			String action = intent.getAction();

			// if our playlist is used by the service
			if (isOurPlaylistActive()) {
				// if the playback state has changed in the audio service
				if ("con.tube.video.download.play.broadcast.STATE_CHANGED".equals(action)) {
					// get the state value
					String stateText =
							intent.getStringExtra("con.tube.video.download.play.extra.STATE");
					intent.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0);

					// handle the new state
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					// The state name parsed just above must match a PlaybackState constant.
					// valueOf throws on any other name and on null.
					switch (state) {
						case Stopped:
							// turn progress indicator to initial position
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							// set play/pause button states
							updatePlayPauseButtons(false);

							// turn off blinking
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// avoid repetition of song title already shown
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								// The title is cleared on stop unless it already shows the
								// no-track text.
								setTrackTitle("");
							}
							break;

						case Preparing:
							// show the title of the track being prepared
							if (audioService != null) {
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}

							// set play/pause button states
							updatePlayPauseButtons(true);

							// turn off blinking
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// reset the progress bar to show no position to user
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							// reset the time display
							setCurrentTimeText("0:00");
							break;

						case Playing:
							// update the playback display
							updatePlaybackDisplay();

							// set play/pause button states
							updatePlayPauseButtons(true);

							// turn off blinking
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							// set play/pause button states
							updatePlayPauseButtons(false);

							// start blinking the time display
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						default:
							break;
					}

					// show playback status in the row marked as current
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				// the playback position has changed in the audio service
				else
					if ("con.tube.video.download.play.broadcast.POSITION_CHANGED".equals(action)) {
						// update the display for new position
						if (seekBar != null) {
							int position = intent.getIntExtra(
									"con.tube.video.download.play.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter
									.format(position));
						} else {
							int position = intent.getIntExtra(
									"con.tube.video.download.play.extra.SEEK_POSITION", 0);
							setCurrentTimeText(TimeFormatter
									.format(position));
						}
					} else
						// the now playing text has changed in the background
						if ("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED"
								.equals(action)) {
							// get the song title
							String title = intent
									.getStringExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT");
							// An empty title shows the no-track text. A title arriving while the
							// service is stopped is blanked unless the no-track text is already
							// shown.
							if (title == null || title.length() == 0) {
								title = getString(R.string.no_track);
							} else if (audioService != null) {
								AudioService.PlaybackState state = audioService.getPlaybackState();
								if (state == AudioService.PlaybackState.Stopped) {
									if (statusText != null
											&& !statusText.equals(getString(R.string.no_track))) {
										title = "";
									}
								}
							}

							// update the text with the new title
							setTrackTitle(title);
						}
						// the track has changed in the background
						else
							if ("con.tube.video.download.play.broadcast.TRACK_CHANGED"
									.equals(action)) {
								// nothing to do
							}
							// the service had a problem, so display to user
							else if ("con.tube.video.download.play.broadcast.ERROR".equals(action)) {
								// show error message from broadcaster
								String errorMessage = intent
										.getStringExtra("con.tube.video.download.play.extra.ERROR_MESSAGE");
								if (errorMessage != null) {
									setTrackTitle(errorMessage);
								}
							}
			}
		}
	}

	/**
	 * activity must be set before execute. doInBackground reads the activity's playlist and both
	 * services off the UI thread and returns a Boolean that tells whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		// enclosing activity whose playlist and cache state are synchronized
		Radio63381 activity;


		@Override
		protected final Object doInBackground(Object[] arguments) {
			// returned to onPostExecute()
			boolean didWork = false;

			// if the cache and playlist are ready
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both policies are read once per run, not per track.
				boolean downloadPolicy = CachePreferences.shouldVerifyFiles();
				boolean autoDownload = CachePreferences.isAutoDownload();

				// if the audio service exists
				if (activity.audioService != null) {
					// if the service uses our playlist, then the playing item is available
					boolean hasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another list, an empty item is compared instead, so
					// isSameTrack is meant to match no track of ours.
					AudioItem audioItem = (hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int arraySize = activity.playlist.size();
					// isCancelled is checked on every step so onStop's cancel ends the loop early.
					for (int index = 0; index < arraySize && !isCancelled(); ++index) {
						// get the audio file
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String trackFile = track.uri;
							boolean playingOurTrack = track.isSameTrack(audioItem);

							// if the audio track is cached
							if (activity.audioCacheService.contains(trackFile)) {
								CacheItem item = activity.audioCacheService.getItem(trackFile);
								// if the item is downloaded
								if (item.downloaded) {
									// if the downloaded file still exists
									boolean downloadExists =
											(downloadPolicy && activity.audioCacheService != null
													&& trackFile != null && trackFile
													.length() > 0 && new File(activity.audioCacheService
													.getFilePath(trackFile)).exists());
									// downloadExists is false whenever storage is unavailable or
									// the URL is empty, so such items are marked as not downloaded
									// even if the file may still be there.
									if (!downloadExists) {
										// the file is gone, so mark the cache item as not downloaded
										activity.audioCacheService.setDownloaded(trackFile, false);
										didWork = true;
									}
								}

								CacheItem.CacheState state = item.state;
								// Queued items are only asked for again when downloading is
								// currently allowed, and never for live or uncacheable tracks.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// if audio item can be cached and is not a live stream
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(track.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!hasPlaylist || !playingOurTrack)) {
									// A PLAYING or STREAMING mark left on a track the service is
									// not playing on our list is reset to STOPPED.
									activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
									didWork = true;
								}
							}

							// if the service is playing this track
							if (hasPlaylist && playingOurTrack) {
								// if the service is playing
								if (activity.audioService.isPlaying()) {
									// if the service is streaming
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(trackFile,
												CacheItem.CacheState.STREAMING);
										didWork = true;
									}
									// the service is playing
									else {
										activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.PLAYING);
										didWork = true;
									}
								}
								// if the service is paused
								else
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.PAUSED);
										didWork = true;
									}
							}
						}
					}
				}
				// there is no audio service
				else {
					// for each item in the playlist
					int arraySize = activity.playlist.size();
					for (int index = 0; index < arraySize && !isCancelled(); ++index) {
						// get the audio file
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							// if the audio track is cached and downloaded
							String trackFile = track.uri;
							if (activity.audioCacheService.contains(trackFile)
									&& activity.audioCacheService.getItem(trackFile).downloaded) {
								// if the downloaded file still exists
								boolean downloadExists =
										(downloadPolicy && activity.audioCacheService != null
												&& trackFile != null && trackFile
												.length() > 0 && new File(activity.audioCacheService
												.getFilePath(trackFile)).exists());
								if (!downloadExists) {
									// the file is gone, so mark the cache item as not downloaded
									activity.audioCacheService.setDownloaded(trackFile, false);
									didWork = true;
								}
							}
						}
					}
				}
			}

			// The result is boxed because AsyncTask is used raw here; onPostExecute casts it back.
			return new Boolean(didWork);
		}

		@Override
		protected final void onCancelled() {
			// results are dropped when cancelled
		}

		@Override
		protected final void onPostExecute(Object cacheInfo) {
			Boolean didWork = (Boolean) cacheInfo;
			// A cancelled task does not touch the list even if it already changed cache entries.
			if (!isCancelled()) {
				// if any cache state changed
				if (didWork) {
					// update track list with the new state of the items
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
