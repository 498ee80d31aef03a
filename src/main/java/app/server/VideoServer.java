/*
 * Each request turns an optional Range header into an inclusive start and end, opens the
 * configured content uri, skips to start and sends end - start + 1 bytes. Lengths and headers come
 * from config.fileLength, not from the file itself.
 */
package app.server;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

import org.apache.commons.io.IOUtils;

/**
 * HTTP server for one local video, so a TV on the network can fetch it. Every path gets the same
 * file; a Range request (players seek with them) gets that part with 206.
 */
public class VideoServer extends NanoHTTPD {

    private final Context context;

    private final VideoServerConfig config;

    public VideoServer(Context context, int port, VideoServerConfig config) {
        super(port);
        this.context = context;
        this.config = config;
    }

    @Override
    public Response serve(IHTTPSession session) {
        long length = config.fileLength;
        long start = 0;
        // end is inclusive: a 1000-byte file spans bytes 0 to 999.
        long end = length - 1;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            // Example: "bytes=100-199" splits into "100" and "199"; "bytes=500-" leaves the second
            // part empty, so end stays at the last byte.
            String[] parts = range.substring(6).split("-", 2);
            try {
                if (parts[0].isEmpty()) {
                    // "bytes=-n": the last n bytes
                    start = Math.max(0, length - Long.parseLong(parts[1]));
                } else {
                    start = Long.parseLong(parts[0]);
                    if (parts.length > 1 && !parts[1].isEmpty()) {
                        // Example: length 1000 and "bytes=900-5000" clamp end to 999.
                        end = Math.min(end, Long.parseLong(parts[1]));
                    }
                }
            } catch (NumberFormatException e) {
                // A bad number drops the range and serves the whole file with 200.
                range = null;
                start = 0;
            }
            if (start > end) {
                Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + length);
                return r;
            }
        } else {
            range = null;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(config.uri);
            // If the stream holds fewer than start bytes, skipFully throws EOFException and the
            // request gets a 500.
            IOUtils.skipFully(in, start);
            Response r = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                    config.mimeType, in, end - start + 1);
            r.addHeader("Accept-Ranges", "bytes");
            if (range != null) {
                r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            return r;
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null".
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }
}
