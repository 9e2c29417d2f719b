/*
 * Runs one AdRequester.post on its own thread, reading the url and body from the requester when
 * the thread runs.
 */
package com.tordenix.screen;

public class RequestThread extends Thread {

    final AdRequester requester;

    public RequestThread(AdRequester requester) {
    	super();
    	this.requester = requester;
    }

    @Override
    public void run() {
		requester.post(requester.url,requester.postData);
	}

}
