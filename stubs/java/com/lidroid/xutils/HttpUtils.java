// Small working stand-in, written for this project, for the xUtils library's HttpUtils
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/**
 * Sends a request or downloads a file on a worker thread; the callbacks run on the main thread.
 */
public class HttpUtils {

	public HttpUtils() {
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url,
			RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	/** The reply body comes back as a String (T = String). */
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url,
			RequestParams params, RequestCallBack<T> callBack) {
		HttpHandler<T> handler = new HttpHandler<T>(callBack);
		handler.send(method, url, params);
		return handler;
	}

	/** autoRename is not used. */
	public HttpHandler<File> download(String url, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) {
		HttpHandler<File> handler = new HttpHandler<File>(callback);
		handler.download(url, target, autoResume);
		return handler;
	}
}
