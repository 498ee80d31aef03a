package com.jalriro.download.m3u8;

/**
 * An #EXT-X-KEY tag as it applies to one segment: URI is absolute once resolved, IV is hex
 * ("0x..."), filled from the media sequence number when the tag gives none.
 */
public class ExtXKey {
    public String METHOD;
    public String URI;
    public String IV;
}
