/*
 * Holds eleven view ids as static ints set from R.id when the class is initialised. A reader gets
 * whatever value the field holds at that moment.
 */
package app.ids;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	public static int enable = R.id.enable;
	public static int keyword = R.id.keyword;
	public static int list = R.id.list;
	public static int more = R.id.more;
	public static int script = R.id.script;
	public static int site = R.id.site;
	public static int title = R.id.title;
	public static int url = R.id.url;
	public static int castButton = R.id.castButton;
	public static int searchInput = R.id.searchInput;
	public static int storage = R.id.storage;
}
