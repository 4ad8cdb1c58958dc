// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat, over
// the framework android.app.Fragment: creates the PreferenceManager, has the subclass build its
// screen in onCreate, and shows the screen's preferences as title and summary rows.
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

    /** The preference manager; preferenceManager.preferenceScreen is the screen shown. */
    protected PreferenceManager preferenceManager;
    /** The context preferences are inflated with. */
    protected Context styledContext;
    /** Whether a screen has been set. */
    protected boolean havePrefs;
    /** Whether the view exists, so a new screen must be bound at once (message 1 on handler). */
    protected boolean initDone;
    /** Handles message 1: bind the screen to the view. */
    protected final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            bindPreferences();
            return true;
        }
    });

    private LinearLayout list;

    /** Builds the screen: inflate a preference XML into preferenceManager.preferenceScreen. */
    public abstract void onCreatePreferences();

    /** The preference with the key on the screen, or null. */
    public Preference findPreference(CharSequence key) {
        return preferenceManager == null || preferenceManager.preferenceScreen == null ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(styledContext);
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        initDone = true;
        if (havePrefs) {
            bindPreferences();
        }
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        initDone = false;
        list = null;
    }

    private void bindPreferences() {
        if (list == null || preferenceManager.preferenceScreen == null) {
            return;
        }
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(list.getContext());
        for (Preference preference : preferenceManager.preferenceScreen.preferences) {
            list.addView(preference.createView(inflater, list));
        }
    }
}
