/*
 * Holds ffmpeg's exit code; only zero counts as success.
 */
package com.arthenica.ffmpegkit;

/**
 * Stand-in (see FFmpegKit): ffmpeg's exit code.
 */
public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    public int getValue() {
        return value;
    }
}
