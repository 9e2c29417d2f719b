/*
 * On its own thread, checks that the slot's url ends in "gif" after its last dot, opens it with
 * the slot's loadTimeout and hands the open stream to the slot's animView. The callback attached
 * to animView reports the final result later. Failures before that point post message 3 to the
 * slot's uiHandler directly.
 */
package com.tordenix.screen;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GifLoader extends Thread {

	static Logger log = new Logger(GifLoader.class.getSimpleName());

	AdSlot slot;

	GifLoader(AdSlot slot) {
		this.slot = slot;
	}

	@Override
	public void run() {
		try {
			
			log.warn("***gif:"+slot.url);
			// The text after the last dot must be exactly "gif"; for example "a/b.GIF" and
			// "x.gif?v=1" both give 3, and a url of only dots splits into no parts.
			final String[] check = slot.url.split("\\.");
			if(check.length <= 0) {
				sendResult(3);
				log.debug("***gif error***");
				return;
			}
			String type = check[check.length-1];
			if(!type.equals("gif")) {
				sendResult(3);
				log.debug("***gif error***:"+type);
				return;
			}
			URL imageUrl = new URL(slot.url);
			URLConnection connection = imageUrl.openConnection();
			//设置超时时间
			connection.setReadTimeout(slot.loadTimeout);
			connection.setConnectTimeout(slot.loadTimeout);
			//连接
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			if (slot.animView != null) {
				// The stream stays open for animView to read, and success is sent by GifCallback
				// rather than here.
				slot.animView.setSource(inputStream);
				slot.animView.setCallback(new GifCallback(this));
			} else {
				inputStream.close();
				sendResult(3);
				log.debug("***gif error***");
			}
		} catch (IOException e) {
			sendResult(3);
			log.debug("***gif error***");
			e.printStackTrace();
		}
	}

	final void sendResult(final int msgId) {
		final Message msg = new Message();
		msg.what = msgId;
		slot.uiHandler.sendMessage(msg);
	}

}
