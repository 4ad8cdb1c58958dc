/*
 * Drives each of the ten player activities in its own parameterized run. TestServer serves the
 * remote tracks, and Host stands in for the system services. The helpers act as a user would:
 * choose long-presses a row and picks a context entry, info waits for the track info dialog to
 * replace its spinner, and close dismisses that dialog and drops it from the activity. The tests
 * check the share intent, the info dialog text, that a stats page without stats is fetched only
 * once, the go-to-current toast, the dialog after recreation, and setting sounds through
 * permissions and SetRingtoneService.
 */
package con.tube.video.download.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 8–12 on each player, through its track context menu (rows: 0 the asset tone, 1 the remote
 * tone, 2 the live stream), its options menu, its dialogs and the services Host runs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerMenuTest {
	/**
	 * The {0} name labels each run with its player class, so a failure shows which player it came
	 * from.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> players() {
		return Arrays.asList(new Object[][] {{Radio63378.class}, {Radio63379.class}, {Radio63380.class},
				{Radio63381.class}, {Radio63382.class}, {Radio68226.class}, {Radio68227.class}, {Radio68592.class},
				{Radio183797.class}, {Radio183798.class}});
	}

	/**
	 * Prefix of SetRingtoneService's extra and action names; assertSet appends RINGTONE_TYPE and
	 * RINGTONE_SET to it.
	 */
	static final String RINGTONE = "con.tube.video.download.play.SetRingtoneService.";
	final Class<? extends Activity> type;
	Host host;
	ActivityController<? extends Activity> controller;
	Activity player;

	public PlayerMenuTest(Class<? extends Activity> type) {
		this.type = type;
	}

	/**
	 * Order matters. Host must exist before setup so that bindService gets AudioService's binder,
	 * and host.run after setup runs the services the player started while it was created.
	 */
	@Before
	public void open() throws Exception {
		TestServer.start();
		host = new Host();
		controller = Robolectric.buildActivity(type).setup();
		host.run();
		player = controller.get();
	}

	/** Long-presses a row: builds its context menu and chooses the entry with that title. */
	private void choose(int row, int title) {
		// A fresh builder on each call keeps entries from an earlier long-press out of this menu.
		ContextMenuBuilder menu = new ContextMenuBuilder(player);
		((RecyclerView) player.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals is used because getTitle returns a CharSequence, not necessarily a
			// String.
			if (player.getString(title).contentEquals(item.getTitle())) {
				player.onContextItemSelected(item);
				// Idling runs the work the selection posted to the main looper before the caller
				// checks its effects.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no context menu entry " + player.getString(title));
	}

	/**
	 * Polls up to 750 times at 20 ms intervals, about 15 seconds in all. It idles the main looper
	 * between sleeps so results posted from background threads get delivered. On time-out it
	 * returns quietly and leaves the caller's assertions to fail.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Asks for row's track info and returns the dialog that shows it (a spinner if none came). */
	private Dialog info(int row) throws InterruptedException {
		choose(row, R.string.audio_context_menu_track_info);
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Closes the info dialog as the back key does. ShadowActivity.showDialog prepares a managed
	 *  dialog only when it creates it, so the dialog is removed to be prepared afresh next time. */
	private void close(Dialog dialog) {
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		player.removeDialog(shadowOf(player).getLastShownDialogId());
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A view that is not VISIBLE yields null, so a test can assert with assertNull that a
		// field is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private Bundle saved() {
		Bundle state = new Bundle();
		// Saving through the controller runs the activity's onSaveInstanceState, so tests can read
		// the values the player keeps across recreation.
		controller.saveInstanceState(state);
		return state;
	}

	private String title(int row) {
		// The title is read from the adapter's item, not from a row view.
		return ((PlaylistAdapter) ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter()).getItem(row).title;
	}

	@Test
	public void sharesATrackFromItsContextMenu() {
		// Row 1, the remote tone, shares its title followed by its URL; row 0, the asset tone,
		// shares its title alone.
		choose(1, R.string.audio_context_menu_share);
		Intent send = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Remote tone " + TestServer.URL + "/tone.wav", send.getStringExtra(Intent.EXTRA_TEXT));
		choose(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone", shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsStreamStatsOrTheTagsOfAFile() throws Exception {
		Dialog dialog = info(2);
		// The dialog joins its lines with the platform line separator, so the expected strings are
		// built with it.
		String nl = System.getProperty("line.separator");
		// For the stream, the row title and the current song from the stats are separated by one
		// blank line.
		assertEquals(title(2) + nl + nl + "Artist - Song, live", text(dialog, R.id.title_text));
		assertEquals(String.join(nl, "Stream online", "Listeners: 3 (5 unique)", "Peak listeners: 9",
				"Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
		assertNull(text(dialog, R.id.artist_text));
		close(dialog);
		dialog = info(0); // the shipped tone.wav has no tags: title and description only
		assertEquals("Tone", text(dialog, R.id.title_text));
		assertEquals("A short tone in the app", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		close(dialog);
		// The shadow returns these tags only for a data source equal to this one, built from the
		// same URI and an empty header map.
		DataSource remote = DataSource.toDataSource(TestServer.URL + "/tone.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Art");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Alb");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		dialog = info(1);
		assertEquals("Remote tone", text(dialog, R.id.title_text));
		assertEquals("Art", text(dialog, R.id.artist_text));
		assertEquals("Alb", text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));
	}

	@Test
	public void aStreamWithoutStatsOpensWithoutThemThenWithoutAFetch() throws Exception {
		// Counts requests to /7.html, so the test can show that the second info request does not
		// fetch the page again.
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>no stats</body></html>".getBytes();
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		server.start();
		try {
			// The live row's uri is then pointed at this server, whose stats page carries no
			// stats.
			String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			((PlaylistAdapter) ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri = live;
			for (int i = 0; i < 2; i++) {
				Dialog dialog = info(2);
				assertEquals(title(2), text(dialog, R.id.title_text));
				assertNull(text(dialog, R.id.shoutcast_text));
				close(dialog);
			}
			// The player keeps the URI whose stats page had no stats under LastBad7Html in its
			// saved state. The second pass opens the dialog without a fetch, which is why asked
			// stays at 1.
			assertEquals(live, saved().getString("LastBad7Html"));
			assertEquals(1, asked.get());
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		// The item must be reported as handled, and with the state left by open the toast must say
		// there is no current track.
		assertTrue(player.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheListAndTheOpenInfoDialog() throws Exception {
		// Leaves the stream's info dialog open so the recreated activity has a shown dialog to
		// restore.
		info(2);
		int shown = shadowOf(player).getLastShownDialogId();
		// recreate saves state, destroys the activity and builds a new one; host.run then handles
		// the services the new instance starts.
		controller.recreate();
		host.run();
		Activity rotated = controller.get();
		// Three rows survive: the asset tone, the remote tone and the live stream.
		assertEquals(3, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// The framework re-shows a managed dialog that was open; ShadowActivity keeps its dialogs
		// outside the Activity, so that is done here with the id that was showing.
		if (shadowOf(rotated).getDialogById(shown) == null) rotated.showDialog(shown);
		Dialog dialog = shadowOf(rotated).getDialogById(shown);
		assertTrue(dialog.isShowing());
		String nl = System.getProperty("line.separator");
		assertEquals(title(2) + nl + nl + "Artist - Song, live", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream online" + nl + "Listeners: 3 (5 unique)"));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughSetRingtoneService() throws Exception {
		// The first commit turns these menu entries off with flags; a build with them on is used here.
		for (Field flag : type.getDeclaredFields()) {
			// Every boolean field whose name starts with ringtone, notification or alarm is set to
			// true on this player instance.
			if (flag.getType() == boolean.class && flag.getName().matches("(ringtone|notification|alarm).*")) {
				flag.setAccessible(true);
				flag.setBoolean(player, true);
			}
		}
		// Mounted external storage and an errored WRITE_SETTINGS op make the ringtone entry start
		// with the permission dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = player.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), player.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(0, R.string.audio_context_menu_ringtone); // without WRITE_SETTINGS: the user is asked first
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(player.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
		// No service may start before the user answers the dialog.
		assertNull(shadowOf(player.getApplication()).peekNextStartedService());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the dialog must open the system write-settings screen for a result.
		Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result comes back, as if the user had granted it on that
		// screen; RESULT_OK then leads to the storage request.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), player.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null); // then storage is asked for
		ShadowActivity.PermissionsRequest request = shadowOf(player).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is granted both in the shadow application and through the callback, so the
		// pending ringtone entry goes on to start the service.
		player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertSet(RingtoneManager.TYPE_RINGTONE);
		// With both permissions held, the next entries go straight to SetRingtoneService.
		choose(1, R.string.audio_context_menu_notification_sound);
		assertSet(RingtoneManager.TYPE_NOTIFICATION);
		choose(2, R.string.audio_context_menu_alarm_sound);
		// The live stream is refused with a toast, so no service starts and no alarm sound is
		// stored.
		assertNull(shadowOf(player.getApplication()).peekNextStartedService());
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_ALARM));
	}

	/**
	 * peek leaves the intent queued so that host.run can run SetRingtoneService. Afterwards the
	 * last broadcast must be RINGTONE_SET and a default sound must exist for soundType.
	 */
	private void assertSet(int soundType) throws Exception {
		Intent started = shadowOf(player.getApplication()).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(soundType, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
		host.run();
		List<Intent> sent = shadowOf(player.getApplication()).getBroadcastIntents();
		assertEquals(RINGTONE + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(player, soundType));
	}
}
