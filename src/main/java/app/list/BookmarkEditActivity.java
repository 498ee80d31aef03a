/*
 * Lets the user save a page as a bookmark by choosing a folder. launch passes the page title, URL
 * and icon URL as intent extras, and onCreate copies the title and URL into editable fields before
 * filling the folder list. Tapping a folder stores the bookmark there and closes the screen.
 * addFolder creates a folder and reloads the list, so the new folder can be picked at once.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.Bookmark;

import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

import org.apache.commons.lang3.StringUtils;

public final class BookmarkEditActivity extends BaseActivity {
    private EditText titleInput;
    private EditText urlInput;
    private JListView folderList;

    private void loadFolders() {
        // The adapter is emptied first because loadFolders also runs after each new folder, and
        // the entries would otherwise repeat. The false arguments here and on addItem hold back
        // redraws until the single notify at the end.
        folderList.getAdapter().clear(false);

        // root folder
        JSONObject folder = new JSONObject();
        // Id 0 stands for the root, so tapping this entry passes 0 as the folder id to
        // addBookmark.
        folder.put("id", 0);
        folder.put("title", "/");
        folderList.addItem(folder, LayoutIds.item_bookmark_folder, false);

        for(Bookmark bookmark: Bookmark.getFolderList()) {
            // Serialising the entity and parsing it back gives each folder the same JSONObject
            // shape as the root entry, so the click handler can read "id" and "title" from either
            // one.
            JSONObject item = JSON.parseObject(JSON.toJSONString(bookmark));
            folderList.addItem(item, LayoutIds.item_bookmark_folder, false);
        }

        folderList.getAdapter().notifyDataSetChanged();
    }

    public static void launch(Context context, String title, String iconUrl, String pageUrl) {
        Intent intent = BaseActivity.createIntent(context, BookmarkEditActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", pageUrl);
        intent.putExtra("icon", iconUrl);
        context.startActivity(intent);
    }

    public void addFolder(View view) {
        DialogHelper.showInput(getActivity(), "input folder name","", new DialogHelper.InputCallback() {
            @Override
            public void onInput(boolean confirm, String input) {
                // A cancelled dialog adds nothing and leaves the list unchanged.
                if(confirm) {
                    Bookmark.addFolder(input);
                    loadFolders();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_bookmark_edit);

        titleInput = getView(ViewIds.title, EditText.class);
        urlInput = getView(ViewIds.url, EditText.class);
        folderList = getView(ViewIds.list_view, JListView.class);

        titleInput.setText(getIntent().getStringExtra("title"));
        urlInput.setText(getIntent().getStringExtra("url"));

        folderList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                String title = titleInput.getText().toString();
                String url = urlInput.getText().toString();
                String iconUrl = getIntent().getStringExtra("icon");

                // If either field is empty, the tap does nothing, shows no message and keeps the
                // screen open.
                if(StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
                    return;
                }

                Bookmark.addBookmark(title, url, iconUrl, item.getLongValue("id"));
                Toast.makeText(getContext(), "add to " + item.getString("title"), Toast.LENGTH_SHORT).show();
                BookmarkEditActivity.this.finish();
            }
        });

        loadFolders();
    }
}
