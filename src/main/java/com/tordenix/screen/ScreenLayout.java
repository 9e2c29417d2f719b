/*
 * Full-screen RelativeLayout with the ButtonBar pinned at the bottom and a WebPanel filling the
 * space above it. WebPanel.release reaches the CloseListener given to setListener through a
 * ReleaseBridge.
 */
package com.tordenix.screen;

import android.content.Context;
import android.widget.RelativeLayout;

public class ScreenLayout extends RelativeLayout {
	private final int buttonBarId = 111;

	public ButtonBar buttonBar;
	public WebPanel webPanel;
	CloseListener listener;

	public ScreenLayout(Context context, String url) {
		super(context);
		this.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// The bar must exist before WebPanel is constructed: the panel starts loading in its
		// constructor, and WebProgressClient reaches owner.buttonBar on progress updates.
		buttonBar = new ButtonBar(context);
		webPanel = new WebPanel(context, url, this);

		buttonBar.setId(buttonBarId);
		RelativeLayout.LayoutParams browserParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// ABOVE resolves by id, so buttonBar.setId above must use the same buttonBarId.
		browserParams.addRule(RelativeLayout.ABOVE, buttonBarId);

		webPanel.setLayoutParams(browserParams);
		webPanel.setListener(new ReleaseBridge(this));

		addView(buttonBar);
		addView(webPanel);
	}

	public void setListener(CloseListener listener) {
		this.listener = listener;
	}

}
