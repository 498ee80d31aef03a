/*
 * Holds four drawable ids, three "On" state icons and the bookmark icon, each set from R.drawable
 * when the class loads.
 */
package app.res;

/**
 * Non-final copies of R.drawable values.
 */
public final class Defaults {
	public static int adBlockOn = R.drawable.ic_adblock_on;
	public static int blockImageOn = R.drawable.ic_block_image_on;
	public static int bookmarkIcon = R.drawable.ic_bookmark;
	public static int desktopModeOn = R.drawable.ic_desktop_mode_on;
}
