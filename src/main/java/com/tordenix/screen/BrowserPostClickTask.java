package com.tordenix.screen;

/**
 * Runs PostTime seconds after the in-app browser opens and sends the click report once, while the
 * page is still open.
 */
class BrowserPostClickTask implements Runnable {

	final TordenixAdActivity activity;

	BrowserPostClickTask(TordenixAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// postClicked is static, so one report covers every browser page until it is reset. A page
		// that was closed or is finishing sends none.
		if (TordenixAdActivity.postClicked || TordenixAdActivity.closeViewFlag
				|| activity.isFinishing()) {
			return;
		}
		// Set before the report is sent, so a later run sees it at once.
		TordenixAdActivity.postClicked = true;
		TokenGenerator encoder = TokenGenerator.getInstance();
		long delay = System.currentTimeMillis() / 1000
				- encoder.getTimestamp();
		String token = encoder.generateToken(delay);

		new AdManager().reportClick(new AdConfig(activity).buildClickParams(
				activity.json.optString("Code"), activity.json.optString("AdTID"),
				activity.json.optString("ClickTime"),
				activity.json.optString("ClickPI"), delay, token));
	}
}
