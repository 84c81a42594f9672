package org.quatetix.library.web;

import java.nio.charset.Charset;

import org.quatetix.library.web.exception.UnParseableResponseDataException;

/**
 * A response filled by HttpConnectionHelper.post: the raw body goes into mBytesEntity, then
 * parse() runs. Subclasses override parse() to read their fields from the body.
 */
public class HttpResponse {

    protected byte[] mBytesEntity;

    /**
     * Does nothing here; the body stays available through getJson().
     */
    public void parse() throws UnParseableResponseDataException {
    }

    /**
     * The body as UTF-8 text, or null before a body was received.
     */
    public String getJson() {
        return mBytesEntity == null ? null : new String(mBytesEntity, Charset.forName("UTF-8"));
    }
}
