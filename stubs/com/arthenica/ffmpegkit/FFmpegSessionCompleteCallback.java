package com.arthenica.ffmpegkit;

/**
 * Stand-in (see FFmpegKit): called once a command has ended.
 */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
