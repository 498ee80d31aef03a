package app.server;

import android.net.Uri;

/**
 * The one file a VideoServer serves.
 */
public class VideoServerConfig {

    public Uri uri;

    public String fileName;

    public long fileLength;

    public String mimeType;
}
