package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see NewPipe): no extractor is served here, so getInfo always fails with
 * ExtractionException and extracts nothing.
 */
public class StreamInfo {
    private String name;
    private String uploaderName;
    private List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private List<AudioStream> audioStreams = new ArrayList<>();

    public static StreamInfo getInfo(StreamingService service, String url) throws ExtractionException {
        // Unlike NewPipe, whose getInfo fetches the page through the Downloader given to
        // NewPipe.init and parses it, this stub never touches the network.
        throw new ExtractionException(service.getName() + " extractor not available");
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
