package com.jalriro.common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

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
     * The UTF-8 text behind a content:// or file:// uri.
     */
    public static String readText(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Makes the folders a file is to be written in.
     */
    public static void prepareFile(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    /**
     * Copies a file into a document the user picked. No caller passes a progress listener yet.
     */
    public static void copyFileToUri(Context context, File file, Uri uri, Consumer<Long> progress) throws IOException {
        try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("cannot write " + uri);
            }
            IOUtils.copyLarge(in, out);
        }
    }

    /**
     * The mime type for a file name or a "*.ext" pattern; any type when the extension is unknown
     * or there is no name (CastController asks before it checks its url).
     */
    public static String toMimeType(String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)));
        return type == null ? "*/*" : type;
    }
}
