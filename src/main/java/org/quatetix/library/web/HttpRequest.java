package org.quatetix.library.web;

import org.apache.http.HttpEntity;

/**
 * A request body for HttpConnectionHelper.post.
 */
public abstract class HttpRequest {

    /**
     * The body to POST; its content type, when set, becomes the Content-Type header.
     */
    public abstract HttpEntity getEntity();
}
