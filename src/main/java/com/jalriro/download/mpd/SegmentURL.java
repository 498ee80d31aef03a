package com.jalriro.download.mpd;

/**
 * One media segment of a SegmentList.
 */
public class SegmentURL {
    public String media;
    public String mediaRange;
}
