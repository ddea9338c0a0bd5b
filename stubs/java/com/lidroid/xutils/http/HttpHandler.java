// Small working stand-in, written for this project, for the xUtils library's HttpHandler
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One request, run on its own worker thread (java.net.HttpURLConnection). Its events are posted
 * to the main thread; after stop() only onStopped is delivered.
 */
public class HttpHandler<T> {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, STOPPED, SUCCESS
	}

	private static final int TIMEOUT = 15 * 1000;
	/** Shortest time between two onLoading events, in milliseconds. */
	private static final long LOADING_RATE = 300;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile State state = State.WAITING;
	private volatile boolean stopped;
	private RequestCallBack<T> callBack;

	public HttpHandler(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	public void setRequestCallBack(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	/** Sets STOPPED and calls onStopped (at once on the main thread, else posted to it). */
	public void stop() {
		stopped = true;
		state = State.STOPPED;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callBack.onStopped();
		} else {
			mainHandler.post(() -> callBack.onStopped());
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	/** Sends the request; the reply body (UTF-8) is the String result. Non-2xx fails. */
	@SuppressWarnings("unchecked")
	public void send(HttpRequest.HttpMethod method, String url, RequestParams params) {
		start(() -> {
			post(State.STARTED, () -> callBack.onStart());
			HttpURLConnection conn = null;
			try {
				conn = open(withQuery(url, params), params);
				conn.setRequestMethod(method.name());
				if (method == HttpRequest.HttpMethod.POST) {
					// the body parameters as a UTF-8 form; none: sent with Content-Length 0
					String form = params == null ? "" : form(params.bodyParams);
					if (!form.isEmpty()) {
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					}
					conn.setDoOutput(true);
					try (OutputStream out = conn.getOutputStream()) {
						out.write(form.getBytes(StandardCharsets.UTF_8));
					}
				}
				int code = conn.getResponseCode();
				if (code < 200 || code >= 300) {
					failure(new HttpException(code, conn.getResponseMessage()), conn.getResponseMessage());
					return;
				}
				String body;
				try (InputStream in = conn.getInputStream()) {
					body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				ResponseInfo<T> info = new ResponseInfo<T>((T) body, headers(conn));
				post(State.SUCCESS, () -> callBack.onSuccess(info));
			} catch (Exception e) {
				failure(new HttpException(e), e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		});
	}

	/**
	 * Downloads url into target. With autoResume and a non-empty target it asks for the rest
	 * ("Range: bytes=n-"): a 206 reply is appended, a 200 reply starts the file over.
	 */
	@SuppressWarnings("unchecked")
	public void download(String url, String target, boolean autoResume) {
		start(() -> {
			post(State.STARTED, () -> callBack.onStart());
			HttpURLConnection conn = null;
			try {
				File file = new File(target);
				long current = autoResume && file.exists() ? file.length() : 0;
				conn = open(url, null);
				if (current > 0) {
					conn.setRequestProperty("Range", "bytes=" + current + "-");
				}
				int code = conn.getResponseCode();
				if (code < 200 || code >= 300) {
					failure(new HttpException(code, conn.getResponseMessage()), conn.getResponseMessage());
					return;
				}
				boolean append = code == 206;
				if (!append) {
					current = 0;
				}
				long length = conn.getContentLengthLong();
				long total = length < 0 ? -1 : current + length;
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				long lastTime = 0;
				long posted = -1;
				try (InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(file, append)) {
					byte[] buffer = new byte[8 * 1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						if (stopped) {
							return;
						}
						out.write(buffer, 0, len);
						current += len;
						long now = System.currentTimeMillis();
						if (now - lastTime >= LOADING_RATE) {
							lastTime = now;
							posted = current;
							loading(total, current);
						}
					}
				}
				if (stopped) {
					return;
				}
				if (posted != current) {
					loading(total, current);
				}
				ResponseInfo<T> info = new ResponseInfo<T>((T) file, headers(conn));
				post(State.SUCCESS, () -> callBack.onSuccess(info));
			} catch (Exception e) {
				failure(new HttpException(e), e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		});
	}

	/**
	 * Each request gets a new daemon thread here, while xUtils runs its handlers on a shared
	 * thread pool.
	 */
	private void start(Runnable job) {
		Thread worker = new Thread(() -> {
			if (!stopped) {
				job.run();
			}
		}, "HttpHandler");
		worker.setDaemon(true);
		worker.start();
	}

	/** Runs the event on the main thread, in the new state, unless stop() came first. */
	private void post(State newState, Runnable event) {
		mainHandler.post(() -> {
			if (stopped) {
				return;
			}
			state = newState;
			event.run();
		});
	}

	private void loading(long total, long current) {
		// isUploading is always false because POST bodies report no progress here; xUtils also
		// reports upload progress with it set to true.
		post(State.LOADING, () -> callBack.onLoading(total, current, false));
	}

	private void failure(HttpException error, String msg) {
		post(State.FAILURE, () -> callBack.onFailure(error, msg));
	}

	private static HttpURLConnection open(String url, RequestParams params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (params != null) {
			for (Map.Entry<String, String> header : params.headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return conn;
	}

	private static String withQuery(String url, RequestParams params) throws Exception {
		if (params == null || params.queryParams.isEmpty()) {
			return url;
		}
		return url + (url.indexOf('?') >= 0 ? '&' : '?') + form(params.queryParams);
	}

	/** name=value pairs, URL-encoded (UTF-8) and joined by '&'. */
	private static String form(List<String[]> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] param : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
		}
		return sb.toString();
	}

	/** The reply's headers in the order they came. */
	private static List<Header> headers(HttpURLConnection conn) {
		List<Header> headers = new ArrayList<Header>();
		for (int i = 0; conn.getHeaderField(i) != null; i++) {
			String name = conn.getHeaderFieldKey(i);
			if (name != null) {
				headers.add(new BasicHeader(name, conn.getHeaderField(i)));
			}
		}
		return headers;
	}
}
