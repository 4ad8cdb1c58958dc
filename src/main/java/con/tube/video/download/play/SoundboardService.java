/*
 * An audio playback service that binds through a ServiceBinder and maps incoming intent action
 * strings onto playback operations inherited from AudioService. When the player is prepared, it
 * sets the state to Playing, shows a notification built from the now-playing text, and then
 * reports that playback started. The hooks for start, pause, stop, source, time and end are empty,
 * so this service adds no behaviour to those events. The action getters return the same strings
 * onStartCommand matches, so intents built from them are routed back here.
 */
package con.tube.video.download.play;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
    public IBinder onBind(Intent arg) {
		return new ServiceBinder<SoundboardService>(this);
    }
    
	@Override
	public void onPrepared(MediaPlayer mp) {
		changePlaybackState(PlaybackState.Playing);
		// With now-playing text "Song", the label becomes "Song (" followed by the playing string
		// and ")".
		String label = getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")";
		updateNotification(label);
		notifyPlaybackStarted();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can redeliver a null intent; it is ignored, and START_NOT_STICKY keeps the
		// service from being recreated after it is killed.
		if (intent == null) return START_NOT_STICKY;
		
		final String action = intent.getAction();
		// The constant is the receiver of equals, so a null action matches no branch and the
		// intent is ignored.
		if ("con.tube.video.download.play.soundboard.action.PLAY".equals(action)) {
			restart(intent);
		} else if ("con.tube.video.download.play.soundboard.action.PAUSE".equals(action)) {
			pause(true);
		} else if ("con.tube.video.download.play.soundboard.action.SKIP".equals(action)) {
			skip();
		} else if ("con.tube.video.download.play.soundboard.action.STOP".equals(action)) {
			stop();
		} else if ("con.tube.video.download.play.soundboard.action.REWIND".equals(action)) {
			reset();
		} else if ("con.tube.video.download.play.soundboard.action.URL".equals(action)) {
			playUrl(intent);
		} else if ("con.tube.video.download.play.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
			pauseIfPlaying();
		} else if ("con.tube.video.download.play.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
			playIfPaused(intent);
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	final void restart(Intent intent) {
		// An already playing track is rewound to 0 before the base restart, but only when the
		// player reports seek support; otherwise the base restart runs alone.
		if (playbackState == PlaybackState.Playing && player != null) {
			if (player.supports(PlaybackCommand.Action.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.restart(intent);
	}
	
	@Override
	final int getServiceType() {
		return 1;
	}
	
	@Override
	final int getAlternateType() {
		return 2;
	}
	
	@Override
	protected final void onPlayStart() {}
	@Override
	protected final void onPlayPause() {}
	@Override
	protected final void onPlayStop() {}
	@Override
	protected final void onSource(String source) {}
	@Override
	protected final void onTimeUpdate(String source, long time) {}
	@Override
	protected final void onPlaybackEnd() {}
	
	/**
	 * Focus is requested only when not already focused and a helper exists; the state becomes
	 * FOCUSED only if the request is granted, so after a refusal a later reset asks again.
	 */
	@Override
	final void resetState() {
		// 3 is the music audio stream
		if (focusState != AudioService.FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(3)) {
			focusState = AudioService.FocusState.FOCUSED;
		}
	}
	
	/**
	 * URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter here; only these five actions are
	 * exposed.
	 */
	@Override
	public final String getPlayAction() { return "con.tube.video.download.play.soundboard.action.PLAY"; } 
	@Override
	public final String getPauseAction() { return "con.tube.video.download.play.soundboard.action.PAUSE"; } 
	@Override
	public final String getStopAction() { return "con.tube.video.download.play.soundboard.action.STOP"; } 
	@Override
	public final String getSkipAction() { return "con.tube.video.download.play.soundboard.action.SKIP"; } 
	@Override
	public final String getRewindAction() { return "con.tube.video.download.play.soundboard.action.REWIND"; }
}
