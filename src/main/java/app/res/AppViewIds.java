/*
 * Holds five view ids as static ints, each set from R.id when the class loads.
 */
package app.res;

/**
 * Non-final copies of R.id values.
 */
public final class AppViewIds {
	public static int list = R.id.list;
	public static int icon = R.id.icon;
	public static int input = R.id.input;
	public static int colors = R.id.colors;
	public static int name = R.id.name;
}
