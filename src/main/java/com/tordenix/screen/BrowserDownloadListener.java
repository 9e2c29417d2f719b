package com.tordenix.screen;

import android.webkit.DownloadListener;

/**
 * Hands the links that the in-app browser's page downloads to an ApkDownloader.
 */
class BrowserDownloadListener implements DownloadListener {

	final TordenixAdActivity activity;

	BrowserDownloadListener(TordenixAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		ApkDownloader downloader = new ApkDownloader();
		downloader.init(activity, url.substring(url.lastIndexOf('/') + 1),
				activity.json.optInt("Type"), url, true, true, false);
		// init refuses a file that is no .apk
		if (downloader.status == 3) {
			return;
		}
		// Set before the download starts, so its state reports carry this URL.
		DownloadRegistry.reportUrl = url;
		DownloadRegistry.getInstance().add(downloader);
		downloader.start(new DownloadDao(activity), 0);
	}
}
