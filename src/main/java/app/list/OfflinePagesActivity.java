/*
 * Lists saved offline pages, which are ".mht" files in the "offline" folder of the app's files
 * directory, and returns the chosen one to the caller. startActivity wraps launchForResult: this
 * screen puts the page's file URL under "filePath" in its result, parseResult reads it back, and
 * the caller's consumer runs only on an OK result. A long press deletes a file after confirmation
 * and rebuilds the list from disk.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DateUtil;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.TextUtil;
import com.jalriro.juicer.view.JListView;

import app.base.ResultCallback;
import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

import java.io.File;
import java.util.function.Consumer;

public final class OfflinePagesActivity extends BaseActivity {
    private JListView offlineList;

    private void loadOfflineFiles() {
        File offlineDir = new File(getActivity().getFilesDir().getAbsolutePath() + "/offline/");
        // If the directory is missing, the method returns before clearing the adapter, so the list
        // keeps whatever it already holds.
        if(!offlineDir.exists()) {
            return;
        }
        offlineList.getAdapter().clear(false);
        File[] files = offlineDir.listFiles();
        // listFiles returns null on an I/O error, and that case is treated like an empty folder.
        if(files!=null) {
            for(File file: files) {
                if(!file.isFile()) {
                    continue;
                }
                // Subfolders and any file not ending in ".mht" are skipped. The match is
                // case-sensitive, so "page.MHT" is left out.
                if(!file.getName().endsWith(".mht")) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("filePath", file.getAbsolutePath());
                item.put("fileName", file.getName());
                // Only display strings are stored for size and time; the raw length and timestamp
                // are not kept in the item.
                item.put("size", TextUtil.formatSize(file.length()));
                item.put("createTime", DateUtil.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss"));

                offlineList.addItem(item, LayoutIds.item_offline_page, false);
            }
        }

        offlineList.getAdapter().notifyDataSetChanged();
    }

    public static void startActivity(BaseActivity activity, Consumer<String> callback) {
        activity.launchForResult(new ResultCallback<String>() {
            @Override
            public void onActivityResult(boolean resultOk, String result) {
                // A cancelled or failed result never reaches the caller's consumer.
                if(!resultOk) {
                    return;
                }
                callback.accept(result);
            }

            @Override
            public String parseResult(int resultCode, Intent intent) {
                return intent.getStringExtra("filePath");
            }

            @Override
            public Intent createIntent(Context context) {
                return BaseActivity.createIntent(context, OfflinePagesActivity.class);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_offline_pages);

        offlineList = findViewById(ViewIds.list_view);
        offlineList.setEmptyView(getView(ViewIds.empty_view));
        offlineList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                Intent intent = new Intent();
                intent.putExtra("filePath","file://" + item.getString("filePath"));
                getActivity().setResult(RESULT_OK, intent);
                OfflinePagesActivity.this.finish();
            }

            private void confirmDelete(JSONObject item, Boolean confirm) {
                if(!confirm) {
                    return;
                }
                // After the delete the whole list is reloaded from disk, rather than one row being
                // removed, so it shows what remains in the folder.
                new File(item.getString("filePath")).delete();
                loadOfflineFiles();
            }

            @Override
            public void onItemLongClick(View view, JSONObject item, int position) {
                DialogHelper.showConfirm(getActivity(), "Delete this page?", confirm -> {
                    confirmDelete(item, confirm);
                });
            }
        });

        loadOfflineFiles();
    }
}
