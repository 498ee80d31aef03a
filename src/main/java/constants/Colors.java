package constants;

import app.R;

/**
 * Non-final copies of R.color values.
 */
public final class Colors {
	public static int statusBar = R.color.status_bar;
}
