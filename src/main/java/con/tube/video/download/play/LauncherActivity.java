/*
 * Shows a list of titles read from string resources and maps each tapped row to the screen class
 * at the same position, so SCREENS and TITLES must stay parallel arrays of equal length. onCreate
 * builds the list once, and onListItemClick uses the row position to pick a class from SCREENS and
 * start it.
 */
package con.tube.video.download.play;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its screens by their titles and opens the one tapped. The email entry
 * runs its mail action instead of opening a screen.
 */
public class LauncherActivity extends ListActivity {
	/**
	 * Indexed by list position, in the same order as the titles in TITLES.
	 */
	private static final Class<?>[] SCREENS = {
		Radio63378.class, Radio63379.class, Radio63380.class, Radio63381.class,
		Radio63382.class, Radio68226.class, Radio68227.class,
		Radio68592.class, Radio183797.class, Radio183798.class,
		PodcastPreferences.class, Email23414.class
	};
	private static final int[] TITLES = {
		R.string.Radio63378_activity_title, R.string.Radio63379_activity_title,
		R.string.Radio63380_activity_title, R.string.Radio63381_activity_title,
		R.string.Radio63382_activity_title, R.string.Radio68226_activity_title,
		R.string.Radio68227_activity_title, R.string.Radio68592_activity_title,
		R.string.Radio183797_activity_title, R.string.Radio183798_activity_title,
		R.string.options_menu_preferences, R.string.Email23414_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The email entry is not started as an activity: a new instance runs its intent with this
		// activity as the context.
		if (SCREENS[position] == Email23414.class) {
			new Email23414().runIntent(this);
		} else {
			startActivity(new Intent(this, SCREENS[position]));
		}
	}
}
