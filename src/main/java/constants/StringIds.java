/*
 * Copies five R.string ids into mutable statics that are read at run time; res.StringIds is a
 * different class with other ids.
 */
package constants;

import app.R;

/**
 * Non-final copies of R.string values.
 */
public final class StringIds {
	public static int export_bookmarks = R.string.export_bookmarks;
	public static int import_bookmarks = R.string.import_bookmarks;
	public static int tip_app_lock = R.string.tip_app_lock;
	public static int tip_download_thread = R.string.tip_download_thread;
	public static int tip_live_timeout = R.string.tip_live_timeout;
}
