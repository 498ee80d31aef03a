/*
 * Parses HLS playlist text line by line into a master playlist (variants and renditions) or a
 * media playlist (segments). Key, init-section and byte-range state is carried forward from tags
 * to the segment url lines that follow them. The query methods read the parsed lists: any variant
 * makes the playlist master, and a media playlist without #EXT-X-ENDLIST counts as live.
 * toLocalM3U8File turns the segment list into a playlist of the files already saved in the task
 * folder.
 */
package com.jalriro.download.m3u8;

import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.TextUtil;

import app.download.m3u8.M3u8Merger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A parsed HLS playlist, master or media. The fields are public so the task folder can cache it as
 * json (M3u8DownloadTask.saveCachedM3U8).
 */
public class M3U8 {
    /** the url the playlist came from (after redirects); "" for a local file */
    public String m3u8Url;
    /**
     * Segments in playlist order, which is also the order toLocalM3U8File writes them in.
     */
    public List<ExtInf> EXT_INF_LIST = new ArrayList<>();
    public List<ExtXStreamInf> EXT_X_STREAM_INF_LIST = new ArrayList<>();
    public List<ExtXMedia> EXT_X_MEDIA_LIST = new ArrayList<>();
    public double EXT_X_TARGETDURATION;
    /**
     * Sequence number of the first segment, and the base for IVs derived from the sequence.
     */
    public long EXT_X_MEDIA_SEQUENCE;
    public String EXT_X_PLAYLIST_TYPE;
    public boolean EXT_X_ENDLIST;

    /**
     * Uris are resolved against baseUrl; with an empty baseUrl they stay as written. A key and an
     * init section hold for the segments after them until the next tag of their kind.
     */
    public static M3U8 parse(String baseUrl, String text) {
        M3U8 m3u8 = new M3U8();
        m3u8.m3u8Url = baseUrl;
        // key and map stay in force until replaced; stream holds a pending #EXT-X-STREAM-INF until
        // its url line arrives.
        ExtXKey key = null;
        ExtXMap map = null;
        ExtXStreamInf stream = null;
        double duration = 0;
        long rangeLength = 0;
        // -1 means no #EXT-X-BYTERANGE is pending for the next segment; nextOffset is where the
        // last ranged segment ended, used when a range omits "@offset".
        long rangeOffset = -1;
        long nextOffset = 0;
        // -1 until the first segment url, which then takes EXT_X_MEDIA_SEQUENCE.
        long sequence = -1;
        // Splitting on \r?\n accepts LF and CRLF playlists alike.
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXTINF:")) {
                // Skips the 8 characters of "#EXTINF:" and drops the title after the first comma,
                // e.g. "#EXTINF:9.009,Intro" gives 9.009; an empty value gives 0.
                String value = line.substring(8).split(",")[0].trim();
                duration = StringUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                // substring(22) skips "#EXT-X-TARGETDURATION:", which is 22 characters; the other
                // fixed offsets below match their tag lengths in the same way.
                m3u8.EXT_X_TARGETDURATION = Double.parseDouble(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                m3u8.EXT_X_MEDIA_SEQUENCE = Long.parseLong(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                m3u8.EXT_X_PLAYLIST_TYPE = line.substring(21).trim();
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                m3u8.EXT_X_ENDLIST = true;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attrs = M3u8Merger.parseAttributes(line);
                // The variant is only added to the list once the next non-tag line gives its url.
                stream = new ExtXStreamInf();
                stream.BANDWIDTH = attrs.get("BANDWIDTH");
                stream.CODECS = attrs.get("CODECS");
                stream.RESOLUTION = attrs.get("RESOLUTION");
                stream.AUDIO = attrs.get("AUDIO");
                stream.SUBTITLES = attrs.get("SUBTITLES");
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attrs = M3u8Merger.parseAttributes(line);
                ExtXMedia media = new ExtXMedia();
                media.TYPE = attrs.get("TYPE");
                media.GROUP_ID = attrs.get("GROUP-ID");
                media.NAME = attrs.get("NAME");
                media.LANGUAGE = attrs.get("LANGUAGE");
                media.DEFAULT = attrs.get("DEFAULT");
                media.URI = TextUtil.resolveUrl(baseUrl, attrs.get("URI"));
                m3u8.EXT_X_MEDIA_LIST.add(media);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attrs = M3u8Merger.parseAttributes(line);
                // METHOD=NONE ends encryption for the segments that follow.
                if ("NONE".equals(attrs.get("METHOD"))) {
                    key = null;
                } else {
                    key = new ExtXKey();
                    key.METHOD = attrs.get("METHOD");
                    key.URI = TextUtil.resolveUrl(baseUrl, attrs.get("URI"));
                    key.IV = attrs.get("IV");
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> attrs = M3u8Merger.parseAttributes(line);
                // A new map replaces the previous one for all later segments; without BYTERANGE
                // both range fields stay 0.
                map = new ExtXMap();
                map.URI = TextUtil.resolveUrl(baseUrl, attrs.get("URI"));
                if (StringUtils.isNotEmpty(attrs.get("BYTERANGE"))) {
                    String[] range = attrs.get("BYTERANGE").split("@");
                    map.byteRangeLength = Long.parseLong(range[0].trim());
                    map.byteRangeOffset = range.length > 1 ? Long.parseLong(range[1].trim()) : 0;
                }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] range = line.substring(17).trim().split("@");
                rangeLength = Long.parseLong(range[0].trim());
                // Without "@offset" the range continues from the previous ranged segment, e.g.
                // "1000@0" then "500" gives offsets 0 and 1000.
                rangeOffset = range.length > 1 ? Long.parseLong(range[1].trim()) : nextOffset;
            } else if (!line.startsWith("#")) {
                String url = TextUtil.resolveUrl(baseUrl, line);
                // A url right after #EXT-X-STREAM-INF belongs to that variant, not to the segment
                // list, and does not advance the sequence.
                if (stream != null) {
                    stream.url = url;
                    m3u8.EXT_X_STREAM_INF_LIST.add(stream);
                    stream = null;
                    continue;
                }
                // The first segment takes EXT_X_MEDIA_SEQUENCE and each later one the previous
                // plus one, e.g. 100, 101, 102.
                sequence = sequence < 0 ? m3u8.EXT_X_MEDIA_SEQUENCE : sequence + 1;
                ExtInf extInf = new ExtInf();
                extInf.duration = duration;
                extInf.url = url;
                extInf.extXMap = map;
                if (key != null) {
                    // Each segment gets its own copy, so a derived IV belongs to that segment
                    // only; e.g. sequence 5 gives "0x" and 32 hex digits ending in 5.
                    extInf.extXKey = new ExtXKey();
                    extInf.extXKey.METHOD = key.METHOD;
                    extInf.extXKey.URI = key.URI;
                    // without an IV the media sequence number is the IV (RFC 8216, 5.2)
                    extInf.extXKey.IV = key.IV != null ? key.IV : String.format("0x%032x", sequence);
                }
                // Range fields are set only when a #EXT-X-BYTERANGE came before this url;
                // otherwise both stay 0.
                if (rangeOffset >= 0) {
                    extInf.byteRangeLength = rangeLength;
                    extInf.byteRangeOffset = rangeOffset;
                    nextOffset = rangeOffset + rangeLength;
                }
                m3u8.EXT_INF_LIST.add(extInf);
                // Unlike key and map, duration and the pending range apply to one segment only and
                // are reset here.
                duration = 0;
                rangeOffset = -1;
            }
        }
        return m3u8;
    }

