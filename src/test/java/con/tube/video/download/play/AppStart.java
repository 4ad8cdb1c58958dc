/*
 * Starts the local test server before building any activity, then resolves the first LAUNCHER
 * activity of this package and builds it through setup(). When a screen name is given, the
 * matching list row is clicked and the activity that click started is built in its place.
 * host.run() comes next, and only after it is the decor view read for its texts and drawn to the
 * PNG.
 */
package con.tube.video.download.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app in Robolectric, its host here, with the tracks' server on this
 * machine. Launches the manifest's LAUNCHER activity, opens the screen whose title the system
 * property "screen" names (if given), prints the texts on screen and writes target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dscreen=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		TestServer.start();
		Host host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws when the manifest declares no launcher activity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name)
				.asSubclass(Activity.class), main).setup().get();
		String screen = System.getProperty("screen");
		if (screen != null && !screen.isEmpty()) {
			ListView list = activity.findViewById(android.R.id.list);
			// Every row whose item equals the name is clicked; items are compared with the String
			// through equals, so non-String items never match.
			for (int i = 0; i < list.getCount(); i++) {
				if (screen.equals(list.getItemAtPosition(i))) {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			// An explicit intent is built as the new activity; an implicit one is only printed,
			// and the launcher activity stays the one drawn.
			if (next != null && next.getComponent() != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			} else if (next != null) {
				System.out.println("Started: " + next);
			}
		}
		// Runs before the views are read, so its effects show in the printed texts and the image.
		host.run();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with its whole subtree, and empty
		// TextViews print nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
