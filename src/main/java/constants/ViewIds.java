/*
 * Copies R.id view ids into mutable statics, each field named exactly as its R.id entry;
 * res.ViewIds is a separate class with other ids, so the import decides which one is meant.
 */
package constants;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	/**
	 * These fields are not final, so they are not constant expressions: their values are read at
	 * run time and they cannot be case labels in a switch on a view id.
	 */
	public static int rule_remove = R.id.rule_remove;
	public static int rules_list = R.id.rules_list;
	public static int dht_switch = R.id.dht_switch;
	public static int download_thread = R.id.download_thread;
	/**
	 * imageView20, textView19 and textView20 keep the generic names of their R.id entries, so they
	 * can be found in layouts only under those names.
	 */
	public static int imageView20 = R.id.imageView20;
	/**
	 * The item_ fields are in alphabetical order, from item_app_lock to item_user_agent, so a new
	 * item id goes in by name.
	 */
	public static int item_app_lock = R.id.item_app_lock;
	public static int item_auto_detect = R.id.item_auto_detect;
	public static int item_auto_zoom = R.id.item_auto_zoom;
	public static int item_background_play = R.id.item_background_play;
	public static int item_block_third_party_cookie = R.id.item_block_third_party_cookie;
	public static int item_default = R.id.item_default;
	public static int item_desktop_mode = R.id.item_desktop_mode;
	public static int item_download_location = R.id.item_download_location;
	public static int item_google_ad_block = R.id.item_google_ad_block;
	public static int item_javascript = R.id.item_javascript;
	public static int item_keep_screen_on = R.id.item_keep_screen_on;
	public static int item_language = R.id.item_language;
	public static int item_layout_mode = R.id.item_layout_mode;
	public static int item_live_timeout = R.id.item_live_timeout;
	public static int item_load_image = R.id.item_load_image;
	public static int item_restart = R.id.item_restart;
	public static int item_safe_browsing = R.id.item_safe_browsing;
	public static int item_script = R.id.item_script;
	public static int item_search_engine = R.id.item_search_engine;
	public static int item_text_size = R.id.item_text_size;
	public static int item_toolbar_layout = R.id.item_toolbar_layout;
	public static int item_torrent_download = R.id.item_torrent_download;
	public static int item_torrent_upload = R.id.item_torrent_upload;
	public static int item_user_agent = R.id.item_user_agent;
	public static int textView19 = R.id.textView19;
	public static int textView20 = R.id.textView20;
}
