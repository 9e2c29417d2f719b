/*
 * Watches page loads for an AdSlot and reports results through host.sendUi. Links stay in this
 * WebView. A finished page sends 2 only while state is 1. Any load error sets state 3 and sends 3.
 */
package com.tordenix.screen;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LoadClient extends WebViewClient {

	final AdSlot host;

	LoadClient(AdSlot host) {
		this.host = host;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap bitmap) {
		super.onPageStarted(view, url, bitmap);

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// State 3 or webReady means an error or TimeoutWatcher has already reported, so a late
		// finish sends nothing.
		if((host.state==3) || (host.webReady))
		{
			return;
		}
		
		if (host.state == 1) {
			AdSlot.log.warn("WebView Finished:" + url);
			host.sendUi(2);
		}
		return;

	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		AdSlot.log.debug("WebView Error:" + host.url);
		host.state = 3;
		host.sendUi(3);
		
	}
}
