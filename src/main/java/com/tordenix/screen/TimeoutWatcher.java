package com.tordenix.screen;

/**
 * Run on a worker thread: after loadTimeout ms, a page still below 100% is marked failed. webReady
 * blocks any later onPageFinished. An interrupt cuts the wait short, and the check still runs.
 */
class TimeoutWatcher implements Runnable {
	final AdSlot host;

	TimeoutWatcher(AdSlot host) {
		this.host = host;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(host.loadTimeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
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
