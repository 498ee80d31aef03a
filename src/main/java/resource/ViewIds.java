package resource;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	public static int appIcon = R.id.appIcon;
	public static int appName = R.id.appName;
}
