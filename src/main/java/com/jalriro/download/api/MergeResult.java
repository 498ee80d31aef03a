package com.jalriro.download.api;

import java.io.File;

/**
 * Outcome of an ffmpeg or byte merge.
 */
public class MergeResult {
    public boolean success;
    public File targetFile;
    public Exception error;
}
