/*
 * Parses a DASH manifest with dom4j and expands each Representation of its first Period into a
 * flat SegmentList of absolute urls, so callers only walk a url list. BaseURL elements are
 * resolved level by level from the manifest down to the Representation. SegmentList or
 * SegmentTemplate comes from the Representation when it has one, else from its AdaptationSet. For
 * a dynamic manifest with a fixed-duration template, the current time and availabilityStartTime
 * decide which segment numbers are listed. writeMpd2File and readMpdFile keep the result as
 * mpd.json in the task folder.
 */
package com.jalriro.download.mpd;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.TextUtil;

import app.merge.MpdMerger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A parsed DASH manifest (first Period). SegmentTemplate ($Number$, $Time$, SegmentTimeline),
 * SegmentList and plain BaseURL are all expanded into each Representation's SegmentList of
 * absolute urls.
 */
public class Mpd {
    /**
     * Matches xs:duration with optional days, hours, minutes and seconds; forms with years, months
     * or a minus sign don't match and so give 0 in seconds.
     */
    private static final Pattern DURATION = Pattern.compile("P(?:([\\d.]+)D)?T?(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?");
    /**
     * Template identifiers with an optional printf-style width such as $Number%05d$; group 3 holds
     * the width digits.
     */
    private static final Pattern TEMPLATE = Pattern.compile("\\$(RepresentationID|Number|Time|Bandwidth)(%0(\\d+)d)?\\$");

    public String type;
    public String mediaPresentationDuration;
    public String availabilityStartTime;
    public String timeShiftBufferDepth;
    public String minimumUpdatePeriod;
    public Period period = new Period();

    public static class Period {
        public List<AdaptationSet> adaptationSetList = new ArrayList<>();
    }

    /**
     * A "static" or missing type reads as not live.
     */
    public boolean isLive() {
        return "dynamic".equals(type);
    }

    public static Mpd parse(String baseUrl, String xml) throws DocumentException {
        Element root = new SAXReader().read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getRootElement();
        Mpd mpd = new Mpd();
        MpdMerger.loadAttributes(mpd, root);
        String mpdBase = base(baseUrl, root);
        // Only the first Period is read; a manifest without one gives an Mpd with no sets.
        Element period = child(root, "Period");
        if (period == null) {
            return mpd;
        }
        String periodBase = base(mpdBase, period);
        for (Element setElement : children(period, "AdaptationSet")) {
            AdaptationSet set = new AdaptationSet();
            MpdMerger.loadAttributes(set, setElement);
            String setBase = base(periodBase, setElement);
            for (Element repElement : children(setElement, "Representation")) {
                Representation rep = new Representation();
                MpdMerger.loadAttributes(rep, repElement);
                // A Representation without its own mimeType takes the set's; a set without
                // contentType takes the major type of its first known mimeType, e.g. "video/mp4"
                // gives "video".
                if (rep.mimeType == null) {
                    rep.mimeType = set.mimeType;
                }
                if (set.contentType == null && rep.mimeType != null) {
                    set.contentType = rep.mimeType.split("/")[0];
                }
                // The base passed down is the manifest, Period, AdaptationSet and Representation
                // BaseURLs resolved in turn.
                mpd.expand(rep, repElement, setElement, base(setBase, repElement));
                set.representationList.add(rep);
            }
            mpd.period.adaptationSetList.add(set);
        }
        return mpd;
    }

