package com.tordenix.screen;

import android.view.MotionEvent;
import android.view.View;

class ScreenAdTouchListener implements View.OnTouchListener {

	// Detects taps on the ad and reports the tap coordinates
	final ScreenAdManager screen;

	ScreenAdTouchListener(ScreenAdManager screen) {
		this.screen = screen;
	}

	/**
	 * Only a release inside the view counts as a click, and the click position is sent as "x_y".
	 */
	public boolean onTouch(View view, MotionEvent event) {
		boolean isEvent;

		boolean leftOut = event.getX() < 0;
		boolean topOut = event.getY() < 0;
		boolean rightOut = event.getX() >= view.getWidth();
		boolean bottomOut = event.getY() >= view.getHeight();

		isEvent = (!(leftOut || topOut || rightOut || bottomOut));
		if (event.getAction() == MotionEvent.ACTION_UP && isEvent) {
			float x = event.getX();
			float y = event.getY();
			String strPosition = x + "_" + y;

			screen.onAdClicked(strPosition);
			// Returns false on a click release, true otherwise. That return tells Android whether
			// the touch was consumed.
			return false;
		}
		return true;
	}
}
