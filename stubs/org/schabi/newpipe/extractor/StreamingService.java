package org.schabi.newpipe.extractor;

/**
 * Stand-in (see NewPipe): a video site by name; nothing is extracted from it.
 */
public class StreamingService {
    private final String name;

    public StreamingService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
