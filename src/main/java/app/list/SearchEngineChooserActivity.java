/*
 * Fetches a list of search engines from the server and returns the tapped one to the caller as
 * JSON. startActivity registers a result callback that parses the "data" extra and passes it to
 * the consumer only on an OK result. onCreate wires the item click that builds that extra, then
 * starts the request.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import http.ApiResult;
import http.JsonCallback;
import app.base.ResultCallback;
import app.ids.LayoutIds;
import app.ids.ViewIds;
import app.net.ApiClient;
import app.base.BaseActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;

import java.util.function.Consumer;

public final class SearchEngineChooserActivity extends BaseActivity {

    private JListView engineList;

    private void loadRemoteEngines() {
        ApiResult apiResult = new ApiResult();
        // The request runs without a loading indicator and may be served from cache. Only success
        // is handled, so a failed request leaves the list empty.
        apiResult.showLoading = false;
        apiResult.useCache = true;
        ApiClient.sendRequestPost(getActivity(), "https://app-server.example/tincat/v1/app/searchEngineList", null,
                apiResult, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json, int type) {
                engineList.getAdapter().clear(false);
                JSONArray jsonArray = json.getJSONArray("searchEngineArray");
                // The items come from "searchEngineArray". clear is given false and addItems true.
                engineList.addItems(jsonArray, LayoutIds.searchEngineChooserItem, true);
            }
        });
    }

    public static void startActivity(BaseActivity activity, Consumer<JSONObject> consumer) {
        activity.launchForResult(new ResultCallback<JSONObject>() {
            @Override
            public void onActivityResult(boolean isOk, JSONObject actResult) {
                if (isOk) {
                    consumer.accept(actResult);
                }
            }

            @Override
            public JSONObject parseResult(int requestCode, Intent result) {
                // Parses the JSON string put into the "data" extra by onItemClick.
                return JSON.parseObject(result.getStringExtra("data"));
            }

            @Override
            public Intent createIntent(Context context) {
                return BaseActivity.createIntent(context, SearchEngineChooserActivity.class);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.searchEngineChooser);
        engineList = findViewById(ViewIds.list);
        engineList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject, int index) {
                Intent intent = new Intent();
                // The whole item JSON is sent back; SearchEngineEditActivity reads its "name" and
                // "url" keys.
                intent.putExtra("data", jsonObject.toJSONString());
                getActivity().setResult(BaseActivity.RESULT_OK, intent);
                finish();
            }
        });
        loadRemoteEngines();
    }
}
