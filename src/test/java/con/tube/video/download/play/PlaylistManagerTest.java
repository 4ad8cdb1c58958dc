/*
 * Tests the playlist managers, the playlists they hold and the file store behind them, all in
 * Robolectric. flow() puts each manager IntentService through the same run: load a missing file,
 * expand the resource arrays and save, reload, load it as stale, save, hit errors, cancel queued
 * work and load a corrupt file. Each step checks the suffix and STATUS of the last broadcast, then
 * the manager's static status. flow() must set cls, tag and file before calling handle() or
 * load(), because both read them.
 */
package con.tube.video.download.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share this fixed prefix with no tag in it, while action names carry the tag.
	 */
	static final String X = "con.tube.video.download.play.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by flow() for the manager under test; handle() needs cls and tag, and load() needs file.
	 */
	Class<? extends IntentService> cls;
	String tag;
	String file;

	/** Starts the manager with one intent as the system does for the player; returns the last broadcast. */
	Intent handle(IntentService s, String action, Intent extras) throws Exception {
		// For tag "Radio63378" and action "LOAD" this gives
		// "con.tube.video.download.play.Radio63378.PlaylistManager.action.LOAD".
		Intent i = new Intent("con.tube.video.download.play." + tag + ".PlaylistManager.action." + action, null, app, cls);
		if (extras != null) i.putExtras(extras);
		// A null s gives a fresh service for each call; passing one in reuses its state, such as
		// an earlier CANCEL.
		if (s == null) s = Robolectric.buildService(cls, i).create().get();
		Host.handle(s, i);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// If nothing has been broadcast yet, get(-1) throws IndexOutOfBoundsException.
		Intent last = sent.get(sent.size() - 1);
		assertTrue(last.getAction(), last.getAction().startsWith("con.tube.video.download.play." + tag + ".PlaylistManager.broadcast."));
		return last;
	}

	/**
	 * Keeps the action's last dotted part and appends ":" and STATUS when that extra is present,
	 * so "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
	 * "PLAYLIST_NOT_LOADED:NOT_FOUND".
	 */
	String event(Intent broadcast) {
		String a = broadcast.getAction();
		String st = broadcast.getStringExtra(X + "STATUS");
		return a.substring(a.lastIndexOf('.') + 1) + (st != null ? ":" + st : "");
	}

	Intent load(long maxAge) {
		// maxAge is in milliseconds; callers pass 86400000 (one day) for a fresh load and 10 to
		// force staleness.
		return new Intent().putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * arrays holds, in order, the files, titles, descriptions and track types resource ids; the
	 * three functions adapt each manager's differently named static status and playlist accessors.
	 */
	void flow(Class<? extends IntentService> cls, String tag, int[] arrays, Supplier<PlaylistStatus> status,
			Consumer<Playlist> set, Supplier<Playlist> get) throws Exception {
		TestServer.start();
		this.cls = cls;
		this.tag = tag;
		file = tag + "_playlist.json";
		// Nothing has been saved under this tag's file yet, so the first LOAD reports NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", event(handle(null, "LOAD", load(86400000L))));
		assertEquals(PlaylistStatus.NOT_FOUND, status.get());
		// An empty playlist named and titled by the tag becomes the loaded one before EXPAND runs.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
		e.name = tag;
		e.title = tag;
		set.accept(e.build());
		Intent expand = new Intent().putExtra(X + "FILES_RES_ID", arrays[0]).putExtra(X + "TITLES_RES_ID", arrays[1])
				.putExtra(X + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(X + "TRACK_TYPES_RES_ID", arrays[3])
				.putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
		assertEquals("PLAYLIST_SAVED", event(handle(null, "EXPAND", expand)));
		assertEquals(PlaylistStatus.SAVED, status.get());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// EXPAND broadcasts at least twice: the broadcast just before PLAYLIST_SAVED carries the
		// playlist id, which equals the tag.
		assertEquals(tag, sent.get(sent.size() - 2).getStringExtra(X + "PLAYLIST_ID"));
		Playlist p = get.get();
		// The three tracks come out as a bundled asset, a remote file on the test server with its
		// title, and a live stream.
		assertEquals(3, p.size());
		assertEquals(AudioItem.Type.ASSET, p.getItem(0).type);
		assertEquals(TestServer.URL + "/tone.wav", p.getUri(1));
		assertEquals("Remote tone", p.getItem(1).title);
		assertEquals(AudioItem.Type.REMOTE_FILE, p.getItem(1).type);
		assertEquals(AudioItem.Type.LIVE_STREAM, p.getItem(2).type);
		// Clearing the loaded playlist makes the next LOAD read it back from the saved file.
		set.accept(null);
		assertEquals("PLAYLIST_LOADED", event(handle(null, "LOAD", load(86400000L))));
		assertEquals(PlaylistStatus.FRESH, status.get());
		assertEquals(TestServer.URL + "/stream", get.get().getUri(2));
		assertEquals(AudioItem.Type.LIVE_STREAM, get.get().getItem(2).type);
		// After sleeping 20 ms, a max age of 10 ms makes the saved file too old, so LOAD reports
		// STALE.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED:STALE", event(handle(null, "LOAD", load(10))));
		assertEquals("PLAYLIST_SAVED", event(handle(null, "SAVE", new Intent().putExtra(X + "FILENAME", file))));
		// A SAVE with no FILENAME extra fails with ERROR and status ERROR_SAVING.
		assertEquals("ERROR:ERROR_SAVING", event(handle(null, "SAVE", null)));
		// a CANCEL that reaches the service before a queued LOAD runs
		Intent cancel = new Intent("con.tube.video.download.play." + tag + ".PlaylistManager.action.CANCEL", null, app, cls);
		IntentService s = Robolectric.buildService(cls, cancel).create().get();
		// The CANCEL is delivered straight to onStartCommand on the same instance that then
		// handles the LOAD.
		s.onStartCommand(cancel, 0, 1);
		assertEquals("ERROR:CANCELLED_LOADING", event(handle(s, "LOAD", load(86400000L))));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status.get());
		// and before a queued EXPAND: reported once, as cancelled
		int before = shadowOf(app).getBroadcastIntents().size();
		assertEquals("ERROR:CANCELLED_EXPANDING", event(handle(s, "EXPAND", expand)));
		// Exactly one more broadcast is sent, so the cancelled EXPAND reports only its error.
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.get());
		// Overwrites the saved file with truncated JSON so that the next LOAD fails with
		// ERROR_LOADING.
		try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write("{\"timestamp\":".getBytes());
		}
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", event(handle(null, "LOAD", load(86400000L))));
	}

	@Test
	public void radio63378ManagerLoadsExpandsSavesCancels() throws Exception {
		flow(Radio63378_PlaylistManager.class, "Radio63378", new int[] {R.array.Radio63378_track_files,
				R.array.Radio63378_track_titles, R.array.Radio63378_track_descriptions, R.array.Radio63378_track_types},
				() -> Radio63378_PlaylistManager.readStatus(app), Radio63378_PlaylistManager::setLoadedPlaylist,
				Radio63378_PlaylistManager::getLoadedPlaylist);
	}

	/**
	 * Same flow as above; this manager exposes getStatus and set/getCurrentPlaylist instead.
	 */
	@Test
	public void radio183797ManagerLoadsExpandsSavesCancels() throws Exception {
		flow(Radio183797_PlaylistManager.class, "Radio183797", new int[] {R.array.Radio183797_track_files,
				R.array.Radio183797_track_titles, R.array.Radio183797_track_descriptions, R.array.Radio183797_track_types},
				() -> Radio183797_PlaylistManager.getStatus(app), Radio183797_PlaylistManager::setCurrentPlaylist,
				Radio183797_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void advanceAndPreviousFollowOrderAndRepeat() {
		// Three tracks from the Radio63380 arrays, as the three distinct indices seen under
		// shuffle confirm.
		Playlist p = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Radio63380_track_files,
				R.array.Radio63380_track_titles, R.array.Radio63380_track_descriptions, R.array.Radio63380_track_types).build();
		// A new playlist starts before index 0, so the first MANUAL advance lands on 0.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// previous() from index 0 wraps around to the last index, 2.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		// In the default repeat mode, COMPLETED on the last track returns false and the index
		// stays put, whereas MANUAL wraps to 0.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// ONE_TRACK repeats the same track on COMPLETED, but a MANUAL advance still moves on, here
		// from 0 to 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
		// ALL_TRACKS makes COMPLETED wrap from the last track, 2, back to 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		Set<Integer> seen = new HashSet<>();
		// Across 60 manual shuffle steps, the index never stays the same and reaches all three
		// tracks.
		for (int k = 0; k < 60; k++) {
			int before = p.getCurrentIndex();
			assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
			assertNotEquals(before, p.getCurrentIndex());
			seen.add(p.getCurrentIndex());
		}
		assertEquals(3, seen.size());
		// An empty playlist refuses both advance and previous and has no current item.
		Playlist empty = new Playlist.PlaylistExpander(app).build();
		assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
		assertFalse(empty.previous());
		assertNull(empty.getCurrentItem());
	}

	@Test
	public void storeAndExpanderErrors() throws Exception {
		try {
			new Playlist.PlaylistStore().load(app, "absent.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Two bad contents: text that is not JSON, and JSON holding only a timestamp.
		for (String bad : new String[] {"not json", "{\"timestamp\":1}"}) {
			try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
				out.write(bad.getBytes());
			}
			Playlist.PlaylistStore store = new Playlist.PlaylistStore();
			try {
				store.load(app, "bad.json");
				fail(bad);
			} catch (FileNotFoundException e) {
				fail(bad);
			} catch (IOException expected) {
				assertTrue(store.hasFailed());
			}
		}
		TestServer.start();
		String[] one = {"x"};
		// /missing.m3u is a 404 on the test server, so expanding it builds null.
		assertNull(new Playlist.PlaylistExpander("id", "n").expand(new String[] {TestServer.URL + "/missing.m3u"},
				one, one, new String[] {"PLAYLIST"}).build());
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "n");
		// cancel() called before expand() also builds null, even though /playlist.m3u exists.
		cancelled.cancel();
		assertNull(cancelled.expand(new String[] {TestServer.URL + "/playlist.m3u"}, one, one, new String[] {"PLAYLIST"}).build());
	}
}
