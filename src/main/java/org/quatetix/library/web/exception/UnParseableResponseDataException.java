package org.quatetix.library.web.exception;

/**
 * A response body could not be parsed.
 */
public class UnParseableResponseDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnParseableResponseDataException(String message) {
        super(message);
    }
}
