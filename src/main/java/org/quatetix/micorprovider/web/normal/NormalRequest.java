/*
 * Turns a RequestModel into the HTTP body for the plain protocol. getEntity serializes the model
 * to JSON and returns it either as a UTF-8 string entity or, when the model lists files to upload,
 * as the entity RequestTask.buildFileEntity builds from the model and that JSON.
 */
package org.quatetix.micorprovider.web.normal;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.quatetix.library.json.JsonUtil;
import org.quatetix.library.log.Log;
import org.quatetix.library.web.HttpRequest;
import org.quatetix.micorprovider.web.RequestModel;
import org.quatetix.micorprovider.web.RequestTask;

public class NormalRequest extends HttpRequest {

    private RequestModel requestBean;

    private String json;

    public NormalRequest(RequestModel requestBean) {
        this.requestBean = requestBean;

    }

    @Override
    public HttpEntity getEntity() {
        try {
            // Serialization runs again on every getEntity call, so changes made to the model
            // before sending are picked up. If it fails, json keeps its previous value, which is
            // null the first time.
            json = JsonUtil.toJson(requestBean);

            Log.LOG_E("", ">>>>原始request数据>>>" + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpEntity httpEntity = null;

        // A null or empty upload list means a plain JSON body.
        if (requestBean.uploadFiles != null && !requestBean.uploadFiles.isEmpty()) {

            httpEntity = RequestTask.buildFileEntity(requestBean, json);
        } else {
            try {
                httpEntity = new StringEntity(json, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return httpEntity;
    }

}
