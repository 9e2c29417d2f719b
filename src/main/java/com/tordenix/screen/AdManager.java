/*
 * Sends ad event reports (fill rate, show, click, secondary click, download type) as POST requests
 * through one shared AdRequester. Each report goes to a URL taken from AdConfig and attaches a
 * listener that only logs the reply. Fill-rate and download-type reports are skipped while their
 * AdConfig flag is off.
 */
package com.tordenix.screen;

public class AdManager {

	static Logger log = new Logger(AdRequester.class.getSimpleName());
	/**
	 * One requester serves every report, so each call replaces its url, body and listener.
	 */
	AdRequester requester = new AdRequester();

	public void reportFillRate(String params) {
		if(!AdConfig.fillRateEnabled) return;
		String path = AdConfig.fillRateUrl;
		if (requester != null) {
			requester.request(path, params);
			requester.setListener(new FillRateListener(this));
		}
	}

	public void reportShow(String params) {
		String path = AdConfig.showUrl;
		if (requester != null) {
			requester.request(path, params);
			requester.setListener(new ShowListener(this));
		}
	}

	public void reportClick(String params) {
		String path = AdConfig.clickUrl;
		if (requester != null) {
			requester.request(path, params);
			requester.setListener(new ClickListener(this));
		}
	}

	/**
	 * 备用点击地址
	 */
	public void reportClickSecondary(String params) {
		String path = AdConfig.clickAltUrl;
		if (requester != null) {
			requester.request(path, params);
			requester.setListener(new ClickAltListener(this));
		}
	}

	public void reportDownType(String params) {
		String path = AdConfig.downTypeUrl;
		boolean isEnabled = AdConfig.downTypeEnabled;
		if (requester != null && isEnabled) {
			requester.request(path, params);
			requester.setListener(new DownTypeListener(this));
		}
	}
}
