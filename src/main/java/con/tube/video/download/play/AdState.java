package con.tube.video.download.play;

/**
 * When an interstitial runs the caller's pending action, as InterstitialHelperBase.getState()
 * reports it.
 */
public class AdState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_STOP = 2;
	public static final int ON_DISMISS = 3;
}
