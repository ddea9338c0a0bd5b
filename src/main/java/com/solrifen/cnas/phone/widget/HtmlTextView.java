/*
 * A TextView whose setHtmlText renders an HTML string as styled text through Html.fromHtml; the
 * constructors only pass through, so it can be used from layouts.
 */
package com.solrifen.cnas.phone.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示HTML内容的TextView
 */
public class HtmlTextView extends TextView {

	public HtmlTextView(Context context) {
		super(context);
	}

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHtmlText(String text) {
		setText(Html.fromHtml(text));
	}
}
