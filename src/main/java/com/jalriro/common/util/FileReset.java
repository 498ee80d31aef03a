package com.jalriro.common.util;

import android.content.Context;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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
     * The mime type for a file name or a "*.ext" pattern; any type when the extension is unknown
     * or there is no name (CastController asks before it checks its url).
     */
    public static String toMimeType(String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)));
        return type == null ? "*/*" : type;
    }

    public static String getMimeType(String fileName) {
        return toMimeType(fileName);
    }

    /**
     * ".ext" for a mime type, or "" when it has none.
     */
    public static String extensionFor(String mimeType) {
        String ext = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.split(";")[0].trim());
        return ext == null ? "" : "." + ext;
    }

    public static void deleteFile(File file) {
        delete(file);
    }

    public static void deleteDir(File dir) {
        delete(dir);
    }

    /**
     * Clears the way for a new file: removes an old one and makes its folders.
     */
    public static void reset(File file) {
        delete(file);
        file.getParentFile().mkdirs();
    }

    /**
     * Closes each stream that is not null, ignoring errors.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            IOUtils.closeQuietly(closeable);
        }
    }

    public static void closeQuietly(Closeable... closeables) {
        close(closeables);
    }

    /**
     * The display name of a content uri; for a file uri or a plain path, the file's name.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        String[] meta = UriHelper.queryMeta(context, uri, new String[]{OpenableColumns.DISPLAY_NAME});
        return meta == null || meta[0] == null ? uri.getLastPathSegment() : meta[0];
    }

    /**
     * Bytes in all files under a document folder, or the document's own size.
     */
    public static long getDirectorySize(DocumentFile file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        for (DocumentFile child : file.listFiles()) {
            size += getDirectorySize(child);
        }
        return size;
    }

    /**
     * Copies a file into a document; progress, when given, gets each number of bytes copied.
     */
    public static void copyFileToUri(Context context, File file, Uri uri, Consumer<Long> progress) throws IOException {
        try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("fail to open " + uri);
            }
            byte[] buf = new byte[64 * 1024];
            for (int len; (len = in.read(buf)) > 0; ) {
                out.write(buf, 0, len);
                if (progress != null) {
                    progress.accept((long) len);
                }
            }
        }
    }

    public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("fail to open " + uri);
            }
            FileUtils.copyInputStreamToFile(in, file);
        }
    }

    /**
     * The UTF-8 text of a content or file uri, or of a plain path.
     */
    public static String readFile(Context context, String path) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(UriHelper.toUri(path))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Empties a directory, keeping the directory itself.
     */
    public static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    public static String readAsset(Context context, String assetName) {
        try {
            return readText(context, assetName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the text to a document as UTF-8, replacing what it held.
     */
    public static void writeText(Context context, String text, Uri uri) throws IOException {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
