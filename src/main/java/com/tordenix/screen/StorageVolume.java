/*
 * Wraps one storage path and reports its free bytes.
 */
package com.tordenix.screen;

import android.os.StatFs;

import java.io.File;

/**
 * One storage volume of the device.
 */
public class StorageVolume {
	private String path;

	StorageVolume(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	long getFreeBytes() {
		// A missing path counts as zero free bytes, so StatFs is never asked about it.
		if (!new File(path).exists()) {
			return 0;
		}
		return new StatFs(path).getAvailableBytes();
	}
}
