package app.res;

/**
 * Non-final copies of R.layout values.
 */
public final class AppLayoutIds {
	public static int appListItem = R.layout.item_app_list;
	public static int first = R.layout.activity_app_list;
	public static int third = R.layout.activity_color_picker;
	public static int fourth = R.layout.activity_open_app;
}
