package con.tube.video.download.play;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service. It shows no ad: the calls the screens make run and leave the ad
 * layout empty.
 */
public class AdManager {
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}

	public static void onStop(Activity activity) {
	}

	public static void interstitialFinished() {
	}
}
