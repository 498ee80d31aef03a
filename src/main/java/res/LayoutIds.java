package res;

import app.R;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	public static int deviceListItem = R.layout.item_device;
	public static int deviceListView = R.layout.view_device_list;
}
