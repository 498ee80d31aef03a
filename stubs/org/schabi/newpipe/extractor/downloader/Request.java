package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * Stand-in (see NewPipe): one HTTP request of the extractor.
 */
public class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
        this.httpMethod = httpMethod;
        this.url = url;
        // Headers are kept as given, null included, while NewPipe's Request copies them into an
        // unmodifiable map.
        this.headers = headers;
        this.dataToSend = dataToSend;
    }

    public String httpMethod() {
        return httpMethod;
    }

    public String url() {
        return url;
    }

    public Map<String, List<String>> headers() {
        return headers;
    }

    public byte[] dataToSend() {
        return dataToSend;
    }
}
