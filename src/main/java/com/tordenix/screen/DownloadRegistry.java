package com.tordenix.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the downloads started in this process and writes their progress into the download store.
 */
public class DownloadRegistry {
	private static DownloadRegistry instance;

	// the url that the download-state reports carry
	public static String reportUrl;

	/**
	 * Set by the newest DownloadDao. The update methods below need one to have been built.
	 */
	DownloadDao dao;
	/**
	 * Only add touches this list, so it keeps every download started in the process.
	 */
	private List<ApkDownloader> downloads = new ArrayList<ApkDownloader>();

	public static synchronized DownloadRegistry getInstance() {
		if (instance == null) {
			instance = new DownloadRegistry();
		}
		return instance;
	}

	public synchronized void add(ApkDownloader downloader) {
		downloads.add(downloader);
	}

	/**
	 * The newest download with that notification id.
	 */
	public synchronized ApkDownloader findByNotificationId(int notificationId) {
		// Searched from the end, so a reused notification id finds the latest download.
		for (int i = downloads.size() - 1; i >= 0; i--) {
			if (downloads.get(i).getNotificationId() == notificationId) {
				return downloads.get(i);
			}
		}
		return null;
	}

	public void updateStatus(String fileName, long status) {
		dao.updateStatus(fileName, status);
	}

	public void saveStatus(String fileName, long status) {
		dao.updateStatus(fileName, status);
	}

	public void saveTotalBytes(String fileName, long totalBytes) {
		dao.update(fileName, "fileSize", totalBytes);
	}

	public void saveSavePath(String fileName, String savePath) {
		dao.update(fileName, "savePath", savePath);
	}

	public void saveDownloadedBytes(String fileName, long downloadedBytes) {
		dao.update(fileName, "downloadedSize", downloadedBytes);
	}
}
