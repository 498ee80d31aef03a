package constants;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	public static int rule_remove = R.id.rule_remove;
	public static int rules_list = R.id.rules_list;
}
