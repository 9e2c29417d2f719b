/*
 * Called by WebPanel.release; ReleaseBridge implements it to request closing.
 */
package com.tordenix.screen;

interface ReleaseListener{
  void onRelease();
}
