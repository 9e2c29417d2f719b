/*
 * Above 20% progress, hides the panel's spinner and sets the back and next button images from the
 * WebView's history. Every update is logged.
 */
package com.tordenix.screen;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

class WebProgressClient extends WebChromeClient {

	final WebPanel panel;

	WebProgressClient(WebPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {

		if (progress > 20) {
			panel.progressBar.setVisibility(ProgressBar.GONE);
			// The setters act only when the value changes, so calling them on every update above
			// 20 seldom rebuilds drawables.
			panel.owner.buttonBar.setBackActive(view.canGoBack());
			panel.owner.buttonBar.setNextActive(view.canGoForward());
		}

		WebPanel.log.warn("***WebView Progress:"+progress);
	}
}
