package com.jalriro.download.mpd;

import java.util.ArrayList;
import java.util.List;

/**
 * The init section and the media segments of a Representation, in play order.
 */
public class SegmentList {
    public String timescale;
    public String duration;
    public Initialization initialization;
    public List<SegmentURL> segmentURLList = new ArrayList<>();

    public static class Initialization {
        public String sourceURL;
        public String range;
    }
}
