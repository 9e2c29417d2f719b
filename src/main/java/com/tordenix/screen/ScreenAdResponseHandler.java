/*
 * Handles the reply to the ad request. A filter of "0" means no ad and sends result 6, as does a
 * filter that fails to parse. A valid filter starts loading the slot's resources, and that result
 * returns through ScreenAdHandler.
 */
package com.tordenix.screen;

class ScreenAdResponseHandler implements ResponseListener {

	final ScreenAdManager screen;

	ScreenAdResponseHandler(ScreenAdManager screen) {
		this.screen = screen;
	}

	@Override
	public void onSuccess(String response) {
		ScreenAdManager.log.warn("***Recv:" + response);

		String filter = screen.adRequester.extractFilter(response);
		// A null filter sends no result, so the caller hears only from the timeout, if one was
		// started.
		if (filter != null) {
			if ("0".equals(filter)) {
				screen.notifyResult(6, "无广告匹配");
			}else {
				if(!screen.parseAdString(filter))
				{
					screen.notifyResult(6, "加载广告失败！！！");
				}
				else
				{
					screen.adData.load();
				}
			}
		}
	}

	@Override
	public void onError() {
		ScreenAdManager.log.debug("***Recv Error***");
		screen.notifyResult(6, "加载广告失败！");
	}

}
