package com.jalriro.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Blocking HTTP transfers; call them off the UI thread.
 */
public final class HttpClientUtil {

    /**
     * Saves the body of url to path, following redirects, and returns the final URL. No caller
     * passes a progress listener yet.
     */
    public static String download(String url, Map<String, String> headers, String path, Consumer<Long> progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(true);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        try {
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            File target = new File(path);
            File part = new File(path + ".part");
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return conn.getURL().toString();
        } finally {
            conn.disconnect();
        }
    }
}
