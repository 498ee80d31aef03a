/*
 * Static aliases for string resource ids from R.
 */
package app.res;

public final class Strings {

	public static int askTheAI = R.string.askTheAI;
	public static int close = R.string.close;
	public static int edit = R.string.edit;
	public static int enter = R.string.enter;
	public static int title2 = R.string.title2;
	
}
