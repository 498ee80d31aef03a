package com.jalriro.download.m3u8;

/**
 * An #EXT-X-STREAM-INF variant of a master playlist and its playlist url.
 */
public class ExtXStreamInf {
    public String BANDWIDTH;
    public String CODECS;
    public String RESOLUTION;
    public String AUDIO;
    public String SUBTITLES;
    public String url;
}
