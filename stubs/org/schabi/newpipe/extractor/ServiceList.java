package org.schabi.newpipe.extractor;

/**
 * Stand-in (see NewPipe): the one service the app names.
 */
public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService("YouTube");
}
