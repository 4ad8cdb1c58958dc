/*
 * Shows the podcast preferences from an XML resource and keeps each list preference's summary
 * equal to its chosen entry. onCreatePreferences inflates the hierarchy and must run after the
 * base class has created its preference manager. onResume then sets the play-mode summary and
 * starts listening for shared-preference changes, and onPause stops listening.
 */
package con.tube.video.download.play;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void onCreatePreferences() {
    // Throws while preferenceManager is still null.
    if (this.preferenceManager == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      // Inflation builds on the existing screen, if any, and the result replaces it only when it
      // is a different object.
      PreferenceScreen screen = preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, preferenceManager.preferenceScreen);
      // Replace the current preference screen with the inflated one
      boolean result;
      if (screen != preferenceManager.preferenceScreen) {
        if (preferenceManager.preferenceScreen != null) {
          preferenceManager.preferenceScreen.l();
        }
        preferenceManager.preferenceScreen = screen;
        result = true;
      } else {
        result = false;
      }
      if (result && screen != null) {
        havePrefs = true;
        // Message 1 is posted only once setup has finished and none is already queued, so repeated
        // calls do not stack duplicates.
        if (initDone && !handler.hasMessages(1)) {
          handler.obtainMessage(1).sendToTarget();
        }
      }
      // onResume dereferences this field, so the XML must define a ListPreference with key
      // DEFAULT_PLAY_MODE.
      playModePreference = (ListPreference) preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences sharedPrefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPrefs != null) {
      sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // getEntry() is dereferenced, so the stored value must match one of the list's entry values.
    playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());
    SharedPreferences sharedPrefs =
      PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPrefs != null) {
      sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    // Only list preferences get a summary update. Other keys, and keys with no preference on this
    // screen, are ignored.
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }

}
