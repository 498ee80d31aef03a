package app.res;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	public static int VIEW_MEDIA_LIST_EMPTY = R.id.media_list_empty;
	public static int VIEW_MEDIA_LIST_LIST_VIEW = R.id.media_list_list_view;
	public static int blockOpenAppSwitch = R.id.blockOpenAppSwitch;
	public static int blockOpenTabSwitch = R.id.blockOpenTabSwitch;
	public static int clear_default_layout = R.id.clear_default_layout;
	public static int content = R.id.content;
	public static int device_list = R.id.device_list;
	public static int emptyView = R.id.emptyView;
	public static int empty_view = R.id.empty_view;
	public static int list = R.id.list;
	public static int list_view = R.id.list_view;
	public static int set_default_layout = R.id.set_default_layout;
	public static int siteText = R.id.siteText;
	public static int title = R.id.title;
	public static int url = R.id.url;
}
