/*
 * Keeps the chosen download folder as a document tree URI in key-value storage under
 * DownloadLocation, and lets the user pick a new one through the system tree picker.
 */
package app.download.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.KeyValueUtil;

import java.util.function.Consumer;

import app.base.BaseActivity;

public class DownloadDir {
    public static DocumentFile getSavedDir(Context context){
        try {
            // Any exception while reading, parsing or resolving the stored value yields null,
            // which callers treat as no folder chosen.
            String dir = KeyValueUtil.getString("DownloadLocation", null);
            return DocumentFile.fromTreeUri(context, Uri.parse(dir));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDirName(DocumentFile documentFile){
        return documentFile == null ? "" : documentFile.getName();
    }

    public static void pickDirectory(BaseActivity activity, boolean forceUpdate, Consumer<DocumentFile> consumer){
        DocumentPicker.openDocumentTree(activity, uri -> {
            if (uri == null) {
                Toast.makeText(activity, "failed to access dir", Toast.LENGTH_SHORT).show();
                return;
            }
            // The persistable read and write grant keeps access to the tree after the app
            // restarts, so the stored URI can be reopened later.
            activity.getContentResolver()
                    .takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // A pick replaces the stored folder only when none is usable or forceUpdate is set,
            // yet the consumer receives the picked folder either way.
            if (getSavedDir(activity) == null || forceUpdate) {
                KeyValueUtil.put("DownloadLocation", uri.toString());
            }
            consumer.accept(DocumentFile.fromTreeUri(activity, uri));
        });
    }
}
