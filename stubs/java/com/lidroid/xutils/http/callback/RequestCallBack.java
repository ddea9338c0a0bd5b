// Small working stand-in, written for this project, for the xUtils library's RequestCallBack
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Request events; every method is called on the main thread. */
public abstract class RequestCallBack<T> {

	/**
	 * Can only be set by setUserTag here; xUtils also accepts it in a constructor.
	 */
	protected Object userTag;

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);

	public void onStopped() {
	}
}
