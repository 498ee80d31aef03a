/*
 * Holds nineteen string ids, mainly labels for bookmark, quick access and link actions such as
 * open, copy, share, move and edit. Each is set from R.string when the class is initialised.
 */
package app.res;

/**
 * Non-final copies of R.string values.
 */
public final class StringIds {
	public static int addShortcut = R.string.add_shortcut;
	public static int addToQuickAccess = R.string.add_to_quick_access;
	public static int add_to = R.string.add_to;
	public static int bookmark = R.string.bookmark;
	public static int delete = R.string.delete;
	public static int editTitle = R.string.edit_title;
	public static int editUrl = R.string.edit_url;
	public static int moveToFolder = R.string.move_to_folder;
	public static int moveToRoot = R.string.move_to_root;
	public static int openInBackground = R.string.open_in_background;
	public static int openInNewTab = R.string.open_in_new_tab;
	public static int quick_access = R.string.quick_access;
	public static int read_later = R.string.read_later;
	public static int rootFolder = R.string.root_folder;
	/**
	 * The upper-case fields hold the link action labels: copy, link source, open page, open with
	 * and share.
	 */
	public static int STRING_COPY = R.string.copy;
	public static int STRING_LINK_FROM = R.string.link_from;
	public static int STRING_OPEN_WEB_PAGE = R.string.open_web_page;
	/**
	 * Holds the open_with string.
	 */
	public static int STRING_PLAY_OUT = R.string.open_with;
	public static int STRING_SHARE = R.string.share;
}
