/*
 * Each field takes its R.layout value at class load; because none is final, callers read it at run
 * time instead of inlining it.
 */
package resource;

import app.R;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	public static int miniAppShortcutActivity = R.layout.activity_mini_app_shortcut;
	public static int floatButtonMoreDialog = R.layout.dialog_float_button_more;
	public static int miniAppActivity = R.layout.activity_mini_app;
}
