package org.quatetix.micorprovider.web;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.quatetix.library.async.PlusAsyncTask;

/**
 * Runs requests in the background for ServerAPI. One instance serves every request, so start()
 * may be called again while earlier requests still run.
 */
public abstract class RequestTask<T> extends PlusAsyncTask {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public abstract <T> void start(Context context, String serverUrl, RequestModel request,
			OnReceiveListener<T> listener);

	/**
	 * Builds a multipart/form-data body: json as a text part named model.jsonKeyName (left out
	 * when null), then each of model.uploadFiles as a file part named model.fileKeyName. With
	 * UploadType.BITMAP the files are sent as JPEG images (image/jpeg), with UploadType.FILE as
	 * plain binary (application/octet-stream).
	 */
	public static HttpEntity buildFileEntity(RequestModel model, String json) {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF_8);
		if (json != null) {
			entity.addPart(model.jsonKeyName, StringBody.create(json, "text/plain", UTF_8));
		}
		String mimeType = model.uploadType == RequestModel.UploadType.BITMAP
				? "image/jpeg" : "application/octet-stream";
		for (File file : model.uploadFiles) {
			entity.addPart(model.fileKeyName, new FileBody(file, mimeType));
		}
		return entity;
	}
}
