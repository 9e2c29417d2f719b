/*
 * Keeps clicked links inside the panel's WebView and hides the panel's progress bar when a page
 * finishes or fails. A failure also sets panel.error.
 */
package com.tordenix.screen;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class WebPageClient extends WebViewClient {

	final WebPanel panel;

	WebPageClient(WebPanel panel) {
		this.panel = panel;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, final String url) {
		WebPanel.log.warn("***WebView ok:"+url);
		panel.progressBar.setVisibility(ProgressBar.GONE);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		panel.error = true;
		panel.progressBar.setVisibility(ProgressBar.GONE);
	}


}
