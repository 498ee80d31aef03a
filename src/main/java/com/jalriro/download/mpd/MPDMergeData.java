package com.jalriro.download.mpd;

import com.jalriro.download.core.Plan;

import java.io.File;

/**
 * The local manifest a DASH merge reads.
 */
public class MPDMergeData {
    public Plan plan;
    public File mpdFile;
}
