// Small working stand-in, written for this project, for the xUtils library's HttpException
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	/** The HTTP status code, 0 when no reply came. */
	private int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
