/*
 * Nothing sets these fields, so getters give null or zero, unlike NewPipe.
 */
package org.schabi.newpipe.extractor.stream;

/**
 * Stand-in (see NewPipe): a video-only stream of a StreamInfo.
 */
public class VideoStream {
    private String content;
    private int height;
    private int fps;
    private int bitrate;
    private String quality;

    public String getContent() {
        return content;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getQuality() {
        return quality;
    }
}
