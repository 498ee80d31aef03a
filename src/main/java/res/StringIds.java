/*
 * Copies R.string ids into mutable statics that are read at run time; constants.StringIds is a
 * separate class with other strings.
 */
package res;

import app.R;

/**
 * Non-final copies of R.string values.
 */
public final class StringIds {
	public static int bookmarks = R.string.bookmarks;
	/**
	 * Camel-case fields drop the underscores of their resource, such as copyLink for copy_link and
	 * downloadImage for download_image, so search by the R name.
	 */
	public static int copyLink = R.string.copy_link;
	public static int delete_quick_access = R.string.delete_quick_access;
	public static int download = R.string.download;
	public static int downloadImage = R.string.download_image;
	public static int edit_title = R.string.edit_title;
	public static int edit_url = R.string.edit_url;
	public static int history = R.string.history;
	public static int manual = R.string.manual;
	public static int new_background_tab = R.string.new_background_tab;
	public static int new_tab = R.string.new_tab;
	public static int offline_pages = R.string.offline_pages;
	public static int openImage = R.string.open_image;
	/**
	 * openInBackground and open_in_background hold the same id, as do openInNewTab and
	 * open_in_new_tab; either name works, but because the fields are not final, assigning one
	 * leaves its twin unchanged.
	 */
	public static int openInBackground = R.string.open_in_background;
	public static int openInNewTab = R.string.open_in_new_tab;
	public static int open_in_background = R.string.open_in_background;
	public static int open_in_new_tab = R.string.open_in_new_tab;
	public static int quick_access = R.string.quick_access;
	public static int read_later = R.string.read_later;
	public static int searchImage = R.string.search_image;
	public static int selectElement = R.string.select_element;
	public static int select_search_engine = R.string.select_search_engine;
	public static int send_content = R.string.send_content;
	public static int settings = R.string.settings;
	public static int social = R.string.social;
}
