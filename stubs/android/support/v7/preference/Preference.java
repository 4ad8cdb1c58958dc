// Stand-in for the support library's android.support.v7.preference.Preference: a title and
// summary row on the preference screen, keyed into the default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

    final PreferenceManager manager;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    TextView summaryView;

    Preference(PreferenceManager manager, TypedArray attributes) {
        this.manager = manager;
        this.title = attributes.getText(PreferenceManager.TITLE);
        this.key = attributes.getString(PreferenceManager.KEY);
    }

    /** Sets the summary shown under the title. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /** The row of this preference: title and summary; a tap calls onClick. */
    View createView(LayoutInflater inflater, ViewGroup parent) {
        View row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        summaryView = (TextView) row.findViewById(android.R.id.text2);
        summaryView.setText(summary);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preference.this.onClick(view.getContext());
            }
        });
        return row;
    }

    void onClick(Context context) {
    }
}
