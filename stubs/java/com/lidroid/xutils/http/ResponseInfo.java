// Small working stand-in, written for this project, for the xUtils library's ResponseInfo
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils.http;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/** The result of a request and the reply's headers. */
public class ResponseInfo<T> {

	/**
	 * Only the result and headers here; xUtils's ResponseInfo also has statusCode and
	 * resultFormCache.
	 */
	public final T result;
	private final List<Header> headers;

	ResponseInfo(T result, List<Header> headers) {
		this.result = result;
		this.headers = headers;
	}

	/** Headers of that name (any case), in reply order; an empty array when there are none. */
	public Header[] getHeaders(String name) {
		List<Header> found = new ArrayList<Header>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				found.add(header);
			}
		}
		return found.toArray(new Header[found.size()]);
	}
}
