package res;

import app.R;

/**
 * Non-final copies of R.color values.
 */
public final class ColorIds {
	public static int status_bar = R.color.status_bar;
	public static int tab_divider = R.color.tab_divider;
}
