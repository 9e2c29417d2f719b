/*
 * Logs the reply to a show report: the body on success, a fixed line on error.
 */
package com.tordenix.screen;

class ShowListener implements ResponseListener {
    final AdManager manager;

    ShowListener(AdManager manager) {
        this.manager = manager;
    }

	@Override
	public void onSuccess(String response) {
		AdManager.log.warn("***PostShow Recv:"+response);
	}

	@Override
	public void onError() {
		AdManager.log.debug("***PostShow Recv Error***");
	}
}
