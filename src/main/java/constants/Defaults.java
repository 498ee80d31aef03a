package constants;

import app.R;

/**
 * Non-final copies of R.drawable values.
 */
public final class Defaults {
	public static int avatar = R.drawable.default_avatar;
}
