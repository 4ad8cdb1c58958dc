/*
 * Checks the launcher's list against its private TITLES and SCREENS arrays, which are read by
 * reflection. Each row must show the string for the title id at the same index. Tapping a row must
 * start the screen class at that index, except the email row, which must start a mailto SENDTO
 * intent whose address, subject and text come from string resources.
 */
package con.tube.video.download.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@Test
	public void listsTheScreensAndOpensTheOneTapped() throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = launcher.getListView();
		int[] titles = (int[]) field("TITLES");
		// TITLES and SCREENS are parallel arrays, so index i of one pairs with index i of the
		// other; the lookups below rely on that.
		Class<?>[] screens = (Class<?>[]) field("SCREENS");
		assertEquals(titles.length, list.getCount());
		// Each stays -1 if its title id is absent, and the screens[...] lookups below then throw,
		// which fails the test.
		int preferences = -1, email = -1;
		for (int i = 0; i < titles.length; i++) {
			String title = (String) list.getItemAtPosition(i);
			assertEquals(launcher.getString(titles[i]), title);
			assertFalse(title.isEmpty());
			if (titles[i] == R.string.options_menu_preferences) preferences = i;
			if (titles[i] == R.string.Email23414_title) email = i;
		}
		assertEquals(PodcastPreferences.class, screens[preferences]);
		assertEquals(Email23414.class, screens[email]);

		for (int i = 0; i < titles.length; i++) {
			// getNextStartedActivity consumes the recorded intent, so each pass reads only the
			// intent its own click started.
			shadowOf(list).performItemClick(i);
			Intent started = shadowOf(launcher).getNextStartedActivity();
			if (i == email) {
				assertEquals(Intent.ACTION_SENDTO, started.getAction());
				assertEquals(Uri.fromParts("mailto", launcher.getString(R.string.Email23414_address), null), started.getData());
				assertEquals(launcher.getString(R.string.Email23414_subject), started.getStringExtra(Intent.EXTRA_SUBJECT));
				assertEquals(launcher.getString(R.string.Email23414_text), started.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				assertEquals(screens[i].getName(), started.getComponent().getClassName());
			}
		}
	}

	/**
	 * The null receiver works because only static fields are read; setAccessible opens private
	 * ones to the test.
	 */
	private static Object field(String name) throws Exception {
		Field f = LauncherActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
