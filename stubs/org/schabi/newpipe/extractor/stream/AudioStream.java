package org.schabi.newpipe.extractor.stream;

/**
 * Stand-in (see NewPipe): an audio stream of a StreamInfo.
 */
public class AudioStream {
    private String content;
    private int bitrate;
    private String codec;

    public String getContent() {
        return content;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getCodec() {
        return codec;
    }
}
