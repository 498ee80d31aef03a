/*
 * The fourteen fields take their R.id values when the class initialises. Because each is public
 * static but not final, Java does not inline it into callers as a constant: every use reads the
 * field, and any code may reassign it.
 */
package webres;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	public static int addBlockButton = R.id.addBlockButton;
	public static int closeButton = R.id.closeButton;
	public static int countText = R.id.countText;
	public static int editModeButton = R.id.editModeButton;
	public static int editorGroup = R.id.editorGroup;
	public static int findInput = R.id.findInput;
	public static int labelText = R.id.labelText;
	public static int listModeButton = R.id.listModeButton;
	public static int nextButton = R.id.nextButton;
	public static int previousButton = R.id.previousButton;
	public static int selectorInput = R.id.selectorInput;
	public static int selectorList = R.id.selectorList;
	public static int selectorListGroup = R.id.selectorListGroup;
	public static int submitButton = R.id.submitButton;
}
