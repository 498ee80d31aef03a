package com.jalriro.download.m3u8;

import com.jalriro.common.util.TextUtil;

import java.util.Arrays;
import java.util.List;

/**
 * One media segment: its duration, url, and the key, init section and byte range that apply to it.
 */
public class ExtInf {
    /** extensions ffmpeg's hls demuxer opens; a segment file keeps its url's one, else ".ts" */
    private static final List<String> EXTENSIONS = Arrays.asList(".ts", ".m4s", ".mp4", ".m4a", ".m4v", ".aac",
            ".ac3", ".ec3", ".mp3", ".vtt", ".webvtt", ".cmfv", ".cmfa");

    public double duration;
    public String url;
    public ExtXKey extXKey;
    public ExtXMap extXMap;
    public long byteRangeLength;
    public long byteRangeOffset;

    public long getByteRangeLength() {
        return byteRangeLength;
    }

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }

    /**
     * The segment's file in the task folder: the same for the same url and range, so a resumed
     * download finds the segments it already has.
     */
    public String getFileName() {
        return TextUtil.md5(url + "@" + byteRangeOffset + "+" + byteRangeLength) + extensionOf(url);
    }

    static String extensionOf(String url) {
        String path = url.split("\\?")[0].split("#")[0].toLowerCase();
        int dot = path.lastIndexOf('.');
        String ext = dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        return EXTENSIONS.contains(ext) ? ext : ".ts";
    }
}
