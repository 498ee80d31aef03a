package com.jalriro.download.core;

import java.io.File;
import java.util.List;

/**
 * What a task hands to saveResult: one file or folder, chunks to join in order, or an error.
 */
public class DownloadResult {
    public File file;
    public List<File> chunkFiles;
    public Exception error;

    public DownloadResult(File file) {
        this.file = file;
    }

    public DownloadResult(List<File> chunkFiles) {
        this.chunkFiles = chunkFiles;
    }

    public DownloadResult(Exception error) {
        this.error = error;
    }
}
