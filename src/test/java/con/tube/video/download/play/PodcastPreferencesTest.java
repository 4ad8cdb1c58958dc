/*
 * Checks the preferences activity: the play mode starts as STREAM, the action bar shows the title
 * with home as Up, and the first row shows its label and summary. Picking the second choice in the
 * row's dialog stores "DOWNLOAD" under DEFAULT_PLAY_MODE in the default shared preferences. The
 * summary and PodcastPreferences.getPlayMode then follow that choice, and pressing home finishes
 * the activity.
 */
package con.tube.video.download.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void choosingThePlayModeSavesItAndTheSummaryAndPlayersFollow() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// With nothing stored yet, the play mode defaults to STREAM.
		assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayMode(app));

		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class,
				new Intent(app, PodcastPreferences.class)).setup().get();
		// Runs work posted on the main looper so the rows exist before the views are read.
		ShadowLooper.idleMainLooper();
		ActionBar bar = prefs.getActionBar();
		assertEquals(prefs.getString(R.string.options_menu_preferences), bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// The row is the first child of the first child of the content view, so reordering that
		// layout breaks this lookup.
		View row = ((ViewGroup) ((ViewGroup) prefs.findViewById(R.id.podcast_pref_content)).getChildAt(0)).getChildAt(0);
		TextView summary = row.findViewById(android.R.id.text2);
		assertEquals("Default play mode", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Stream", summary.getText().toString());

		row.performClick();
		ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		// Choice index 1 is Download; the label shown in the summary becomes "Download" once the
		// looper has idled.
		shadowOf(choices).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertEquals("DOWNLOAD", android.preference.PreferenceManager.getDefaultSharedPreferences(app)
				.getString("DEFAULT_PLAY_MODE", null));
		assertEquals("Download", summary.getText().toString());
		assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

		// The home menu item finishes the activity.
		shadowOf(prefs).clickMenuItem(android.R.id.home);
		assertTrue(prefs.isFinishing());
	}
}
