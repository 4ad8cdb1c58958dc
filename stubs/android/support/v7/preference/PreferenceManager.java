// Stand-in for the support library's android.support.v7.preference.PreferenceManager: the default
// shared preferences (the same file as android.preference.PreferenceManager's) and the inflation of
// a preference XML (PreferenceScreen holding ListPreference elements) into a PreferenceScreen.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceManager {

    /** The attributes read from each element, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] ATTRIBUTES = {android.R.attr.entries, android.R.attr.title, android.R.attr.key,
            android.R.attr.defaultValue, android.R.attr.entryValues};
    static final int ENTRIES = 0;
    static final int TITLE = 1;
    static final int KEY = 2;
    static final int DEFAULT_VALUE = 3;
    static final int ENTRY_VALUES = 4;

    private final Context context;

    /** The screen shown by the fragment. */
    public PreferenceScreen preferenceScreen;

    public PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    SharedPreferences getSharedPreferences() {
        return getDefaultSharedPreferences(context);
    }

    /** Inflates the preference XML into root, or into a new screen when root is null. */
    public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && parser.getName().equals("ListPreference")) {
                    TypedArray attributes = context.obtainStyledAttributes(attrs, ATTRIBUTES);
                    screen.preferences.add(new ListPreference(this, attributes));
                    attributes.recycle();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
