/*
 * Forwards the GIF view's load outcome to its GifLoader as message 2 on success or 3 on error,
 * which the loader posts to the slot's handler.
 */
package com.tordenix.screen;

class GifCallback implements LoadListener {
    final GifLoader loader;
	GifCallback(GifLoader loader) {
    	this.loader = loader;
    }

	@Override
	public void onLoaded() {
		GifLoader.log.warn("***gif ok***");
		loader.sendResult(2);
	}

	@Override
	public void onError() {
		loader.sendResult(3);
		GifLoader.log.debug("***gif error***");
	}
}
