package com.tordenix.screen;

/**
 * Asks the holder of ScreenLayout to close it.
 */
interface CloseListener2 {
	void onRequestClose();
}
