/*
 * Builds one shared list of storage paths and picks the volume with the most free space.
 * loadVolumes must run before getVolume, which returns null while the list is empty. Both methods
 * are synchronized on the single instance.
 */
package com.tordenix.screen;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes: the primary external storage and those that SECONDARY_STORAGE
 * lists.
 */
public class StorageManager {
	private static StorageManager instance;
	private List<StorageVolume> volumes = new ArrayList<StorageVolume>();

	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	public synchronized void loadVolumes() {
		// Clearing first lets a repeated call refresh the list instead of adding the same paths
		// again.
		volumes.clear();
		volumes.add(new StorageVolume(Environment.getExternalStorageDirectory()
				.getPath()));
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// The paths are colon-separated; empty pieces from "::" or a trailing colon are
			// skipped.
			for (String path : secondary.split(":")) {
				if (path.length() > 0) {
					volumes.add(new StorageVolume(path));
				}
			}
		}
	}

	/**
	 * The volume with the most free space.
	 */
	public synchronized StorageVolume getVolume() {
		StorageVolume best = null;
		// Starting at -1 lets a volume with 0 free bytes still be chosen when it is the only one.
		// Ties keep the earlier volume, so primary storage wins a tie.
		long bestFree = -1;
		for (StorageVolume volume : volumes) {
			long free = volume.getFreeBytes();
			if (free > bestFree) {
				best = volume;
				bestFree = free;
			}
		}
		return best;
	}
}
