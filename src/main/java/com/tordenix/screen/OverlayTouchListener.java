/*
 * Touch listener for the interstitial overlay that consumes every touch event, so nothing beneath
 * the overlay receives it.
 */
package com.tordenix.screen;

import android.view.MotionEvent;
import android.view.View;

class OverlayTouchListener implements View.OnTouchListener {

	final InterstitialAdView owner;

	OverlayTouchListener(InterstitialAdView owner) {

		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InterstitialAdView.log.debug("View 点击" + event.getAction());
		return true;
	}

}
