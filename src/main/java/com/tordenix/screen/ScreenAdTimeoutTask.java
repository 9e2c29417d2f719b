/*
 * Fires ten seconds after showAd and sends result 6 only if the ad has not been shown.
 */
package com.tordenix.screen;

public class ScreenAdTimeoutTask implements Runnable {

	final ScreenAdManager screen;

	ScreenAdTimeoutTask(ScreenAdManager screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		if (!screen.adShown) {
			screen.notifyResult(6,"网络延迟");
		}
	}
}
