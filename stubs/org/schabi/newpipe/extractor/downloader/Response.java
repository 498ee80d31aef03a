package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * Stand-in (see NewPipe): the answer to a Request.
 */
public class Response {
    private final int responseCode;
    private final String responseMessage;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;
    private final String latestUrl;

    /**
     * This stub offers no getters for these values, unlike NewPipe's Response, which exposes each
     * one.
     */
    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders, String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }
}
