package con.tube.video.download.play;

import android.content.Context;

/**
 * The app label that fills the share text when there is no track to name.
 */
public class PlayerLabels {
	/**
	 * The string resource of the application's label, or 0 when the manifest gives plain text.
	 */
	public static int getLabelIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int index) {
		if (index != 0) {
			return context.getString(index);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
