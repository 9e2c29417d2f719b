package com.tordenix.screen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The in-app browser's button bar: back, forward, reload, open in the system browser, close.
 */
class BrowserClickListener implements View.OnClickListener {

	final TordenixAdActivity activity;

	BrowserClickListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	/**
	 * Ids 1 to 5 are the buttons that TordenixAdActivity wires up. Any other id is ignored.
	 */
	public void onClick(View v) {
		WebPanel panel = activity.layout.webPanel;
		switch (v.getId()) {
		case 1:
			panel.goBack();
			break;
		case 2:
			panel.goForward();
			break;
		case 3:
			panel.reload();
			break;
		case 4:
			String url = panel.webView.getUrl();
			// Before a page loads there is no URL, so nothing is opened.
			if (url != null) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			break;
		case 5:
			// reaches onRequestClose through ReleaseBridge
			panel.release();
			break;
		default:
			break;
		}
	}
}
