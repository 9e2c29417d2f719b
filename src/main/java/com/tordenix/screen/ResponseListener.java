/*
 * Callbacks for an AdRequester POST, called by ResultHandler: onSuccess with the reply text,
 * onError with no detail.
 */
package com.tordenix.screen;

interface ResponseListener {
	public void onSuccess (String response);
    public void onError ();
}
