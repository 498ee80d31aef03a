package app.res;

/**
 * Non-final copies of R.drawable values.
 */
public final class DrawableIds {
	public static int incognito = R.drawable.ic_incognito;
}