    private void expand(Representation rep, Element repElement, Element setElement, String base) {
        SegmentList list = rep.segmentList;
        Element segmentList = first(repElement, setElement, "SegmentList");
        Element template = first(repElement, setElement, "SegmentTemplate");
        // SegmentList is checked first, so it wins when a SegmentTemplate is also present.
        if (segmentList != null) {
            MpdMerger.loadAttributes(list, segmentList);
            Element init = child(segmentList, "Initialization");
            if (init != null) {
                list.initialization = new SegmentList.Initialization();
                MpdMerger.loadAttributes(list.initialization, init);
                // An Initialization or SegmentURL without its url attribute points at the base url
                // itself.
                list.initialization.sourceURL = TextUtil.resolveUrl(base, StringUtils.defaultIfEmpty(list.initialization.sourceURL, base));
            }
            for (Element urlElement : children(segmentList, "SegmentURL")) {
                SegmentURL url = new SegmentURL();
                MpdMerger.loadAttributes(url, urlElement);
                url.media = TextUtil.resolveUrl(base, StringUtils.defaultIfEmpty(url.media, base));
                list.segmentURLList.add(url);
            }
        } else if (template != null) {
            // Each attribute falls back on its own, so a Representation template giving only media
            // still takes timescale and startNumber from the set's template.
            String media = attr(repElement, setElement, "SegmentTemplate", "media");
            String initialization = attr(repElement, setElement, "SegmentTemplate", "initialization");
            // timescale and startNumber both default to 1.
            long timescale = Long.parseLong(StringUtils.defaultIfEmpty(attr(repElement, setElement, "SegmentTemplate", "timescale"), "1"));
            long number = Long.parseLong(StringUtils.defaultIfEmpty(attr(repElement, setElement, "SegmentTemplate", "startNumber"), "1"));
            String duration = attr(repElement, setElement, "SegmentTemplate", "duration");
            list.timescale = timescale + "";
            if (initialization != null) {
                list.initialization = new SegmentList.Initialization();
                // Filled with number 0 and time 0, since the init url has no segment of its own.
                list.initialization.sourceURL = TextUtil.resolveUrl(base, fill(initialization, rep, 0, 0));
            }
            // The timeline is read only from the chosen template element, the Representation's
            // when it has one.
            Element timeline = child(template, "SegmentTimeline");
            if (timeline != null) {
                long time = 0;
                for (Element s : children(timeline, "S")) {
                    // An S without t continues from where the previous run ended.
                    time = s.attributeValue("t") != null ? Long.parseLong(s.attributeValue("t")) : time;
                    long d = Long.parseLong(s.attributeValue("d"));
                    // Each S gives r+1 segments, number and time advancing together; e.g. t=0,
                    // d=2000, r=2 gives times 0, 2000 and 4000.
                    long repeat = Long.parseLong(StringUtils.defaultIfEmpty(s.attributeValue("r"), "0"));
                    if (repeat < 0) {
                        // repeats up to the end of the presentation
                        repeat = (long) Math.ceil((seconds(mediaPresentationDuration) * timescale - time) / d) - 1;
                    }
                    // Keeps the d of the first S as the list's duration.
                    list.duration = list.duration == null ? d + "" : list.duration;
                    for (long i = 0; i <= repeat; i++, time += d, number++) {
                        add(list, TextUtil.resolveUrl(base, fill(media, rep, number, time)));
                    }
                }
            } else if (duration != null) {
                list.duration = duration;
                double segmentSeconds = Double.parseDouble(duration) / timescale;
                // E.g. duration 4000 at timescale 1000 is 4 s, and PT1M then gives ceil(60/4) = 15
                // segments.
                long count = (long) Math.ceil(seconds(mediaPresentationDuration) / segmentSeconds);
                if (isLive()) {
                    // the segments published so far that are still in the time-shift buffer
                    double elapsed = (System.currentTimeMillis() - Instant.parse(availabilityStartTime).toEpochMilli()) / 1000D;
                    // E.g. startNumber 1, 100 s elapsed, 4 s segments: last = 1 + 25 - 1 = 25;
                    // PT30S keeps floor(7.5) = 7, so numbers 19 to 25 are listed.
                    long last = number + (long) Math.floor(elapsed / segmentSeconds) - 1;
                    long buffered = Math.max(1, (long) (seconds(StringUtils.defaultIfEmpty(timeShiftBufferDepth, "PT30S")) / segmentSeconds));
                    number = Math.max(number, last - buffered + 1);
                    count = last - number + 1;
                }
                for (long i = 0; i < count; i++, number++) {
                    add(list, TextUtil.resolveUrl(base, fill(media, rep, number, (long) (i * Double.parseDouble(duration)))));
                }
            }
        } else {
            // a single file: SegmentBase or just BaseURL
            add(list, base);
        }
    }

    private static void add(SegmentList list, String media) {
        SegmentURL url = new SegmentURL();
        url.media = media;
        list.segmentURLList.add(url);
    }

    /**
     * E.g. "seg-$Number%05d$.m4s" with number 42 gives "seg-00042.m4s"; quoteReplacement keeps a
     * "$" or "\" in an id from being read as a group reference, and "$$" becomes "$" at the end.
     */
    private static String fill(String template, Representation rep, long number, long time) {
        Matcher m = TEMPLATE.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            switch (m.group(1)) {
                case "RepresentationID":
                    value = rep.id;
                    break;
                case "Bandwidth":
                    value = rep.bandwidth;
                    break;
                default:
                    long n = m.group(1).equals("Number") ? number : time;
                    value = m.group(3) != null ? String.format("%0" + m.group(3) + "d", n) : n + "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString().replace("$$", "$");
    }

    /** Seconds of an xs:duration such as "PT1M2.5S"; 0 when absent. */
    public static double seconds(String duration) {
        Matcher m = duration == null ? null : DURATION.matcher(duration);
        if (m == null || !m.matches()) {
            return 0;
        }
        // E.g. "PT1M2.5S" gives 60 + 2.5 = 62.5, and "P1DT2H" gives 86400 + 7200 = 93600.
        double[] unit = {86400, 3600, 60, 1};
        double total = 0;
        for (int i = 0; i < 4; i++) {
            if (m.group(i + 1) != null) {
                total += Double.parseDouble(m.group(i + 1)) * unit[i];
            }
        }
        return total;
    }

    /**
     * A BaseURL child is resolved against the parent's base; without one the parent's base passes
     * through unchanged.
     */
    private static String base(String parent, Element element) {
        Element base = child(element, "BaseURL");
        return base == null ? parent : TextUtil.resolveUrl(parent, base.getTextTrim());
    }

    /** The Representation's own element, else the AdaptationSet's. */
    private static Element first(Element rep, Element set, String name) {
        Element element = child(rep, name);
        return element != null ? element : child(set, name);
    }

    /**
     * Looks at the attribute, not just the element: the Representation's element is used only if
     * it has that attribute, else the set's.
     */
    private static String attr(Element rep, Element set, String name, String attribute) {
        Element element = child(rep, name);
        if (element != null && element.attributeValue(attribute) != null) {
            return element.attributeValue(attribute);
        }
        element = child(set, name);
        return element == null ? null : element.attributeValue(attribute);
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Direct children only; deeper descendants with the same name are not matched.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Element element : parent.elements()) {
            if (element.getName().equals(name)) {
                list.add(element);
            }
        }
        return list;
    }

    /** Keeps the parsed manifest in the task folder for the resolution step and the download. */
    public static void writeMpd2File(String taskDir, Mpd mpd) throws IOException {
        // The expanded url lists are stored, so readMpdFile gives them back without re-running the
        // time-based live window.
        FileUtils.writeStringToFile(new File(taskDir + "mpd.json"), JSON.toJSONString(mpd), StandardCharsets.UTF_8);
    }

    public static Mpd readMpdFile(String taskDir) throws IOException {
        return JSON.parseObject(FileUtils.readFileToString(new File(taskDir + "mpd.json"), StandardCharsets.UTF_8), Mpd.class);
    }
}
