/*
 * URL span that takes the paint's link color but, unlike URLSpan, draws no underline.
 */
package ru.talvovan.app_288000059642.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class PlainLinkSpan extends URLSpan {
	public PlainLinkSpan(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(ds.linkColor);
	}
}
