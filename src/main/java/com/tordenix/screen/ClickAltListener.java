/*
 * Logs the reply to a secondary click report: the body on success, a fixed line on error.
 */
package com.tordenix.screen;

class ClickAltListener implements ResponseListener {
    final AdManager manager;

    ClickAltListener(AdManager manager) {
        this.manager = manager;
    }

	@Override
	public void onSuccess(String response) {
		AdManager.log.warn("***PostClick Recv:"+response);
	}

	@Override
	public void onError() {
		AdManager.log.debug("***PostClick Recv Error***");
	}
}
