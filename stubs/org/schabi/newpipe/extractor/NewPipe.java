package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

/**
 * Stand-in for the NewPipe extractor (not served by a registry): it extracts nothing. It keeps the
 * downloader the app hands it; StreamInfo.getInfo says that no extraction is available.
 */
public class NewPipe {
    private static Downloader downloader;

    public static void init(Downloader d) {
        downloader = d;
    }
}
