/*
 * Handles taps on the bookmark list of BookmarkFolderActivity: a row tap opens a folder in place
 * or opens a page, and the row's more button opens a popup menu. Folders get only edit title and
 * delete; pages get the full set. Each action that changes storage goes through the Bookmark
 * entity and then calls refreshBookmarks so the list matches the data.
 */
package app.list;

import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.component.MainActivity;
import com.jalriro.tincat.entity.Bookmark;
import com.jalriro.tincat.entity.QuickAccess;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.res.StringIds;
import app.res.ViewIds;

class BookmarkItemHandler extends JRecyclerView.OnListClickListener {

    /**
     * The activity whose list this handler edits and reloads; the input callbacks reach it through
     * this field.
     */
    final BookmarkFolderActivity folder;

    BookmarkItemHandler(BookmarkFolderActivity folder) {
        this.folder = folder;
    }

    @Override
    public void onChildClick(View view, JSONObject data, int position) {
        // Taps on any other child view of the row are ignored.
        if (view.getId() != ViewIds.moreButton) {
            return;
        }
        DialogHelper.MenuBuilder popMenu = DialogHelper.createPopupMenu(folder.getActivity(), view);
        if (!data.getBooleanValue("isFolder")) {
            // The two open actions differ only in the last flag given to postOpenEvent; the
            // background one also shows a toast.
            popMenu.addItem(folder.getString(StringIds.openInNewTab), () -> openInNewTab(data));
            popMenu.addItem(folder.getString(StringIds.openInBackground), () -> openInBackgroundTab(data));
            popMenu.addItem(folder.getString(StringIds.addToQuickAccess), () -> addToQuickAccess(data));
        }
        popMenu.addItem(folder.getString(StringIds.editTitle), () -> editTitle(data));
        if (!data.getBooleanValue("isFolder")) {
            popMenu.addItem(folder.getString(StringIds.editUrl), () -> editUrl(data));
            popMenu.addItem(folder.getString(StringIds.moveToFolder), () -> showMoveDialog(data));
            popMenu.addItem(folder.getString(StringIds.moveToRoot), () -> moveToRoot(data));
            popMenu.addItem(folder.getString(StringIds.addShortcut), () -> addShortcut(data));
        }
        popMenu.addItem(folder.getString(StringIds.delete), () -> confirmDelete(data));
        popMenu.show();
    }

    private void openInNewTab(JSONObject data) {
        MainActivity.postOpenEvent(folder.getActivity(), data.getString("url"), true, false);
    }

    private void openInBackgroundTab(JSONObject data) {
        MainActivity.postOpenEvent(folder.getActivity(), data.getString("url"), true, true);
        Toast.makeText(folder.getActivity(), "new tab created in background", Toast.LENGTH_SHORT).show();
    }

    private void addToQuickAccess(JSONObject data) {
        QuickAccess.addQuickAccess(data.getString("title"), data.getString("url"), data.getString("icon"));
        Toast.makeText(folder.getContext(), "add success", Toast.LENGTH_SHORT).show();
    }

    private void editTitle(JSONObject data) {
        String title = data.getString("title");
        DialogHelper.showInput(folder.getActivity(), "input new title", title, new TitleInputCallback(this, data));
    }

    private void editUrl(JSONObject data) {
        String url = data.getString("url");
        DialogHelper.showInput(folder.getActivity(), "input url", url, new UrlInputCallback(this, data));
    }

    private void showMoveDialog(JSONObject data) {
        List<Bookmark> folders = Bookmark.getFolderList();
        if (folders.isEmpty()) {
            Toast.makeText(folder.getActivity(), "create folder first", Toast.LENGTH_SHORT).show();
            return;
        }

        // Titles are copied in list order, so the index the choice dialog returns is also the
        // position in folders, which the lambda captures for moveToFolder.
        String[] items = new String[folders.size()];
        for (int i = 0; i < items.length; i++) {
            Bookmark item = folders.get(i);
            items[i] = item.title;
        }
        DialogHelper.showChoice(folder.getActivity(), folder.getString(StringIds.moveToFolder), items,
                selected -> moveToFolder(data, folders, selected));
    }

    private void moveToFolder(JSONObject data, List<Bookmark> folders, Integer selected) {
        Bookmark.moveToFolder(data.getLongValue("id"), folders.get(selected).getId());
        BookmarkFolderActivity.refreshBookmarks(folder);
    }

    private void moveToRoot(JSONObject data) {
        // Folder id 0 is the root, the same value BookmarkFolderActivity uses for its root view.
        Bookmark.moveToFolder(data.getLongValue("id"), 0L);
        BookmarkFolderActivity.refreshBookmarks(folder);
    }

    private void addShortcut(JSONObject data) {
        String title = data.getString("title");
        String url = data.getString("url");
        String icon = data.getString("icon");
        BookmarkFolderActivity.createShortcut(folder.getContext(), title, url, icon);
    }

    private void confirmDelete(JSONObject data) {
        // The id is deleted and the list reloaded only when the confirmation is accepted.
        String message = data.getBooleanValue("isFolder") ? "Delete this folder?" :  "Delete this bookmark?";
        DialogHelper.showConfirm(folder.getActivity(), message, ok -> deleteBookmark(data, ok));
    }

    private void deleteBookmark(JSONObject data, Boolean ok) {
        if (ok) {
            Bookmark.deleteBookmark(folder.getActivity(), data.getLongValue("id"));
            BookmarkFolderActivity.refreshBookmarks(folder);
        }
    }

    @Override
    public void onItemClick(View view, JSONObject data, int position) {
        // A folder opens by changing the shared folder id and reloading this same activity, not by
        // starting a new one, so back then returns to the root.
        if (data.getBooleanValue("isFolder")) {
            BookmarkFolderActivity.setCurrentFolderId(data.getLongValue("id"));
            BookmarkFolderActivity.refreshBookmarks(folder);
        } else {
            String url = data.getString("url");
            // A page row with no url does nothing.
            if (StringUtils.isEmpty(url)) {
                return;
            }
            MainActivity.postOpenEvent(folder.getActivity(), data.getString("url"), false, false);
        }
    }

}
