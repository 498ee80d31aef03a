package com.jalriro.download.core;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;

/**
 * Runs ffmpeg commands (arguments only, as FFmpegKit takes them).
 */
public final class CommandRunner {

    /** Runs in the background; the callback gets the finished session. */
    public static void runAsync(String command, FFmpegSessionCompleteCallback callback) {
        FFmpegKit.executeAsync(command, callback);
    }

    public static void execute(String command, FFmpegSessionCompleteCallback callback) {
        runAsync(command, callback);
    }

    /** Runs and waits for the end; gives the finished session. */
    public static FFmpegSession execute(String command) {
        return FFmpegKit.execute(command);
    }
}
