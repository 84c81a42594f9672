/*
 * Hooks around one request, each with a no-op default so subclasses override only what they need.
 * The two background hooks, for preparing the request and handling the response, are declared to
 * throw; the success, error, finish and cancel hooks are not.
 */
package org.quatetix.micorprovider.web;

import android.content.Context;

import org.quatetix.library.web.HttpRequest;
import org.quatetix.library.web.HttpResponse;

public abstract class ServerCallback<T> {

    public void onSucceed(T bean, HttpResponse response){}
    public void onError(T bean, HttpResponse response, int code, String error){}
    public void onPrepareInBackground(Context ctx, RequestModel request) throws Exception {}
    public void onResponseInBackground(Context ctx, T bean, HttpResponse response) throws Exception{}
    public void onFinish(T bean, HttpRequest request, HttpResponse response, int code, String error){}

    public void onCancel() {

    }

}
