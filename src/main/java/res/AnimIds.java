/*
 * Copies R.anim ids into mutable statics, so callers read them at run time instead of having them
 * compiled in as constants.
 */
package res;

import app.R;

/**
 * Non-final copies of R.anim values.
 */
public final class AnimIds {
	public static int behind_pop_out_alpha = R.anim.behind_pop_out_alpha;
	public static int page_close_enter = R.anim.page_close_enter;
	public static int page_close_exit = R.anim.page_close_exit;
	public static int page_open_enter = R.anim.page_open_enter;
	public static int page_open_exit = R.anim.page_open_exit;
	public static int page_push_in = R.anim.page_push_in;
	public static int page_push_out = R.anim.page_push_out;
}
