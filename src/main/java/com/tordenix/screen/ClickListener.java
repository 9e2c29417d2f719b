/*
 * Logs the reply to a click report: the body on success, a fixed line on error.
 */
package com.tordenix.screen;

class ClickListener implements ResponseListener {
    final AdManager manager;

    ClickListener(AdManager manager) {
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
