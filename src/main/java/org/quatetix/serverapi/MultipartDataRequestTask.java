package org.quatetix.serverapi;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.quatetix.library.util.HttpUtil;

/**
 * POSTs a multipart/form-data form on the thread that runs it: File values become file parts
 * (image/jpeg, named after the file), null values are left out, other values are sent as UTF-8
 * text. The response text is parsed on the same thread; the outcome is delivered on the main
 * thread.
 */
public class MultipartDataRequestTask<T> implements Runnable {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final String mUrl;
	private final Map<String, Object> mParams;
	private final MultipartRequestCallBack<T> mCallBack;

	/**
	 * @param extra not used; callers pass null
	 */
	public MultipartDataRequestTask(String url, Object extra, Map<String, Object> params,
			MultipartRequestCallBack<T> callBack) {
		mUrl = url;
		mParams = params;
		mCallBack = callBack;
	}

	@Override
	public void run() {
		try {
			String response = post();
			final T result = mCallBack.parseMultipartDataInBackground(response);
			sMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallBack.onPostMultipartDataSuccess(result);
				}
			});
		} catch (final Throwable throwable) {
			sMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallBack.onPostMultipartDataException(throwable);
				}
			});
		}
	}

	private String post() throws IOException {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF_8);
		for (Map.Entry<String, Object> entry : mParams.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			if (value instanceof File) {
				entity.addPart(entry.getKey(), new FileBody((File) value, "image/jpeg"));
			} else {
				entity.addPart(entry.getKey(), StringBody.create(value.toString(), "text/plain", UTF_8));
			}
		}

		return HttpUtil.doPost(new URL(mUrl), entity);
	}

	/**
	 * Receives the outcome of a MultipartDataRequestTask.
	 */
	public interface MultipartRequestCallBack<T> {

		/**
		 * Turns the response text into the result; runs on the request thread. Anything thrown is
		 * passed to onPostMultipartDataException.
		 */
		T parseMultipartDataInBackground(String response) throws Throwable;

		/** Main thread. */
		void onPostMultipartDataSuccess(T data);

		/** Main thread: a failed request or an error thrown while parsing. */
		void onPostMultipartDataException(Throwable throwable);
	}
}
