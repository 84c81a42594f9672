/*
 * Checked exception carrying an integer error code, optionally with its cause; getErrorCode
 * returns the code given at construction.
 */
package org.quatetix.micorprovider.web;

public class SessionException extends Exception {

    private static final long serialVersionUID = 1L;

    private int mCode;

    public SessionException(int code) {
        mCode = code;
    }

    public SessionException(int code, Throwable throwable) {
        super(throwable);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
