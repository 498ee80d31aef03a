/*
 * Runs as a result screen: open starts it through launchForResult, and submit ends it with
 * RESULT_OK and the url to load in the "url" extra. History is a JSON array of strings in
 * key-value storage, newest first. Unless the launch was incognito, submit moves the entry to the
 * front and caps the array. showHistory refilters it on every text change.
 */
package app.extract;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.SearchEngine;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.R;
import app.base.BaseActivity;
import app.base.ResultCallback;

/**
 * The address and search entry: a typed address opens as it is, other text is searched with the
 * current search engine. Earlier searches are offered as the user types.
 */
public final class SearchActivity extends BaseActivity {

    /**
     * Key of the stored history, a JSON string array read again on each lookup.
     */
    private static final String HISTORY_KEY = "SearchHistory";

    /**
     * Above this many entries the oldest, at the end of the array, are dropped.
     */
    private static final int HISTORY_SIZE = 50;

    private EditText input;

    private JListView historyList;

    /**
     * consumer gets the URL to load; nothing is called when the user backs out.
     */
    public static void open(BaseActivity activity, String url, boolean incognito, Consumer<String> consumer) {
        activity.launchForResult(new ResultCallback<String>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = BaseActivity.createIntent(context, SearchActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("incognito", incognito);
                return intent;
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public void onActivityResult(boolean success, String result) {
                if (success) {
                    consumer.accept(result);
                }
            }
        });
    }

    /**
     * Stores an empty array, so the next list refresh shows nothing.
     */
    public static void clearSearchHistory() {
        KeyValueUtil.put(HISTORY_KEY, "[]");
    }

    /**
     * A missing key reads as an empty array.
     */
    private static JSONArray getSearchHistory() {
        return JSONArray.parseArray(KeyValueUtil.getString(HISTORY_KEY, "[]"));
    }

    /**
     * A text with a scheme, or one word with a dot in it, is an address; anything else is searched.
     */
    static String toUrl(String text) {
        if (text.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S*$") || text.startsWith("about:") || text.startsWith("file:")) {
            return text;
        }
        if (!text.contains(" ") && text.matches("^[^./]+(\\.[^./]+)+(:\\d+)?(/.*)?$")) {
            return "http://" + text;
        }
        // The current engine's url template has its ${keyword} placeholder replaced by the encoded
        // text.
        return SearchEngine.getCurrent().url.replace("${keyword}", TextUtil.urlEncode(text));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        input = getView(R.id.searchInput, EditText.class);
        historyList = getView(R.id.list, JListView.class);
        getView(R.id.searchEngineIcon, ImageView.class).setImageResource(SearchEngine.getCurrent().getIconRes());

        String url = getIntent().getStringExtra("url");
        // Only http and https urls are put back in the box, all selected so typing replaces them.
        if (StringUtils.isNotEmpty(url) && (url.startsWith("http:") || url.startsWith("https:"))) {
            input.setText(url);
            input.selectAll();
        }
        input.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Go action submits; returning true marks the event handled, while
            // other actions pass on.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submit(input.getText().toString());
                return true;
            }
            return false;
        });
        input.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(android.text.Editable s) {
                // Each edit refilters the history on the trimmed text.
                showHistory(s.toString().trim());
            }
        });
        historyList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                submit(data.getString("text"));
            }
        });
        // An empty filter is contained in every entry, so all history shows at first.
        showHistory("");
    }

    private void showHistory(String typed) {
        historyList.getAdapter().clear(false);
        for (Object text : getSearchHistory()) {
            // Case-insensitive substring match; the cast holds because submit stores only strings.
            if (StringUtils.containsIgnoreCase((String) text, typed)) {
                JSONObject row = new JSONObject();
                row.put("text", text);
                historyList.addItem(row, R.layout.item_search_history, false);
            }
        }
        historyList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Same effect as the keyboard's Go action.
     */
    public void go(View view) {
        submit(input.getText().toString());
    }

    private void submit(String typed) {
        String text = typed.trim();
        if (text.isEmpty()) {
            return;
        }
        // Incognito launches leave the history untouched.
        if (!getIntent().getBooleanExtra("incognito", false)) {
            JSONArray history = getSearchHistory();
            // Removing an equal entry first moves a repeated search to the front instead of
            // storing it twice.
            history.remove(text);
            history.add(0, text);
            while (history.size() > HISTORY_SIZE) {
                history.remove(history.size() - 1);
            }
            KeyValueUtil.put(HISTORY_KEY, history.toJSONString());
        }
        Intent result = new Intent();
        // History keeps the typed text; only the result carries the text converted by toUrl.
        result.putExtra("url", toUrl(text));
        setResult(RESULT_OK, result);
        finish();
    }
}
