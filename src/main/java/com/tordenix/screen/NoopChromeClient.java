/*
 * Chrome client tied to an AdSlot whose progress callback ignores every update.
 */
package com.tordenix.screen;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class NoopChromeClient extends WebChromeClient {

	final AdSlot host;

	NoopChromeClient(AdSlot host) {
		this.host = host;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
	}
}
