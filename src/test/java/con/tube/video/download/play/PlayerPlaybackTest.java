/*
 * Exercises each of the ten players through its buttons, rows and options menu. Host runs
 * AudioService and the other services, so playback state is read straight from the bound service.
 * Helpers find the player's own string arrays by its simple class name. Every click or menu action
 * is followed by host.run, so started services finish before the assertions. The tests cover the
 * playlist as shown and as reloaded from its saved JSON, play, pause and stop with the time view
 * and seek bar, playing after another player, previous and next, row taps, shuffle and repeat
 * modes, and refresh.
 */
package con.tube.video.download.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-7 on each of the ten players, opened as the launcher opens them, with Host as the system. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerPlaybackTest {
	/**
	 * The {0} name labels each run with its player class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> players() {
		return Arrays.asList(new Object[][] {{Radio63378.class}, {Radio63379.class}, {Radio63380.class}, {Radio63381.class},
				{Radio63382.class}, {Radio68226.class}, {Radio68227.class}, {Radio68592.class}, {Radio183797.class}, {Radio183798.class}});
	}

	private final Class<? extends Activity> player;
	private Host host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public PlayerPlaybackTest(Class<? extends Activity> player) {
		this.player = player;
	}

	@Before
	public void open() throws Exception {
		TestServer.start();
		host = new Host();
		launch();
	}

	/**
	 * Also reopens the player after a destroy; host.run after setup lets AudioService handle what
	 * the new instance started.
	 */
	private void launch() throws Exception {
		controller = Robolectric.buildActivity(player).setup();
		activity = controller.get();
		host.run();
	}

	private String[] array(String suffix) {
		return activity.getResources().getStringArray(arrayId(suffix));
	}

	private int arrayId(String suffix) {
		// The resource name is the simple class name plus the suffix, so Radio63378 with
		// _track_titles gives Radio63378_track_titles; getIdentifier returns 0 when no such array
		// exists.
		return activity.getResources().getIdentifier(player.getSimpleName() + suffix, "array", activity.getPackageName());
	}

	private boolean expandable() {
		// Whether the playlist is expandable decides which rows and menu items the tests expect.
		return Playlist.isExpandable(activity, arrayId("_track_types"), arrayId("_track_files"));
	}

	private AudioService audio() {
		return host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.run();
	}

	private MenuItem menuItem(int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	private void menu(int id) throws Exception {
		activity.onOptionsItemSelected(menuItem(id));
		host.run();
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Only the rows the RecyclerView has laid out as children are read.
		for (int i = 0; i < list().getChildCount(); i++) {
			rows.add(((TextView) list().getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return rows;
	}

	/** The time view's visibilities over four blink beats. */
	private Set<Integer> timeVisibilities() {
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			// Samples the visibility every 500 ms. A blinking view adds both VISIBLE and INVISIBLE
			// to the set, while a steady one adds only VISIBLE.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(activity.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	/** Plays the first track: already auto-started, or through the play button. */
	private void playFirst() throws Exception {
		if (!audio().isPlaying()) {
			click(R.id.play);
		}
		assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
		assertEquals(rows().get(0), text(R.id.track_title));
	}

	private void assertPlaying(int row) {
		assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
		assertEquals(rows().get(row), audio().getCurrentItem().title);
		assertEquals(rows().get(row), text(R.id.track_title));
	}

	@Test
	public void showsItsPlaylistAndReloadsTheSavedOne() throws Exception {
		String[] titles = array("_track_titles");
		// An expandable playlist shows the first listed title, then the remote tone and the live
		// stream; otherwise the titles appear as listed.
		List<String> expected = expandable() ? Arrays.asList(titles[0], "Remote tone", "Live") : Arrays.asList(titles);
		assertEquals(expected, rows());
		if (expandable()) {
			assertTrue(activity.getFileStreamPath(player.getSimpleName() + "_playlist.json").exists());
			controller.pause().stop().destroy();
			host.run();
			// Counts the broadcasts so far, so only those sent after the relaunch are inspected.
			int sent = shadowOf(activity.getApplication()).getBroadcastIntents().size();
			launch();
			List<String> actions = new ArrayList<>();
			for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents().subList(sent,
					shadowOf(activity.getApplication()).getBroadcastIntents().size())) {
				// Keeps only the text after the last dot of each action, so the checks below do
				// not depend on its prefix.
				actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			}
			// The relaunch must load the saved playlist and must not expand it again.
			assertTrue(actions.toString(), actions.contains("PLAYLIST_LOADED"));
			assertFalse(actions.toString(), actions.contains("PLAYLIST_EXPANDED"));
			assertEquals(expected, rows());
		}
	}

	@Test
	public void playPauseAndStopFollowTitleTimeAndSeekBar() throws Exception {
		playFirst();
		// Moves the clock three seconds into the ten seconds of media Host gives each source, so
		// the position leaves 0:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("0:00", text(R.id.time_current));
		TextView time = activity.findViewById(R.id.time_current);
		// The time view must be wide enough to show its whole text.
		assertTrue(time.getWidth() >= time.getPaint().measureText(time.getText().toString()));
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// While paused the time blinks; once playing resumes it stays visible.
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeVisibilities());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), timeVisibilities());
		click(R.id.stop);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
		// Stop must clear the title and reset both the time and the seek bar to zero.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar.getProgress());
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertPlaying(0);
		assertNotEquals("0:00", text(R.id.time_current));
		assertTrue(seekBar.getProgress() > 0);
	}

	@Test
	public void playStartsItsOwnFirstTrackAfterAnotherPlayersTrack() throws Exception {
		controller.pause().stop().destroy();
		// The other player is Radio63380, or Radio68226 when this run is Radio63380 itself, so the
		// two always differ.
		Class<? extends Activity> otherPlayer = player == Radio63380.class ? Radio68226.class : Radio63380.class;
		ActivityController<? extends Activity> other = Robolectric.buildActivity(otherPlayer).setup();
		host.run();
		RecyclerView otherList = other.get().findViewById(R.id.recycler);
		// Tapping the other player's last row plays its track; that player then stops and closes
		// before this one reopens.
		otherList.getChildAt(otherList.getChildCount() - 1).performClick();
		host.run();
		other.get().findViewById(R.id.stop).performClick();
		other.pause().stop().destroy();
		host.run();
		launch();
		// playFirst asserts that the title shown is this player's own first row, not the track the
		// other player played.
		playFirst();
	}

	@Test
	public void previousAndNextTrack() throws Exception {
		playFirst();
		click(R.id.next);
		assertPlaying(1);
		click(R.id.prev);
		assertPlaying(0);
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		// Tapping row 2 must play it and mark only that row activated.
		list().getChildAt(2).performClick();
		host.run();
		assertPlaying(2);
		assertTrue(list().getChildAt(2).isActivated());
		assertFalse(list().getChildAt(0).isActivated());
		// a fresh start of the screen leaves the playing track playing
		controller.pause().stop().destroy();
		launch();
		assertPlaying(2);
	}

	/** Asserts the mode the service's playlist plays in and the one kept in the preferences. */
	private void assertMode(String key, String mode) {
		Playlist playing = audio().getPlaylist();
		// The PLAYLIST_MODE key is checked against playbackOrder; any other key is checked against
		// repeatMode.
		assertEquals(mode, (key.equals("PLAYLIST_MODE") ? playing.playbackOrder : playing.repeatMode).name());
		assertEquals(mode, activity.getSharedPreferences("con.tube.video.download.play.AudioActivity", 0).getString(key, null));
	}

	@Test
	public void shuffleAndRepeatModesReachPreferencesAndService() throws Exception {
		menu(R.id.shuffle_mode_on);
		assertMode("PLAYLIST_MODE", "SHUFFLE");
		menu(R.id.shuffle_mode_off);
		assertMode("PLAYLIST_MODE", "SEQUENTIAL");
		menu(R.id.repeat_mode_single);
		assertMode("REPEAT_MODE", "ONE_TRACK");
		menu(R.id.repeat_mode_all);
		assertMode("REPEAT_MODE", "ALL_TRACKS");
		menu(R.id.repeat_mode_off);
		assertMode("REPEAT_MODE", "OFF");
		// The indicators toggle shuffle and cycle repeat from OFF to ONE_TRACK to ALL_TRACKS and
		// back to OFF, with a toast for each.
		click(R.id.indicator_shuffle);
		assertMode("PLAYLIST_MODE", "SHUFFLE");
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertMode("REPEAT_MODE", "ONE_TRACK");
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertMode("PLAYLIST_MODE", "SEQUENTIAL");
		click(R.id.indicator_repeat);
		assertMode("REPEAT_MODE", "ALL_TRACKS");
		click(R.id.indicator_repeat);
		assertMode("REPEAT_MODE", "OFF");
	}

	@Test
	public void refreshReexpandsWithTheSpinner() throws Exception {
		MenuItem refresh = menuItem(R.id.refresh);
		// A player whose playlist is not expandable has no refresh item at all.
		if (!expandable()) {
			assertNull(refresh);
			return;
		}
		activity.onOptionsItemSelected(refresh);
		// The action view is the spinner shown while expansion runs; it is set before Host runs
		// the EXPAND service and cleared afterwards.
		assertNotNull(refresh.getActionView());
		Intent expand = shadowOf(activity.getApplication()).peekNextStartedService();
		// peek leaves the EXPAND intent queued for host.run to handle.
		assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
		host.run();
		assertNull(refresh.getActionView());
		assertEquals(Arrays.asList(array("_track_titles")[0], "Remote tone", "Live"), rows());
	}
}
