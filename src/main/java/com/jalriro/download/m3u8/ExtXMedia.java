package com.jalriro.download.m3u8;

/**
 * An #EXT-X-MEDIA rendition (audio track or subtitles) of a master playlist.
 */
public class ExtXMedia {
    public String TYPE;
    public String GROUP_ID;
    public String NAME;
    public String LANGUAGE;
    public String DEFAULT;
    public String URI;
}
