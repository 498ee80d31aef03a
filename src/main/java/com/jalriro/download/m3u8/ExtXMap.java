package com.jalriro.download.m3u8;

import com.jalriro.common.util.TextUtil;

/**
 * An #EXT-X-MAP init section, saved once in the task folder and put in front of its segments.
 */
public class ExtXMap {
    public String URI;
    public long byteRangeLength;
    public long byteRangeOffset;

    public long getByteRangeLength() {
        return byteRangeLength;
    }

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }

    public String getFileName() {
        return TextUtil.md5(URI + "@" + byteRangeOffset + "+" + byteRangeLength) + "_map" + ExtInf.extensionOf(URI);
    }
}
