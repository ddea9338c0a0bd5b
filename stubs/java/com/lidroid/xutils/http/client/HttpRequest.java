// Small working stand-in, written for this project, for the xUtils library's HttpRequest
// (com.lidroid.xutils), since no registry serves that library. Only the method names are kept.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only GET and POST; xUtils also lists PUT, DELETE, HEAD and other methods.
		 */
		GET, POST
	}
}
