/*
 * Hosts the podcast preference fragment in an activity whose toolbar serves as the action bar,
 * with a home button that closes it, and gives the rest of the app the stored default play mode.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  /**
   * Reads DEFAULT_PLAY_MODE from the default shared preferences, falling back to STREAM when the
   * key is absent. A stored string that is not a PlayerMode constant name makes valueOf throw.
   */
  public static PlayerMode getPlayMode(Context context) {
    PlayerMode playMode = PlayerMode.STREAM;
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (sharedPrefs != null) {
      playMode = PlayerMode.valueOf(
                   sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
    }
    return playMode;
  }

  protected Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must contain podcast_pref_content, because the fragment transaction below targets
    // it.
    setContentView(R.layout.podcast_preferences_layout);

    // Display the fragment as the main content
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
        new PodcastPreferencesFragment()).commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if(toolbar != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      actionBar.a();
      actionBar.c(false);
      actionBar.b();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.b(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Home finishes the activity, and the item is still passed on to the superclass handler.
        finish();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Runs on every stop, after the superclass has stopped.
    AdManager.onStop(this);
  }

}
