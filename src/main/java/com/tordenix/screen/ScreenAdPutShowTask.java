/*
 * Runs after the pause delay set in showAdView and makes the ad slot send its show report.
 */
package com.tordenix.screen;

public class ScreenAdPutShowTask implements Runnable {

	final ScreenAdManager screen;

	ScreenAdPutShowTask(ScreenAdManager screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		screen.adData.reportAdShow();
	}
}
