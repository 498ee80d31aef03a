package org.schabi.newpipe.extractor.downloader;

/**
 * Stand-in (see NewPipe): the app's HTTP transport for the extractor.
 */
public abstract class Downloader {
    public abstract Response execute(Request request) throws java.io.IOException;
}
