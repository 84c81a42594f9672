package org.quatetix.web;

import android.content.Context;

import java.lang.reflect.Type;

import org.quatetix.library.json.JsonUtil;
import org.quatetix.micorprovider.web.ResultCode;

/**
 * Receives the outcome of one UserServerAPI request; subclass it with a concrete T.
 */
public abstract class ObtainListener<T> {

    /**
     * Resolved at construction from the subclass's declared type argument; the response data is
     * parsed into this type.
     */
    public Type type = JsonUtil.TypeToken.getSuperclassTypeParameter(getClass());

    /**
     * Called on the worker thread once every request has finished, before the main-thread
     * callbacks. Does nothing unless overridden.
     */
    public void onFinishInBackgroud(Context context, ResultCode code, T result) {
    }

    /**
     * Main thread, when the result code is OK.
     */
    public abstract void onSucceed(Context context, T result);

    /**
     * Main thread, when the result code is not OK. Does nothing unless overridden.
     */
    public void onError(Context context, ResultCode code) {
    }

    /**
     * Main thread, always last. code may be null. Does nothing unless overridden.
     */
    public void onFinished(Context context, ResultCode code) {
    }
}
