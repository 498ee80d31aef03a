/*
 * Holds layout ids for the browser's activities, dialogs, toolbars, menu pages and list items,
 * each set from R.layout when the class is first initialised. The fields are plain mutable statics
 * with mixed naming styles. Callers such as MenuPage read a field each time they create a
 * fragment, so they get its value at that moment.
 */
package app.res;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	/**
	 * The script list screen and its row.
	 */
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
	public static int activityAppDetail = R.layout.activity_app_detail;
	public static int activity_setting_clean = R.layout.activity_setting_clean;
	public static int bookmarkFolder = R.layout.activity_bookmark_folder;
	public static int bookmarkItem = R.layout.item_bookmark;
	public static int dialogBrowserMenu = R.layout.dialog_browser_menu;
	public static int dialogOpenApp = R.layout.dialog_open_app;
	public static int dialogTabMenu = R.layout.dialog_tab_menu;
	public static int dialogTextScale = R.layout.dialog_text_scale;
	/**
	 * MenuPage.createFragment maps pager positions 0, 1 and 2 to these three, in order.
	 */
	public static int menuPage1 = R.layout.menu_page1;
	public static int menuPage2 = R.layout.menu_page2;
	public static int menuPage3 = R.layout.menu_page3;
	public static int tab_toolbar_bottom = R.layout.tab_toolbar_bottom;
	public static int tab_toolbar_top = R.layout.tab_toolbar_top;
	public static int activityCreateApp = R.layout.activity_create_app;
	/**
	 * The media list screen, then its fragment and per-type rows for audio, image, video and
	 * labels.
	 */
	public static int LAYOUT_ACTIVITY_MEDIA_LIST = R.layout.activity_media_list;
	/**
	 * Holds the fragment_media_list layout rather than a row layout.
	 */
	public static int LAYOUT_ACTIVITY_MEDIA_LIST_ITEM = R.layout.fragment_media_list;
	public static int LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_AUDIO = R.layout.item_media_audio;
	public static int LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_IMAGE = R.layout.item_media_image;
	public static int LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_VIDEO = R.layout.item_media_video;
	public static int LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_VIDEO_LABEL = R.layout.item_media_label;
	/**
	 * The request list screen with its fragment, row and dialog.
	 */
	public static int activity_request_list = R.layout.activity_request_list;
	public static int item_request = R.layout.item_request;
	public static int fragment_request_list = R.layout.fragment_request_list;
	public static int dialog_request = R.layout.dialog_request;
}
