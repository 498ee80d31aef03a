package com.jalriro.download.mpd;

/**
 * One encoding of an AdaptationSet, its segments expanded into a SegmentList of absolute urls.
 */
public class Representation {
    public String id;
    public String bandwidth;
    public String codecs;
    public String mimeType;
    public String width;
    public String height;
    public String audioSamplingRate;
    public SegmentList segmentList = new SegmentList();
}
