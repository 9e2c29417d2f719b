/*
 * Logs the reply to a download-type report: the body on success, a fixed line on error.
 */
package com.tordenix.screen;

class DownTypeListener implements ResponseListener {
    final AdManager manager;

    DownTypeListener(AdManager manager) {
        this.manager = manager;
    }

	@Override
	public void onSuccess(String response) {
		AdManager.log.warn("***PostDownType Recv:"+response);
	}

	@Override
	public void onError() {
		AdManager.log.debug("***PostDownType Recv Error***");
	}
}
