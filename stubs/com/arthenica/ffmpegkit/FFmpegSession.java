package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see FFmpegKit): one run of the ffmpeg binary. The command is split into arguments as
 * FFmpegKit does (spaces separate, single or double quotes group); the log is ffmpeg's output.
 */
public class FFmpegSession {
    private final String command;
    private volatile ReturnCode returnCode;
    private volatile String logs = "";

    FFmpegSession(String command) {
        this.command = command;
    }

    void run() {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-nostdin");
        args.addAll(split(command));
        try {
            // This stub starts an ffmpeg program found on the system PATH, adds -nostdin and
            // merges stderr into the log, whereas FFmpegKit runs ffmpeg inside the app process
            // through its native library.
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                logs = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            returnCode = new ReturnCode(process.waitFor());
        } catch (IOException | InterruptedException e) {
            logs = logs + e;
            returnCode = new ReturnCode(1);
        }
    }

    static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArg = true;
            } else if (c == ' ') {
                if (inArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            } else {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(current.toString());
        }
        return args;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getLogsAsString() {
        return logs;
    }
}
