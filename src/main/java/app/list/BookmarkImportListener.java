/*
 * Handles the document picked for bookmark import. It rejects files over the size cap, reads the
 * rest as text and parses that text as a JSON array. The array is passed to Bookmark.fromSnapshot,
 * and a toast reports success or failure. The owning settings activity is used only as the Context
 * for reading the file and showing toasts.
 */
package app.list;

import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileReset;
import com.jalriro.tincat.entity.Bookmark;

class BookmarkImportListener implements DocumentPicker.DocumentCallback {

    final SettingsActivity settings;

    @Override
    public void onFile(Uri uri, String name, long size) {
        // The cap is 1024 * 1024 * 5 = 5,242,880 bytes. Larger files are rejected before anything
        // is read.
        if (size > 1024 * 1024 * 5) {
            Toast.makeText(settings.getContext(), "error file", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONArray bookmarks = JSON.parseArray(FileReset.readText(settings.getContext(), uri));
            Bookmark.fromSnapshot(bookmarks);
            Toast.makeText(settings.getContext(), "Import finish", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(settings.getContext(), "bookmark file error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel() {
    }

    BookmarkImportListener(SettingsActivity settings) {
        this.settings = settings;
    }
}
