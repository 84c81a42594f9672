package org.quatetix.library.web.exception;

/**
 * The server answered with an HTTP status other than 200.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }
}
