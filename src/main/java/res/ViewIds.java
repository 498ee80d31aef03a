/*
 * Copies R.id view ids into mutable statics, each field named exactly as its R.id entry;
 * constants.ViewIds is a separate class with other ids.
 */
package res;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	/**
	 * These fields are not final, so they are not constant expressions: they cannot be case labels
	 * in a switch on a view id, and callers must compare them with if/else instead.
	 */
	public static int deviceCard = R.id.deviceCard;
	public static int deviceList = R.id.deviceList;
	public static int helpButton = R.id.helpButton;
	public static int refreshButton = R.id.refreshButton;
	/**
	 * adItem and ad_view are two distinct R.id entries, not aliases; both naming styles occur
	 * because each field copies its resource name exactly.
	 */
	public static int adItem = R.id.adItem;
	public static int ad_view = R.id.ad_view;
	public static int add_quick_access = R.id.add_quick_access;
	public static int avatar = R.id.avatar;
	public static int bookmark_folders = R.id.bookmark_folders;
	public static int bookmarks_btn = R.id.bookmarks_btn;
	public static int browser = R.id.browser;
	public static int browser_container = R.id.browser_container;
	public static int btn_cancel = R.id.btn_cancel;
	public static int btn_home = R.id.btn_home;
	public static int btn_menu = R.id.btn_menu;
	public static int btn_new_background_tab = R.id.btn_new_background_tab;
	public static int btn_new_tab = R.id.btn_new_tab;
	public static int btn_ok = R.id.btn_ok;
	/**
	 * Nothing fills these fields automatically, so adding an id means adding both the entry in a
	 * layout and a field here.
	 */
	public static int cb_clean_cache = R.id.cb_clean_cache;
	public static int cb_clean_cookie = R.id.cb_clean_cookie;
	public static int cb_clean_formdata = R.id.cb_clean_formdata;
	public static int cb_clean_history = R.id.cb_clean_history;
	public static int cb_clean_localstorage = R.id.cb_clean_localstorage;
	public static int cb_clean_search = R.id.cb_clean_search;
	public static int clear_cache = R.id.clear_cache;
	public static int close = R.id.close;
	public static int close_tabs = R.id.close_tabs;
	public static int fav_folder_all = R.id.fav_folder_all;
	public static int feedback = R.id.feedback;
	public static int history_btn = R.id.history_btn;
	public static int icon = R.id.icon;
	public static int list_group = R.id.list_group;
	public static int list_item_close = R.id.list_item_close;
	public static int menu_btn = R.id.menu_btn;
	public static int mini_app = R.id.mini_app;
	public static int mode_icon = R.id.mode_icon;
	public static int progressBar = R.id.progressBar;
	public static int quick_access_grid = R.id.quick_access_grid;
	public static int recycler_view = R.id.recycler_view;
	public static int search_engine_icon = R.id.search_engine_icon;
	public static int settings_btn = R.id.settings_btn;
	public static int subtitle = R.id.subtitle;
	public static int tab_count = R.id.tab_count;
	public static int tab_layout = R.id.tab_layout;
	public static int tab_switcher = R.id.tab_switcher;
	public static int title = R.id.title;
	public static int webView = R.id.webView;
}
