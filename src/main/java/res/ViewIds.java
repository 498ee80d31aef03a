package res;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	public static int deviceCard = R.id.deviceCard;
	public static int deviceList = R.id.deviceList;
	public static int helpButton = R.id.helpButton;
	public static int refreshButton = R.id.refreshButton;
}
