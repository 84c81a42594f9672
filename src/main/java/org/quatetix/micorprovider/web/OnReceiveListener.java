/*
 * Caller-side listener for one server request. Subclasses must implement onSucceed and may
 * override the error, finish and cancel hooks. The listener also carries its generic type for JSON
 * parsing. cancel only sets a flag that isCancel reports; nothing here acts on it.
 */
package org.quatetix.micorprovider.web;

import java.lang.reflect.Type;

import org.quatetix.library.json.JsonUtil;

public abstract class OnReceiveListener<T> {

    /**
     * Computed once per instance from getClass(), so T is taken from the subclass's generic
     * superclass.
     */
    public Type type = JsonUtil.TypeToken.getSuperclassTypeParameter(getClass());
    private boolean isCancel;

    private ServerCallback<T> callback;

    public void setServerCallbak(ServerCallback<T> callback) {
        this.callback = callback;
    }

    public ServerCallback<T> getServerCallback(){
        return callback;
    }

    public void cancel() {
        this.isCancel = true;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void onError(T bean, int code, String error) {

    }

    public void onFinish(T bean, int code, String error) {

    }

    public void onCancel() {

    }

    public abstract void onSucceed(T bean);
}