    /**
     * Any #EXT-X-STREAM-INF makes the playlist master, whatever segments it also lists.
     */
    public boolean isMaster() {
        return !EXT_X_STREAM_INF_LIST.isEmpty();
    }

    /**
     * A master playlist never counts as live; a media playlist is live until it carries
     * #EXT-X-ENDLIST.
     */
    public boolean isLive() {
        return !isMaster() && !EXT_X_ENDLIST;
    }

    public boolean isEncrypted() {
        return getEncryptMethod() != null;
    }

    /**
     * Gives the method of the first segment that has a key, or null when none has.
     */
    public String getEncryptMethod() {
        for (ExtInf extInf : EXT_INF_LIST) {
            if (extInf.extXKey != null) {
                return extInf.extXKey.METHOD;
            }
        }
        return null;
    }

    /**
     * Writes a VOD playlist of the segments saved in taskDir, by their local names and without
     * key or map lines (the saved segments are decrypted and carry their init section). Nothing
     * is written when no segment is saved.
     */
    public void toLocalM3U8File(File out, String taskDir) throws IOException {
        List<ExtInf> local = new ArrayList<>();
        for (ExtInf extInf : EXT_INF_LIST) {
            // Inclusion depends on the file existing, so segments not yet fetched are left out of
            // the local playlist.
            if (new File(taskDir + extInf.getFileName()).exists()) {
                ExtInf segment = new ExtInf();
                segment.duration = extInf.duration;
                // The url becomes the bare local file name, the same name getFileName gives inside
                // taskDir.
                segment.url = extInf.getFileName();
                local.add(segment);
            }
        }
        // Reset runs before the empty check, so out is reset even when nothing is written.
        FileReset.reset(out);
        if (!local.isEmpty()) {
            FileUtils.writeStringToFile(out, M3u8Merger.buildPlaylist(local), StandardCharsets.UTF_8);
        }
    }
}
