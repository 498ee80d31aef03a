/*
 * Shows browsing history grouped under day headers, filtered by the search text, and hands a
 * chosen URL back to the caller. loadHistory runs the query in the background and rebuilds the
 * whole list when the result arrives. Searching, clearing, deleting or picking "same host" each
 * end by calling loadHistory again. startActivity wraps launchForResult, so the caller receives
 * the URL string through a consumer only when an entry was picked.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.base.ResultCallback;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.base.BaseActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DateUtil;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.KeyboardUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.History;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class HistoryActivity extends BaseActivity {

    private JListView historyList;
    private EditText searchInput;

    private void loadHistory() {
        AsyncTaskUtil.TaskOptions taskOptions = new AsyncTaskUtil.TaskOptions();
        taskOptions.cancelable = true;
        // The task is marked cancelable; the query reads the current search text, trimmed, and
        // returns at most 500 entries.
        AsyncTaskUtil.execute(getActivity(), taskOptions, new AsyncTaskUtil.BackgroundTask() {
            @Override
            public Object doInBackground(AsyncTaskUtil.TaskRunner runner) {
                return History.getHistory(500, searchInput.getText().toString().trim());
            }

            @Override
            public void onResult(Object result) {
                // The adapter is cleared and filled with false flags, then notified once after the
                // loop.
                historyList.getAdapter().clear(false);
                String lastDate = null;
                // The result is the list returned by doInBackground, cast back to its element
                // type.
                List<History> list = (List<History>) result;
                for (History history : list) {
                    // Insert a date header whenever the day changes
                    String date = DateUtil.format(history.time, "yyyy-MM-dd");
                    if (!date.equals(lastDate)) {
                        JSONObject dateJson = new JSONObject();
                        dateJson.put("title", date);
                        historyList.addItem(dateJson, LayoutIds.historyDateItem, false);
                        lastDate = date;
                    }
                    // The entity is turned into a JSON object, so its url and id stay available to
                    // the click handlers. Then "time" is replaced with the clock time alone,
                    // because the day is already shown in the header.
                    JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(history));
                    jsonObject.put("time", DateUtil.format(history.time, "HH:mm"));
                    historyList.addItem(jsonObject, LayoutIds.historyItem, false);
                }
                historyList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * History is cleared only on a confirmed dialog, and the list is reloaded right away so it
     * shows empty.
     */
    private void onClearConfirmed(Boolean confirmed) {
        if (confirmed) {
            History.clear();
            loadHistory();
        }
    }

    public static void startActivity(BaseActivity activity, Consumer<String> consumer) {
        // The consumer runs only on an OK result. A back press with no pick never calls it.
        activity.launchForResult(new ResultCallback<String>() {
            @Override
            public void onActivityResult(boolean isOk, String actResult) {
                if (isOk) {
                    consumer.accept(actResult);
                }
            }

            @Override
            public String parseResult(int requestCode, Intent result) {
                // The "url" extra is the one put in onItemClick before finishing.
                return result.getStringExtra("url");
            }

            @Override
            public Intent createIntent(Context context) {
                return BaseActivity.createIntent(context, HistoryActivity.class);
            }
        });
    }

    public void clear(View view) {
        DialogHelper.confirm(getActivity(), "Sure to delete all history?", this::onClearConfirmed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.history);
        // searchInput must be assigned before loadHistory runs, because the query reads its text.
        searchInput = findViewById(ViewIds.keyword);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // loadHistory runs in the hide callback, after the keyboard has closed.
                    KeyboardUtil.hide(getActivity(), new KeyboardUtil.Callback() {
                        @Override
                        public void onDone() {
                            loadHistory();
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        historyList = findViewById(ViewIds.list);
        historyList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject, int index) {
                // Date header rows hold only a "title", so tapping them finds no url and does
                // nothing.
                String url = jsonObject.getString("url");
                if (StringUtils.isNotEmpty(url)) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    getActivity().setResult(BaseActivity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onItemChildClick(View view, JSONObject jsonObject, int index) {
                // The menu is shown only for taps on the row's "more" child view.
                if (view.getId() == ViewIds.more) {
                    DialogHelper.MenuBuilder menuBuilder = DialogHelper.createMenu(getActivity(), view);
                    menuBuilder.addItem(getString(StringIds.sameHost), () -> setHostFromUrl(jsonObject));
                    menuBuilder.addItem(getString(StringIds.send), () -> sendUrl(jsonObject));
                    menuBuilder.addItem(getString(StringIds.delete), () -> deleteHistory(jsonObject));
                    menuBuilder.show();
                }
            }

            private void setHostFromUrl(JSONObject jsonObject) {
                String url = jsonObject.getString("url");
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                // Replaces the search text with the entry's host and reloads, so the list then
                // shows only entries matching that host.
                Uri uri = Uri.parse(url);
                searchInput.setText(uri.getHost());
                loadHistory();
            }

            private void sendUrl(JSONObject jsonObject) {
                String url = jsonObject.getString("url");
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                SendContentActivity.launch(getActivity(), url);
            }

            private void deleteHistory(JSONObject jsonObject) {
                // Deletes by the "id" field copied from the entity, then reloads the list.
                History.delete(jsonObject.getLongValue("id"));
                loadHistory();
            }
        });
        // First load, using the empty search field, so recent history appears when the screen
        // opens.
        loadHistory();
    }
}
