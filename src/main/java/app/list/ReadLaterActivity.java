/*
 * Shows the read-later list and hands a picked url back to the caller. startActivity launches it
 * through BaseActivity.launchForResult with a callback that reads the url extra from the result
 * intent and passes it on only on success. Tapping a row removes that entry from storage, sets the
 * result and finishes; the clear action wipes the whole list after confirmation and reloads it.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.DateUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.ReadLater;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.base.ResultCallback;
import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

public final class ReadLaterActivity extends BaseActivity {

    private JListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.readLater);

        this.listView = findViewById(ViewIds.list);
        listView.setEmptyView(getView(ViewIds.emptyView));
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // The entry is deleted before the url is checked, so opening an item uses it up; a
                // row with no url is still deleted, but the screen stays open and the list is not
                // reloaded.
                long id = data.getLongValue("id");
                ReadLater.deleteReadLater(id);
                String url = data.getString("url");
                if (StringUtils.isNotEmpty(url)) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    ReadLaterActivity.this.finish();
                }
            }
        });

        loadReadLaterList();
    }

    private void loadReadLaterList() {
        listView.getAdapter().clear(false);
        List<ReadLater> list = ReadLater.getReadLaterList();

        for (ReadLater readLater : list) {
            JSONObject data = JSON.parseObject(JSON.toJSONString(readLater));
            // Each row gets a time field with the creation time as month, day, hour and minute,
            // with no year.
            data.put("time", DateUtil.format(readLater.createTime, "MM-dd HH:mm"));
            listView.addItem(data, LayoutIds.readLaterItem, false);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    private void confirmClear(Boolean ok) {
        if (ok) {
            ReadLater.clearReadLater();
            loadReadLaterList();
        }
    }

    public static void startActivity(BaseActivity launcher, Consumer<String> callback) {
        launcher.launchForResult(new ResultCallback<String>() {
            @Override
            public void onActivityResult(boolean ok, String result) {
                // A cancelled or failed result never reaches the consumer.
                if (ok) {
                    callback.accept(result);
                }
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public Intent createIntent(Context context) {
                return BaseActivity.createIntent(context,
                        ReadLaterActivity.class);
            }
        });
    }

    public void clear(View view) {
        DialogHelper.showConfirm(getActivity(), "Clear all reading list?", b -> confirmClear(b));
    }

}
