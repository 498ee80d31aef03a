package org.schabi.newpipe.extractor.exceptions;

/**
 * Stand-in (see NewPipe): extraction failed.
 */
public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
