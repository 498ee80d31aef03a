package com.jalriro.download.mpd;

import java.util.ArrayList;
import java.util.List;

/**
 * An MPD AdaptationSet; the String fields carry the XML attributes of the same name.
 */
public class AdaptationSet {
    public String id;
    public String contentType;
    public String mimeType;
    public String codecs;
    public String lang;
    public List<Representation> representationList = new ArrayList<>();
}
