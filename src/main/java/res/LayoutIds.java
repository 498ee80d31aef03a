/*
 * Copies R.layout ids into mutable statics; a class with the same name in constants holds other
 * layouts, so the import decides which one is meant.
 */
package res;

import app.R;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	/**
	 * deviceListItem, deviceListView, adCustomView and webPage are renamed from item_device,
	 * view_device_list, view_ad_custom and web_page; the other fields keep their resource names.
	 */
	public static int deviceListItem = R.layout.item_device;
	public static int deviceListView = R.layout.view_device_list;
	public static int activity_browser_title_panel = R.layout.activity_browser_title_panel;
	public static int activity_main = R.layout.activity_main;
	public static int activity_main_locked = R.layout.activity_main_locked;
	public static int activity_main_tabs = R.layout.activity_main_tabs;
	public static int activity_tab_indicator = R.layout.activity_tab_indicator;
	public static int adCustomView = R.layout.view_ad_custom;
	public static int adapter_quickaccess = R.layout.adapter_quickaccess;
	public static int adapter_quickaccess_empty = R.layout.adapter_quickaccess_empty;
	public static int adapter_quickaccess_more = R.layout.adapter_quickaccess_more;
	public static int dialog_exit_clean = R.layout.dialog_exit_clean;
	public static int item_tab_indicator = R.layout.item_tab_indicator;
	public static int popup_home = R.layout.popup_home;
	public static int webPage = R.layout.web_page;
}
