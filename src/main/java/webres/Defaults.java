package webres;

import app.R;

/**
 * Non-final copies of R.drawable values.
 */
public final class Defaults {
	public static int panelBackground = R.drawable.panel_background;
}
