package com.jalriro.common.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * File helpers: sizes, deletion, assets and mime types.
 */
public final class FileReset {

    /**
     * Bytes in a file, or in all files under a directory; 0 when it does not exist.
     */
    public static long size(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        return file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length();
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(File file) {
        if (file != null) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * The UTF-8 text of an asset.
     */
    public static String readText(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * The mime type for a file name or a "*.ext" pattern; any type when the extension is unknown.
     */
    public static String toMimeType(String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(fileName).toLowerCase());
        return type == null ? "*/*" : type;
    }
}
