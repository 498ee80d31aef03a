package com.jalriro.download.m3u8;

import java.util.ArrayList;
import java.util.List;

/**
 * The variant, audio rendition and subtitles chosen from a master playlist (kept in Plan.extral).
 */
public class M3U8ResolutionInfo {
    public String videoUrl;
    public String videoCODECS;
    public String videoBANDWIDTH;
    public ExtXMedia audio;
    public List<ExtXMedia> subtitleList = new ArrayList<>();
}
