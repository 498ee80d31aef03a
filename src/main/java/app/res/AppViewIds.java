package app.res;

/**
 * Non-final copies of R.id values.
 */
public final class AppViewIds {
	public static int first = R.id.list;
}
