/*
 * Forwards WebPanel's release to the owning ScreenLayout's CloseListener, doing nothing when none
 * is set.
 */
package com.tordenix.screen;

class ReleaseBridge implements ReleaseListener {

    final ScreenLayout layout;

    ReleaseBridge(ScreenLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onRelease(){
    	if(layout.listener!=null){
    		layout.listener.onRequestClose();
    	}
    }
}
