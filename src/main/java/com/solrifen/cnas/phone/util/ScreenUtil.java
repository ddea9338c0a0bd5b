/*
 * Screen-size helpers that work in pixels.
 */
package com.solrifen.cnas.phone.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ScreenUtil {

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds the result; for example, density 1.5 and 15 dp give
		// 22.5 + 0.5 = 23 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 设置View的宽度(px)
	 */
	public static void setViewParamsWidth(View view, int width) {
		// The view must already have layout params. The same object is set back so that the change
		// triggers a new layout.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}
}
