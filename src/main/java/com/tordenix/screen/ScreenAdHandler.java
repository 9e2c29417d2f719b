/*
 * Turns messages 2 and 3, sent by the ad slot through the manager's handler, into one
 * onResourceLoaded call. That method then decides success or failure from the slot's own state.
 */
package com.tordenix.screen;

import android.os.Handler;
import android.os.Message;

class ScreenAdHandler extends Handler {

	// Handles the resource load results posted by AdSlot
	final ScreenAdManager owner;

	ScreenAdHandler(ScreenAdManager manager) {
		owner = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages are skipped when the handling thread has been interrupted.
		if (!Thread.currentThread().isInterrupted()) {
			switch (msg.what) {
			case 2: {
				owner.onResourceLoaded();
				break;
			}

			case 3: {
				owner.onResourceLoaded();
				break;
			}
			default:
				break;
			}
		}
		super.handleMessage(msg);
	}
}
