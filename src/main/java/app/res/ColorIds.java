package app.res;

/**
 * Non-final copies of R.color values.
 */
public final class ColorIds {
	public static int highlight = R.color.highlight;
	public static int statusBar = R.color.status_bar;
}
