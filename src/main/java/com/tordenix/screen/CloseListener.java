/*
 * Receives the close request that ReleaseBridge forwards from WebPanel.release.
 */
package com.tordenix.screen;

interface CloseListener {
	void onRequestClose();
}
