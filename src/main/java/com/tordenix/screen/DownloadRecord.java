package com.tordenix.screen;

/**
 * One download in the store, keyed by its file name.
 */
public class DownloadRecord {
	/**
	 * The store's primary key, so there is one record per name.
	 */
	public String fileName;
	public String url;
	public String appName;
	public int adType;
	public long status;
	public long fileSize;
	public long downloadedSize;
	public String savePath;
}
