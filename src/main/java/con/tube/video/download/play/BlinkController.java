/*
 * Each tick runs the action and then posts itself again INTERVAL ms later. start() first removes
 * any pending tick, so calling it twice never doubles the rate, and stop() removes the pending
 * tick.
 */
package con.tube.video.download.play;

import android.os.Handler;

/**
 * Runs its Runnable on a steady beat between start() and stop().
 */
public class BlinkController {
	private static final long INTERVAL = 500;
	private final Handler handler = new Handler();
	private final Runnable action;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkController(Runnable action) {
		this.action = action;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
