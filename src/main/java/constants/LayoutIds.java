/*
 * Copies three R.layout ids into mutable statics; res.LayoutIds is a separate class with the same
 * name.
 */
package constants;

import app.R;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	public static int activity_adblock_rules = R.layout.activity_adblock_rules;
	public static int item_adblock_rule = R.layout.item_adblock_rule;
	public static int activity_settings = R.layout.activity_settings;
}
