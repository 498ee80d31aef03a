/*
 * Holds nine string ids, mostly labels for item and bulk actions such as delete, edit, send, and
 * resume, pause or delete all. Each is set from R.string when the class is initialised.
 */
package app.ids;

import app.R;

/**
 * Non-final copies of R.string values.
 */
public final class StringIds {
	public static int delete = R.string.delete;
	public static int edit = R.string.edit;
	public static int sameHost = R.string.same_host;
	public static int send = R.string.send;
	public static int setCurrent = R.string.set_current;
	public static int resumeAll = R.string.resume_all;
	public static int pauseAll = R.string.pause_all;
	public static int deleteAll = R.string.delete_all;
	public static int deleteAllWithFiles = R.string.delete_all_with_files;
}
