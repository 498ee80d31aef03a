package com.jalriro.download.mpd;

/**
 * The Representation ids chosen from a DASH manifest (kept in Plan.extral); audioId may be empty.
 */
public class MPDResolutionInfo {
    public String videoId;
    public String audioId;
}
