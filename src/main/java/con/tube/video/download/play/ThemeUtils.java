package con.tube.video.download.play;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves a theme attribute to the theme it names, and that theme to its text colours.
 */
public class ThemeUtils {
	/**
	 * The resource the attribute holds in the context's theme, or 0 when it is unset.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour (black when it has none).
	 */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The colour at the alpha of the theme's secondary text colour; the colour itself when the
	 * theme has none.
	 */
	public static int getMutedTextColor(Context themed, int color) {
		int secondary = getColor(themed, android.R.attr.textColorSecondary, 0);
		if (secondary == 0) {
			return color;
		}
		return (secondary & 0xFF000000) | (color & 0x00FFFFFF);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
