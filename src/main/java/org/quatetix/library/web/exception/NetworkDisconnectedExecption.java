package org.quatetix.library.web.exception;

/**
 * No network connection was available for a request.
 */
public class NetworkDisconnectedExecption extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkDisconnectedExecption(String message) {
        super(message);
    }
}
