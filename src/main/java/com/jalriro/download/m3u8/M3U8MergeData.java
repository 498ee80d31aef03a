package com.jalriro.download.m3u8;

import com.jalriro.download.core.Plan;

import java.io.File;
import java.util.List;

/**
 * The local playlist a merge reads, with the subtitle playlists muxed in beside it.
 */
public class M3U8MergeData {
    public Plan plan;
    public File m3u8File;
    public List<File> subtitleFileList;
}
