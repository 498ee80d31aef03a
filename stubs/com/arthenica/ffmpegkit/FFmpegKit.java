package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit (its Android library is not served): each command goes to the system's
 * ffmpeg binary (Debian's ffmpeg package), with its real return code and log.
 */
public class FFmpegKit {

    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(command);
        session.run();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(command);
        new Thread(() -> {
            session.run();
            callback.apply(session);
        }, "ffmpeg").start();
        return session;
    }
}
