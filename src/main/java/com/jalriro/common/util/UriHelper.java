package com.jalriro.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Uri parsing and content queries.
 */
public final class UriHelper {

    /**
     * A plain path becomes a file uri.
     */
    public static Uri toUri(String url) {
        return url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
    }

    /**
     * The file path of a file uri; other uris and plain paths as they are.
     */
    public static String toPath(String url) {
        return url.startsWith("file:") ? Uri.parse(url).getPath() : url;
    }

    public static Uri parse(String url) {
        return toUri(url);
    }

    /**
     * The given columns of the uri's first row, each as a string, or null when nothing matches. A
     * file:// uri, which no provider answers, gives its size and display name from the file.
     */
    public static String[] queryMeta(Context context, Uri uri, String[] columns) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = OpenableColumns.SIZE.equals(columns[i]) ? String.valueOf(file.length())
                        : OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : null;
            }
            return values;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = cursor.getColumnIndex(columns[i]);
                values[i] = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
            }
            return values;
        }
    }
}
