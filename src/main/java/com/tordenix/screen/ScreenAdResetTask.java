/*
 * Posted two seconds after an accepted click; hides the overlay so onAdClicked takes clicks again.
 */
package com.tordenix.screen;

public class ScreenAdResetTask implements Runnable {

	final ScreenAdManager screen;

	ScreenAdResetTask(ScreenAdManager screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		ScreenAdManager.log.debug("***RunnableClickAd***");
		screen.hideAdImage();
	}
}
