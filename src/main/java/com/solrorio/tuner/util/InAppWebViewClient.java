/*
 * WebView client that loads each clicked link in the same WebView; returning true tells the
 * WebView the app has handled it.
 */
package com.solrorio.tuner.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class InAppWebViewClient extends WebViewClient {
	@SuppressWarnings("deprecation")
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
