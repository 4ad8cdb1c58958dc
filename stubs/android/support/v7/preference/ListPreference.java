// Stand-in for the support library's android.support.v7.preference.ListPreference: a choice of
// entries whose value is saved under the key in the default shared preferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(PreferenceManager manager, TypedArray attributes) {
        super(manager, attributes);
        entries = attributes.getTextArray(PreferenceManager.ENTRIES);
        entryValues = attributes.getTextArray(PreferenceManager.ENTRY_VALUES);
        defaultValue = attributes.getString(PreferenceManager.DEFAULT_VALUE);
    }

    private int valueIndex() {
        String value = manager.getSharedPreferences().getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the saved (or default) value; null when it is none of the values. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index < 0 ? null : entries[index];
    }

    /** Opens a single-choice dialog; the choice is saved and the dialog closes. */
    @Override
    void onClick(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manager.getSharedPreferences().edit().putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
