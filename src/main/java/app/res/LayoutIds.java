package app.res;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	public static int LAYOUT_ACTIVITY_SCRIPT_LIST = R.layout.activity_script_list;
	public static int LAYOUT_ACTIVITY_SCRIPT_LIST_ITEM = R.layout.item_script_list;
	public static int activity_bookmark_edit = R.layout.activity_bookmark_edit;
	public static int activity_default_browser = R.layout.activity_default_browser;
	public static int activity_offline_pages = R.layout.activity_offline_pages;
	public static int activity_send_content = R.layout.activity_send_content;
	public static int item_bookmark_folder = R.layout.item_bookmark_folder;
	public static int item_offline_page = R.layout.item_offline_page;
	public static int readLater = R.layout.activity_read_later;
	public static int readLaterItem = R.layout.item_read_later;
	public static int siteSetting = R.layout.activity_site_setting;
}
