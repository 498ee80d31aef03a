/*
 * Holds four layout ids for the app list, colour picker and open-app screens, set from R.layout.
 */
package app.res;

/**
 * Non-final copies of R.layout values.
 */
public final class AppLayoutIds {
	public static int appListItem = R.layout.item_app_list;
	public static int appList = R.layout.activity_app_list;
	public static int colorPicker = R.layout.activity_color_picker;
	public static int openApp = R.layout.activity_open_app;
}
