package com.tordenix.screen;

import android.os.Looper;

/**
 * Run on a worker thread: after loadTimeout ms it hands itself to the slot's UI handler, where the
 * WebView and the slot's state live, and there a page still below 100% is marked failed. webReady
 * blocks any later onPageFinished. An interrupt cuts the wait short, and the check still runs.
 */
class TimeoutWatcher implements Runnable {
	final AdSlot host;

	TimeoutWatcher(AdSlot host) {
		this.host = host;
	}

	@Override
	public void run() {
		if (Looper.myLooper() != host.uiHandler.getLooper()) {
			try {
				Thread.sleep(host.loadTimeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			host.uiHandler.post(this);
			return;
		}

		if (host.webView.getProgress() < 100) {

			AdSlot.log
					.debug("WebView timeout..........." +
							host.url);
			host.webReady = true;
			host.state = 3;
			host.sendUi(3);
		}
	}
}
