/*
 * Holds ten layout ids for the history, script edit, search engine chooser, editor and list, and
 * download screens. Each field takes its R.layout value when the class is initialised, and since
 * none is final, an assignment would change what later readers get.
 */
package app.ids;

import app.R;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	public static int history = R.layout.activity_history;
	public static int historyDateItem = R.layout.item_history_date;
	public static int historyItem = R.layout.item_history;
	public static int scriptEdit = R.layout.activity_script_edit;
	public static int searchEngineChooser = R.layout.activity_search_engine_chooser;
	public static int searchEngineChooserItem = R.layout.item_search_engine_chooser;
	public static int searchEngineEdit = R.layout.activity_search_engine_edit;
	public static int searchEngineItem = R.layout.item_search_engine;
	public static int searchEngineList = R.layout.activity_search_engine_list;
	public static int download = R.layout.activity_download;
}
