package com.tordenix.screen;

import android.os.Handler;
import android.os.Message;

class ViewHandler extends Handler {
	final AdSlot view;

	ViewHandler(AdSlot view) {
		this.view = view;
	}

	@Override
	public void handleMessage(final Message msg) {
		if (!Thread.currentThread().isInterrupted()) {
			switch (msg.what) {
			case 0:
				view.state = 0;
				view.sendResult(msg.what);
				break;
			case 2:
				//实时改变广告状态
				if (view.adType == 1) {
					if (view.imageView == null) {
						view.state = 3;
						view.sendResult(view.state);
						return;
					}
					if (view.bitmap == null) {
						view.state = 3;
						view.sendResult(view.state);
						return;
					}
					view.imageView.setImageBitmap(view.scaleBitmap(view.bitmap));
				}
				if (view.adType == 3) {
					if (view.animView == null) {
						view.state = 3;
						view.sendResult(view.state);
						return;
					}
					view.animView.setSize(view.width,view.height);
				}
				view.state = 2;
				view.sendResult(msg.what);
				break;
			case 3:
				view.state = 3;
				if (view.webReady && view.webView != null) {
					view.webView.stopLoading();
				}
			    view.sendResult(msg.what);
				break;
			default:
				break;
			}
		}
		super.handleMessage(msg);
	}

}
