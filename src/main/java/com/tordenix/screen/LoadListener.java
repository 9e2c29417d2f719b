package com.tordenix.screen;

/**
 * Told by the GIF view whether its source decoded.
 */
interface LoadListener {
	/**
	 * The source decoded to a drawable.
	 */
	void onLoaded();

	/**
	 * Decoding failed or no source was set.
	 */
	void onError();
}
