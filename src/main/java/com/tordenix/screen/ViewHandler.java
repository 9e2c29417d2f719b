/*
 * Applies loader results to an AdSlot on the handler's thread and passes them on through
 * slot.sendResult. Message 2 shows the loaded image or sizes the GIF view, and a missing view or
 * bitmap turns it into 3. Message 3 stops a web view that is ready, and 0 sets state to 0.
 */
package com.tordenix.screen;

import android.os.Handler;
import android.os.Message;

class ViewHandler extends Handler {
	final AdSlot slot;

	ViewHandler(AdSlot slot) {
		this.slot = slot;
	}

	@Override
	public void handleMessage(final Message msg) {
		if (!Thread.currentThread().isInterrupted()) {
			switch (msg.what) {
			case 0:
				slot.state = 0;
				slot.sendResult(msg.what);
				break;
			case 2:
				//实时改变广告状态
				if (slot.adType == 1) {
					if (slot.imageView == null) {
						slot.state = 3;
						slot.sendResult(slot.state);
						return;
					}
					if (slot.bitmap == null) {
						slot.state = 3;
						slot.sendResult(slot.state);
						return;
					}
					slot.imageView.setImageBitmap(slot.scaleBitmap(slot.bitmap));
				}
				if (slot.adType == 3) {
					if (slot.animView == null) {
						slot.state = 3;
						slot.sendResult(slot.state);
						return;
					}
					slot.animView.setSize(slot.width,slot.height);
				}
				// state becomes 2 only after the view has been set up, and the id passed on is 2.
				slot.state = 2;
				slot.sendResult(msg.what);
				break;
			case 3:
				slot.state = 3;
				// A web view is stopped only once webReady is set.
				if (slot.webReady && slot.webView != null) {
					slot.webView.stopLoading();
				}
			    slot.sendResult(msg.what);
				break;
			default:
				break;
			}
		}
		super.handleMessage(msg);
	}

}
