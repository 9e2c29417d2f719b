package com.tordenix.screen;

/**
 * Runs after the ad's pause time and sends a show report with a time token.
 */
public class ScreenAdPutShowTask implements Runnable {

	final ScreenAdManager screen;

	ScreenAdPutShowTask(ScreenAdManager screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// For kind 1 ads, the show report is sent only when flagSix is set.
		if (screen.adData.adKind == 1) {
			if (AdConfig.flagSix == false) {
				ScreenAdManager.log.warn("RunnablePutShowDevelop:" );
				return;
			}
		}
		TokenGenerator encoder = TokenGenerator.getInstance();
		// The delay is the current device time minus the stored clock offset.
		long delay = System.currentTimeMillis() / 1000
				- encoder.getTimestamp();
		String token = encoder.generateToken(delay);

		screen.adReporter.reportShow(screen.adConfig.buildShowParams(
				ScreenAdManager.appCode, screen.adData.getPublisherId(),
				delay, token));
	}
}
