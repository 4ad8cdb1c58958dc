/*
 * Starts AudioService with player type 7, checks that its binder's weak reference leads back to
 * the same instance, and loads a three-track playlist from resource arrays. As the asserts show,
 * track 0 is the local "Tone", track 1 the streamed "Remote tone" and track 2 the "Live stream",
 * which cannot seek. send turns an action into a start command with an optional track index and
 * idles the main looper; sent returns and clears the broadcasts, so each assert sees only those
 * since the previous call.
 */
package con.tube.video.download.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String P = "con.tube.video.download.play.";
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioService> c;
	AudioService s;
	int id;

	@Before
	public void bindAndSetPlaylist() {
		// Every data source reports a 10000 ms duration and no preparation delay, so prepare
		// completes during the looper idle.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 7);
		c = Robolectric.buildService(AudioService.class, start).create();
		s = c.get();
		assertSame(s, ((ServiceBinder<?>) s.onBind(start)).serviceRef.get());
		s.setPlaylist(new Playlist.PlaylistExpander(app).addTracks(app, R.array.Radio63380_track_files,
				R.array.Radio63380_track_titles, R.array.Radio63380_track_descriptions, R.array.Radio63380_track_types).build());
	}

	void send(String action, int track) {
		Intent i = new Intent(action);
		// A negative track leaves TRACK_INDEX out of the intent.
		if (track >= 0) i.putExtra(P + "extra.TRACK_INDEX", track);
		c.withIntent(i).startCommand(0, ++id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts since the last call, as ACTION[:STATE]. */
	List<String> sent() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			String a = i.getAction().replace(P + "broadcast.", "");
			// A STATE extra is appended after a colon, and every state broadcast must also carry
			// player type 7.
			if (i.hasExtra(P + "extra.STATE")) {
				a += ":" + i.getStringExtra(P + "extra.STATE");
				assertEquals(7, i.getIntExtra(P + "extra.PLAYER_TYPE", 0));
			}
			out.add(a);
		}
		shadowOf(app).clearBroadcastIntents();
		return out;
	}

	@Test
	public void playPauseResumeNextPreviousStop() {
		send(s.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "STATE_CHANGED:Playing",
				"NOW_PLAYING_TEXT_CHANGED"), sent());
		assertTrue(s.isPlaying());
		assertEquals("Tone", s.getNowPlayingText());
		assertFalse(s.isStreaming());
		send(s.getPauseAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED:Paused"), sent());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(s.player).getState());
		// Resuming a paused track skips Preparing and TRACK_CHANGED.
		send(s.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED:Playing", "NOW_PLAYING_TEXT_CHANGED"), sent());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.player).getState());
		send(s.getNextAction(), -1);
		assertEquals("Remote tone", s.getNowPlayingText());
		assertTrue(s.isPlaying() && s.isStreaming());
		assertEquals(1, s.getPlaylist().getCurrentIndex());
		assertTrue(sent().contains("TRACK_CHANGED"));
		// From track 1 the two steps back end on track 2, so the second one moves from the first
		// track to the last.
		send(s.getPreviousAction(), -1);
		send(s.getPreviousAction(), -1);
		assertEquals("Live stream", s.getNowPlayingText());
		assertFalse(s.player.supports(PlaybackCommand.Action.SEEK_TO));
		sent();
		send(s.getStopAction(), -1);
		assertTrue(s.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, s.getPosition());
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), sent());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		send(s.getPlayAction(), 2);
		s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays the same track through a new player object, hence assertNotSame.
		AudioService.Player first = s.player;
		shadowOf(s.player).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, s.player);
		assertEquals("Live stream", s.getNowPlayingText());
		assertTrue(s.isPlaying());
		// ALL_TRACKS moves from the last track back to track 0.
		s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(s.player).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tone", s.getNowPlayingText());
		assertTrue(s.isPlaying());
		send(s.getPlayAction(), 2);
		// With OFF the end of the last track stops playback at once, without an idle, and sends
		// only Stopped.
		s.setRepeatMode(Playlist.RepeatMode.OFF);
		sent();
		shadowOf(s.player).invokeCompletionListener();
		assertTrue(s.isStopped());
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), sent());
		// a player error stops and reports
		send(s.getPlayAction(), 1);
		sent();
		// A player error stops playback and sends Stopped before ERROR.
		shadowOf(s.player).invokeErrorListener(1, -1004);
		assertTrue(s.isStopped());
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR"), sent());
	}
}
