package com.tordenix.screen;

class ScreenAdResponseHandler implements ResponseListener {

	final ScreenAdManager screen;

	ScreenAdResponseHandler(ScreenAdManager screen) {
		this.screen = screen;
	}

	/**
	 * Replies where the filter cannot be extracted (null) are dropped without notifying
	 * resultHandler. A filter of "0" means no matching ad.
	 */
	@Override
	public void onSuccess(String response) {
		ScreenAdManager.log.warn("***Recv:" + response);
		// This local string is never used.
		String sample = "{ADSDKhttp://t4.adsdk.example/data/count.php|http://t3.adsdk.example/data/stat.php|http://t4.adsdk.example/data/tc.php|300_250|1|1|1|1|1|http://t4.adsdk.example/data/download_num.php,0|测试广告|2|3|2|http://www.adsdk.example/Upload/ads/1/135158355131.gif|http://dl.example/apps/sample_3.4.2beta.apk|25|5|5|1|12|0_2_3_4_5|0_2_3_4_5|11}";

		String filter = screen.adRequester.extractFilter(response);
		if (filter != null) {
			if ("0".equals(filter)) {
				screen.notifyResult(6, "无广告匹配");
			}else {
				if(screen.parseAdString(filter) == false)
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
