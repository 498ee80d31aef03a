/*
 * Reads the whole .torrent through the content resolver, decodes it with libtorrent4j and shows a
 * multi-choice dialog of its file paths. The item listener writes the shared checked array and the
 * OK handler reads it by file index. The callback runs only on OK, so cancel or dismissal calls
 * nothing. A file that cannot be read or decoded shows a toast and returns before any dialog
 * appears.
 */
package app.activities;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalriro.common.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.libtorrent4j.FileStorage;
import org.libtorrent4j.TorrentInfo;

/**
 * Lists the files of a .torrent (content uri or path) with a check box each, all checked; OK gives
 * one libtorrent Priority name per file: DEFAULT for checked files, IGNORE for the others.
 */
public final class TorrentPriorityDialog {

    public static void selectPriorities(Activity activity, String uri, Consumer<String[]> callback) {
        FileStorage files;
        try (InputStream in = activity.getContentResolver().openInputStream(UriHelper.toUri(uri))) {
            // Runtime errors from decoding are caught below as well, so a malformed file ends in
            // the same toast.
            files = TorrentInfo.bdecode(IOUtils.toByteArray(in)).files();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(activity, "error torrent file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[files.numFiles()];
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.filePath(i);
        }
        Arrays.fill(checked, true);
        new AlertDialog.Builder(activity)
                .setTitle("Select File")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String[] priorities = new String[names.length];
                    for (int i = 0; i < names.length; i++) {
                        // Example: three files with only the second unchecked give DEFAULT,
                        // IGNORE, DEFAULT, in file storage order.
                        priorities[i] = checked[i] ? "DEFAULT" : "IGNORE";
                    }
                    callback.accept(priorities);
                })
                .show();
    }
}
