/*
 * Saves the url typed into the edit dialog for one bookmark row, then reloads the folder list.
 */
package app.list;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.tincat.entity.Bookmark;

class UrlInputCallback extends DialogHelper.InputCallback {

    final JSONObject data;
    final BookmarkItemHandler handler;

    UrlInputCallback(BookmarkItemHandler handler, JSONObject data) {
        this.data = data;
        this.handler = handler;
    }

    @Override
    public void onResult(boolean ok, String input) {
        // A cancelled dialog changes nothing; the row's id picks the record.
        if (ok) {
            Bookmark.updateUrl(data.getLongValue("id"), input);
            BookmarkFolderActivity.refreshBookmarks(handler.folder);
        }
    }

}
