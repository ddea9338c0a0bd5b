// Small working stand-in, written for this project, for the xUtils library's RequestParams
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Request headers, query-string parameters (appended to the URL) and body parameters (a POST's form body). */
public class RequestParams {

	final Map<String, String> headers = new LinkedHashMap<String, String>();
	final List<String[]> queryParams = new ArrayList<String[]>();
	final List<String[]> bodyParams = new ArrayList<String[]>();

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	/**
	 * Takes text values only; xUtils also has File overloads and then sends a multipart body.
	 */
	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}
}
