package com.jalriro.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Blocking HTTP transfers; call them off the UI thread.
 */
public final class HttpClientUtil {

    /**
     * Saves the body of url to path, following redirects, and returns the final URL. progress,
     * when given, gets each number of bytes written.
     */
    public static String download(String url, Map<String, String> headers, String path, Consumer<Long> progress) throws IOException {
        HttpURLConnection conn = openConnection(url, headers);
        try {
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            File target = new File(path);
            File part = new File(path + ".part");
            try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
                byte[] buf = new byte[64 * 1024];
                for (int len; (len = in.read(buf)) > 0; ) {
                    out.write(buf, 0, len);
                    if (progress != null) {
                        progress.accept((long) len);
                    }
                }
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return conn.getURL().toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A connection with the headers set, following redirects; the request is sent when it is
     * first read.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(60 * 1000);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        return conn;
    }

    /**
     * Gives the response headers of url, one value per name, or an empty map when the request
     * fails. Runs in the background.
     */
    public static void fetchHeaders(String url, Map<String, String> headers, Consumer<Map> callback) {
        new Thread(() -> {
            Map<String, String> map = new HashMap<>();
            try {
                HttpURLConnection conn = openConnection(url, headers);
                for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                    if (field.getKey() != null && !field.getValue().isEmpty()) {
                        map.put(field.getKey(), field.getValue().get(0));
                    }
                }
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            callback.accept(map);
        }).start();
    }

    /**
     * Gives the content length of url, or -1 when it is unknown or the request fails; on the
     * calling thread.
     */
    public static void getContentLength(String url, Map<String, String> headers, Consumer<Long> callback) {
        long length = -1;
        try {
            HttpURLConnection conn = openConnection(url, headers);
            if (conn.getResponseCode() < 400) {
                length = conn.getContentLengthLong();
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        callback.accept(length);
    }

    /** getContentLength in the background. */
    public static void fetchContentLength(String url, Map<String, String> headers, Consumer<Long> callback) {
        new Thread(() -> getContentLength(url, headers, callback)).start();
    }
}
