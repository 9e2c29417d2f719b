/*
 * Turns post's result ids into listener calls on the handler's thread: 0 calls onError, 1 calls
 * onSuccess with the stored response, and other ids are ignored.
 */
package com.tordenix.screen;

import android.os.Handler;
import android.os.Message;

class ResultHandler extends Handler {
    final AdRequester requester;

    ResultHandler(AdRequester requester) {
        this.requester = requester;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Messages are dropped if the handling thread is flagged as interrupted.
        if(!Thread.currentThread().isInterrupted()){
        	switch (msg.what) {
        	case 0:
        		// With no listener set, the result is discarded.
        		if (requester.listener != null) {
        			requester.listener.onError();
        		}
        		break;
        	case 1:
        		if (requester.listener != null) {
        			requester.listener.onSuccess(requester.response);
        		}
        		break;
        	default:
        		break;
        	}
        }
        super.handleMessage(msg);
    }

}
