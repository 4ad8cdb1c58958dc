// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat
// (fields under their shrunk names), over the framework android.app.Fragment: creates the
// PreferenceManager, has the subclass build its screen in onCreate, and shows the screen's
// preferences as title and summary rows.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager; a_4.b is the screen shown. */
    protected PreferenceManager a_4;
    /** The context preferences are inflated with. */
    protected Context d_3;
    /** Whether a screen has been set. */
    protected boolean b;
    /** Whether the view exists, so a new screen must be bound at once (message 1 on e). */
    protected boolean c_3;
    /** Handles message 1: bind the screen to the view. */
    protected final Handler e = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            bindPreferences();
            return true;
        }
    });

    private LinearLayout list;

    /** Builds the screen: inflate a preference XML into a_4.b. */
    public abstract void onCreatePreferences();

    /** The preference with the key on the screen, or null. */
    public Preference findPreference(CharSequence key) {
        return a_4 == null || a_4.b == null ? null : a_4.b.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(d_3);
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        c_3 = true;
        if (b) {
            bindPreferences();
        }
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        c_3 = false;
        list = null;
    }

    private void bindPreferences() {
        if (list == null || a_4.b == null) {
            return;
        }
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(list.getContext());
        for (Preference preference : a_4.b.preferences) {
            list.addView(preference.createView(inflater, list));
        }
    }
}
