/*
 * Drives SoundboardService through a ServiceController, sending one action intent at a time and
 * idling the main looper after each so posted work finishes. The ShadowMediaPlayer provider gives
 * every data source a 10000 ms duration with no preparation delay, so playback starts at once and
 * its position advances with looper time. The test checks play and pause state, the now-playing
 * text, the foreground notification, seeking, track selection from a playlist and the player's
 * release on STOP.
 */
package con.tube.video.download.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	static final String A = "con.tube.video.download.play.soundboard.action.";
	/**
	 * c and id are shared by both send overloads; id rises by one per command, giving start ids 1,
	 * 2, 3 and so on.
	 */
	ServiceController<SoundboardService> c;
	int id;

	void send(Intent i) {
		c.withIntent(i).startCommand(0, ++id);
		// Without idling, the state change that a command posts would not be visible to the
		// assertions that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void send(String action) {
		send(new Intent(A + action));
	}

	@Test
	public void itsEightActions() {
		Application app = RuntimeEnvironment.getApplication();
		// MediaInfo(10000, 0) means a 10000 ms duration and a 0 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		c = Robolectric.buildService(SoundboardService.class).create();
		SoundboardService s = c.get();
		String url = TestServer.URL + "/tone.wav";
		// The URL action takes the address as the intent's data, and that address becomes the
		// now-playing text.
		send(new Intent(A + "URL", Uri.parse(url)));
		assertTrue(s.isPlaying());
		assertEquals(url, s.getNowPlayingText());
		assertEquals(2, shadowOf(s).getLastForegroundNotificationId());
		// The first broadcast is the player state, and it carries PLAYER_TYPE 1.
		Intent state = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(1, state.getIntExtra("con.tube.video.download.play.extra.PLAYER_TYPE", 0));
		// PLAY_IF_PAUSED does nothing while playing, and a second PAUSE_IF_PLAYING leaves the
		// player paused.
		send("PLAY_IF_PAUSED");
		send("PAUSE_IF_PLAYING");
		assertTrue(s.isPaused());
		send("PAUSE_IF_PLAYING");
		assertTrue(s.isPaused());
		send("PLAY_IF_PAUSED");
		assertTrue(s.isPlaying());
		send("PAUSE");
		assertTrue(s.isPaused());
		send("PLAY");
		assertTrue(s.isPlaying());
		// Three seconds of looper time move the position to at least 3000 ms, and REWIND brings it
		// back under 100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(s.getPosition() >= 3000);
		send("REWIND");
		assertTrue(s.getPosition() < 100);
		// A PLAY after another three seconds of idling still reports a position under 100 ms while
		// playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		send("PLAY");
		assertTrue(s.isPlaying() && s.getPosition() < 100);
		s.setPlaylist(new Playlist.PlaylistExpander(app).addTracks(app, R.array.Radio63380_track_files,
				R.array.Radio63380_track_titles, R.array.Radio63380_track_descriptions, R.array.Radio63380_track_types).build());
		// TRACK_INDEX 0 selects the first playlist track, whose title "Tone" becomes the
		// now-playing text.
		send(new Intent(A + "PLAY").putExtra("con.tube.video.download.play.extra.TRACK_INDEX", 0));
		assertEquals("Tone", s.getNowPlayingText());
		// SKIP moves on to the second track, "Remote tone", and keeps playing.
		send("SKIP");
		assertEquals("Remote tone", s.getNowPlayingText());
		assertTrue(s.isPlaying());
		// STOP leaves the service stopped and sets its player field to null.
		send("STOP");
		assertTrue(s.isStopped());
		assertNull(s.player);
	}
}
