package con.tube.video.download.play;

import java.util.Locale;

/**
 * Formats milliseconds as elapsed time: m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {
	public static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
