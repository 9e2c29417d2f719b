/*
 * Sends result code 7 with no data to the manager when the close button is tapped.
 */
package com.tordenix.screen;

import android.view.View;

class ScreenAdClickListener implements View.OnClickListener {

	final ScreenAdManager screen;

	ScreenAdClickListener(ScreenAdManager screen) {
		this.screen = screen;
	}

	/*
	 * Close button clicked
	 */
	public void onClick(View v) {
		screen.notifyResult(7, "");
	}
}
