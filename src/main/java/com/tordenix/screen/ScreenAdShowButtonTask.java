/*
 * Shows the close button and brings it above the ad; it is posted after adCode seconds, so
 * createAdViews must have run first.
 */
package com.tordenix.screen;

import android.view.View;

public class ScreenAdShowButtonTask implements Runnable {

	final ScreenAdManager screen;

	ScreenAdShowButtonTask(ScreenAdManager screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		screen.closeButton.setVisibility(View.VISIBLE);
		screen.closeButton.bringToFront();
	}
}
