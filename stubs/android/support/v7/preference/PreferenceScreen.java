// Stand-in for the support library's android.support.v7.preference.PreferenceScreen: the
// preferences inflated from a preference XML, in order.
package android.support.v7.preference;

import java.util.ArrayList;

public class PreferenceScreen {

    final ArrayList<Preference> preferences = new ArrayList<Preference>();

    /** Finds the preference with the key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen from its rows when it is replaced. */
    public void l() {
        for (Preference preference : preferences) {
            preference.summaryView = null;
        }
    }
}
