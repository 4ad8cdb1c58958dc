/*
 * Runs one MediaPlayer at a time for the player screens, driven by the actions in onStartCommand()
 * and by the player's prepared, completion and error callbacks. play() releases any old player,
 * takes audio focus, sets the data source and prepares asynchronously. onPrepared() then moves to
 * Playing, posts the foreground notification and broadcasts the title. changePlaybackState() is
 * the only place that starts or pauses the player and broadcasts STATE_CHANGED with the state,
 * player type and current item. The playlist decides what comes next on completion, skip and
 * previous, and FocusHelper pauses and resumes around focus changes.
 */
package con.tube.video.download.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. The players bind with the START action, hand over the playlist,
 * then start the service with the actions the get*Action methods return. Changes are broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	enum FocusState {
		UNFOCUSED,
		FOCUSED
	}

	/**
	 * A MediaPlayer that tells which commands it supports: a live stream cannot seek.
	 */
	static class Player extends MediaPlayer {
		/**
		 * Set from the track's type before the data source is set; a live player refuses SEEK_TO,
		 * so reset() does nothing on a stream.
		 */
		boolean live;

		/**
		 * Only SEEK_TO can ever be reported as supported; every other action returns false.
		 */
		boolean supports(PlaybackCommand.Action action) {
			return action == PlaybackCommand.Action.SEEK_TO && !live;
		}
	}

	/**
	 * Holds the audio focus. A short loss pauses and, while autoplay is on, the return resumes.
	 */
	class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(this);
			// Clearing the outer focus state makes the next resetState() ask for focus again.
			focusState = FocusState.UNFOCUSED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.FOCUSED;
				// Resumes a pause while autoPlay is set, which a transient loss below sets.
				// Clearing it first keeps a later gain from resuming again, and onPrepared()
				// restarts the existing player without preparing it anew.
				if (autoPlay && playbackState == PlaybackState.Paused) {
					autoPlay = false;
					onPrepared(player);
				}
			}
			else {
				focusState = FocusState.UNFOCUSED;
				if (playbackState == PlaybackState.Playing) {
					// A permanent AUDIOFOCUS_LOSS leaves autoPlay false, so only transient losses,
					// the may-duck kind included, resume on the next gain. pause(false) keeps the
					// focus registration, so the gain callback can still arrive.
					autoPlay = focusChange != AudioManager.AUDIOFOCUS_LOSS;
					pause(false);
				}
			}
		}
	}

	static final String EXTRA_PLAYER_TYPE = "con.tube.video.download.play.extra.PLAYER_TYPE";
	static final String EXTRA_TRACK_INDEX = "con.tube.video.download.play.extra.TRACK_INDEX";
	private static final String CHANNEL_ID = "con.tube.video.download.play.audio";

	/**
	 * Overwritten by each bind or start intent that carries PLAYER_TYPE; it goes out in every
	 * STATE_CHANGED broadcast.
	 */
	public int playerType;
	PlaybackState playbackState = PlaybackState.Stopped;
	Player player;
	FocusState focusState = FocusState.UNFOCUSED;
	FocusHelper focusHelper;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean autoPlay;

	@Override
	public void onCreate() {
		super.onCreate();
		playerType = getServiceType();
		focusHelper = new FocusHelper();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so nothing is done.
		if (intent == null) return START_NOT_STICKY;
		final String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (getPlayAction().equals(action)) {
			restart(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
			skip();
		} else if (getPreviousAction().equals(action)) {
			previous();
		} else if (getRewindAction().equals(action)) {
			// REWIND seeks to the start; it does not reset the player.
			reset();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (focusHelper != null) focusHelper.abandonFocus();
		super.onDestroy();
	}

	public String getPlayAction() { return "con.tube.video.download.play.audio.action.PLAY"; }
	public String getPauseAction() { return "con.tube.video.download.play.audio.action.PAUSE"; }
	public String getStopAction() { return "con.tube.video.download.play.audio.action.STOP"; }
	public String getNextAction() { return "con.tube.video.download.play.audio.action.NEXT"; }
	public String getPreviousAction() { return "con.tube.video.download.play.audio.action.PREVIOUS"; }
	public String getSkipAction() { return "con.tube.video.download.play.audio.action.SKIP"; }
	public String getRewindAction() { return "con.tube.video.download.play.audio.action.REWIND"; }

	/**
	 * The player type the service reports until a player names its own.
	 */
	int getServiceType() {
		return 3;
	}

	/**
	 * The id of the service's notification.
	 */
	int getAlternateType() {
		return 4;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * True while there is a current track: preparing, playing or paused.
	 */
	public boolean isActive() {
		return playbackState != PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/**
	 * The position in ms, or -1 when no track is playing or paused.
	 */
	public int getPosition() {
		if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	/**
	 * Plays the TRACK_INDEX track of the playlist (else the current track if it is in the playlist,
	 * else the first). The track already playing or paused goes on from where it is.
	 */
	void restart(Intent intent) {
		AudioItem item = currentItem;
		if (playlist != null) {
			// A missing TRACK_INDEX keeps the playlist's current index. For example, TRACK_INDEX 2
			// makes track 2 current, and an intent without it replays the current index.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
			// With no track of this playlist chosen yet, play starts at its first one.
			if (index == -1 && playlist.indexOf(item) == -1) index = 0;
			// An out-of-range index leaves item as the current track, so that track plays instead.
			if (playlist.isValidIndex(index)) {
				playlist.setCurrentIndex(index);
				item = playlist.getItem(index);
			}
		}
		if (item == null) return;
		// Compares by reference: the same track object that is playing or paused is not reloaded.
		// A paused one resumes by taking focus and going through onPrepared(), which restarts the
		// player and posts the notification again.
		if (player != null && item == currentItem
				&& (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			if (playbackState == PlaybackState.Paused) {
				resetState();
				onPrepared(player);
			}
			return;
		}
		play(item);
	}

	/**
	 * Plays the intent's data URL.
	 */
	void playUrl(Intent intent) {
		final String url = intent.getDataString();
		// The URL doubles as the title, and as a REMOTE_FILE the track can still seek.
		if (url != null) play(new AudioItem(url, url, "", AudioItem.Type.REMOTE_FILE));
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) pause(true);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) restart(intent);
	}

	/**
	 * Pauses a playing track. A pause the user asked for also gives up the audio focus.
	 */
	void pause(boolean byUser) {
		// Does nothing unless playing, so pausing twice or while preparing has no effect.
		if (player == null || playbackState != PlaybackState.Playing) return;
		changePlaybackState(PlaybackState.Paused);
		// Leaves foreground mode and removes the notification; onPrepared() posts it again on
		// resume.
		stopForeground(true);
		if (byUser && focusHelper != null) focusHelper.abandonFocus();
		// Reports the paused position to the hook, such as 42000 for a pause 42 s in.
		onTimeUpdate(currentItem.uri, player.getCurrentPosition());
		onPlayPause();
	}

	void stop() {
		// Releasing first means changePlaybackState() finds no player and only records and
		// broadcasts Stopped.
		releasePlayer();
		changePlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		if (focusHelper != null) focusHelper.abandonFocus();
		onPlayStop();
	}

	/**
	 * Goes to the next track in the playlist's order.
	 */
	void skip() {
		// When advance() returns false nothing changes, and the current track goes on.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			play(playlist.getCurrentItem());
		}
	}

	void previous() {
		if (playlist != null && playlist.previous()) {
			play(playlist.getCurrentItem());
		}
	}

	/**
	 * Takes the current track back to its start.
	 */
	public void reset() {
		// Only a prepared track on a player that can seek, so not a live stream, is moved back;
		// otherwise nothing is broadcast.
		if (player != null && player.supports(PlaybackCommand.Action.SEEK_TO)
				&& (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			player.seekTo(0);
			onTimeUpdate(currentItem.uri, 0);
			sendBroadcast(new Intent("con.tube.video.download.play.broadcast.POSITION_CHANGED")
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("con.tube.video.download.play.extra.SEEK_POSITION", 0));
		}
	}

	/**
	 * Takes the audio focus before playing.
	 */
	void resetState() {
		// Asks only when not already focused. A refused request leaves the state UNFOCUSED, and
		// play() still goes ahead.
		if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.FOCUSED;
		}
	}

	private void play(AudioItem item) {
		// The previous player is released first, so at most one MediaPlayer exists at a time.
		releasePlayer();
		currentItem = item;
		resetState();
		player = new Player();
		player.live = item.type.isLiveStream();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				// Asset tracks are looked up under the playlist's folder when it names one: folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// Once setDataSource has returned, the player no longer needs the descriptor,
					// so it is closed at once.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			releasePlayer();
			changePlaybackState(PlaybackState.Stopped);
			sendError(e.getMessage());
			return;
		}
		onSource(item.uri);
		changePlaybackState(PlaybackState.Preparing);
		sendBroadcast(new Intent("con.tube.video.download.play.broadcast.TRACK_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		// Preparation ends later in onPrepared() or onError(), not in this call.
		player.prepareAsync();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void sendError(String message) {
		sendBroadcast(new Intent("con.tube.video.download.play.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("con.tube.video.download.play.extra.ERROR_MESSAGE", message));
	}

	/**
	 * Sets the state, starts or pauses the player to match, and broadcasts it.
	 */
	void changePlaybackState(PlaybackState state) {
		playbackState = state;
		if (player != null) {
			// Preparing and Stopped change only the recorded state; the player is left as it is.
			if (state == PlaybackState.Playing) player.start();
			else if (state == PlaybackState.Paused) player.pause();
		}
		Intent intent = new Intent("con.tube.video.download.play.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("con.tube.video.download.play.extra.STATE", state.name());
		intent.putExtra("con.tube.video.download.play.extra.PLAYER_TYPE", playerType);
		intent.putExtra("con.tube.video.download.play.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/**
	 * Tells the players the title of the track that started.
	 */
	void notifyPlaybackStarted() {
		sendBroadcast(new Intent("con.tube.video.download.play.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("con.tube.video.download.play.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		onPlayStart();
	}

	void updateNotification(String text) {
		Notification.Builder builder;
		// API 26 and later need a notification channel, and creating it again with the same id
		// does no harm.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		// Each call replaces the previous notification, because the id from getAlternateType() is
		// always the same.
		startForeground(getAlternateType(), builder.build());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		changePlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackStarted();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackEnd();
		// Moves on only when the finished track is still the playlist's current one, compared by
		// reference. A URL played outside the playlist therefore stops at its end.
		if (playlist != null && currentItem == playlist.getCurrentItem()
				&& playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion().
		stop();
		sendError("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	/**
	 * Playback hooks for subclasses.
	 */
	protected void onPlayStart() {}
	protected void onPlayPause() {}
	protected void onPlayStop() {}
	protected void onSource(String source) {}
	protected void onTimeUpdate(String source, long time) {}
	protected void onPlaybackEnd() {}
}
