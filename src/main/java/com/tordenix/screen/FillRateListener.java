/*
 * Logs the reply to a fill-rate report: the body on success, a fixed line on error.
 */
package com.tordenix.screen;

class FillRateListener implements ResponseListener {
    final AdManager manager;

    FillRateListener(AdManager manager) {
    	this.manager = manager;
    }

	@Override
	public void onSuccess(String response) {
		AdManager.log.warn("***PostInSFillRate Recv:"+response);
	}

	@Override
	public void onError() {
		AdManager.log.debug("***PostInSFillRate Recv Error***");
	}
}
